package utility;

import java.math.BigInteger;

/** Decodes an EPC to its GS1 pure-identity URI. */
public final class EpcDecoder {

    /** SGTIN-96 partition table: company prefix bits and digits, item reference bits and digits. */
    private static final int[][] SGTIN_PARTITIONS = {
            {40, 12, 4, 1},
            {37, 11, 7, 2},
            {34, 10, 10, 3},
            {30, 9, 14, 4},
            {27, 8, 17, 5},
            {24, 7, 20, 6},
            {20, 6, 24, 7},
    };

    private EpcDecoder() {
    }

    /** urn:epc:id:sgtin:CompanyPrefix.ItemReference.SerialNumber for SGTIN-96, else null. */
    public static String decode(String epcHex) {
        if (epcHex == null || epcHex.length() != 24 || !HexUtils.isHex(epcHex)
                || !epcHex.substring(0, 2).equals("30")) {
            return null;
        }
        BigInteger epc = new BigInteger(epcHex, 16);
        // Header 8 bits, filter 3, partition 3, then company prefix, item reference and a 38-bit
        // serial number.
        int partition = epc.shiftRight(82).intValue() & 0x7;
        if (partition >= SGTIN_PARTITIONS.length) {
            return null;
        }
        int[] p = SGTIN_PARTITIONS[partition];
        long serial = epc.longValue() & ((1L << 38) - 1);
        long item = epc.shiftRight(38).longValue() & ((1L << p[2]) - 1);
        long company = epc.shiftRight(38 + p[2]).longValue() & ((1L << p[0]) - 1);
        return "urn:epc:id:sgtin:" + pad(company, p[1]) + "." + pad(item, p[3]) + "." + serial;
    }

    private static String pad(long value, int digits) {
        StringBuilder s = new StringBuilder(Long.toString(value));
        while (s.length() < digits) {
            s.insert(0, '0');
        }
        return s.toString();
    }
}
