package com.rscja.team.qcom.deviceapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the UHF module's native API (a device, not rebuilt here). It keeps the tags in the
 * field, read from the setting uhf.tags ("EPC:RSSI,..." with the EPC as hex and the RSSI in dBm)
 * or set by a caller, and answers in the module's frame layout: byte 0 is the index past the EPC
 * less 1, then PC, EPC, a two-byte data length, the data (the tag's EPC), a two-byte RSSI stored
 * as 65535 - 10 x |dBm|, and a two-byte little-endian read count.
 */
public class DeviceAPI {

    private static DeviceAPI instance;

    private static final class Tag {
        byte[] epc;
        final int rssi;

        Tag(byte[] epc, int rssi) {
            this.epc = epc;
            this.rssi = rssi;
        }
    }

    private final List<Tag> field = new ArrayList<>();
    /** The EPC filter of UHFSetFilter_Ex: bit offset into the EPC, bit length and data. */
    private int filterStart;
    private int filterBits;
    private byte[] filterData;
    private boolean inventoryRunning;
    private int roundIndex;
    private int power;

    protected DeviceAPI() {
        setTags(System.getProperty("uhf.tags", ""));
    }

    public static synchronized DeviceAPI getInstance() {
        if (instance == null) {
            instance = new DeviceAPI();
        }
        return instance;
    }

    /** Puts the tags of spec ("EPC:RSSI,EPC:RSSI") in the field, in place of those there. */
    public synchronized void setTags(String spec) {
        field.clear();
        for (String entry : spec.split(",")) {
            if (entry.trim().isEmpty()) {
                continue;
            }
            String[] parts = entry.trim().split(":");
            if (parts.length != 2) {
                throw new IllegalArgumentException("tag not EPC:RSSI: " + entry);
            }
            field.add(new Tag(toBytes(parts[0]), Integer.parseInt(parts[1].trim())));
        }
    }

    public synchronized int UHFInit(String model) {
        return 0;
    }

    public synchronized int UHFFree(String model) {
        inventoryRunning = false;
        return 0;
    }

    public synchronized int UHFOpenAndConnect(String port) {
        return 0;
    }

    public synchronized int UHFCloseAndDisconnect() {
        inventoryRunning = false;
        return 0;
    }

    /** Status 0, then mode 0 at index 2 with its offset and length. */
    public synchronized char[] UHFGetEPCTIDUSERMode() {
        return new char[] {0, 0, 0, 0, 0};
    }

    public synchronized int UHFSetPower(char power) {
        this.power = power;
        return 0;
    }

    /** The output power that UHFSetPower set last. */
    public synchronized int getPower() {
        return power;
    }

    public synchronized int UHFSetPowerOnDynamic(char power) {
        return 0;
    }

    public synchronized int UHFInventory_EX_cnt(char cnt, char delayTimeMax, char delayTimeMin) {
        inventoryRunning = true;
        roundIndex = 0;
        return 0;
    }

    public synchronized int UHFStopGet() {
        inventoryRunning = false;
        return 0;
    }

    /**
     * While an inventory runs, each poll gives the next matching tag of the round and one empty
     * poll ends the round. An empty poll waits a few milliseconds, as the module's read does.
     */
    public int UHFGetReceived_EX2(byte[] buffer) {
        synchronized (this) {
            if (inventoryRunning) {
                List<Tag> tags = matching(filterStart, filterBits, filterData);
                if (roundIndex < tags.size()) {
                    byte[] frame = frame(tags.get(roundIndex++));
                    System.arraycopy(frame, 0, buffer, 0, frame.length);
                    return frame.length;
                }
                roundIndex = 0;
            }
        }
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    /** Status 0, the frame's length in two chars and the frame; status 1 when no tag matches. */
    public synchronized char[] UHFInventorySingleEPCTIDUSER(char memBank, char wordAddr) {
        List<Tag> tags = matching(filterStart, filterBits, filterData);
        if (tags.isEmpty()) {
            return new char[] {1};
        }
        byte[] frame = frame(tags.get(0));
        char[] answer = new char[frame.length + 3];
        answer[1] = (char) (frame.length >> 8);
        answer[2] = (char) (frame.length & 0xff);
        for (int i = 0; i < frame.length; i++) {
            answer[i + 3] = (char) (frame[i] & 0xff);
        }
        return answer;
    }

    /** Bank 1 from bit 32 filters on the EPC; a length of 0 clears the filter. */
    public synchronized int UHFSetFilter_Ex(char action, char memBank, int startBit, int bitLength, char[] data) {
        if (bitLength == 0) {
            filterData = null;
            return 0;
        }
        if (memBank != 1 || startBit < 32 || data.length * 8 < bitLength) {
            return -1;
        }
        filterStart = startBit - 32;
        filterBits = bitLength;
        filterData = toBytes(data);
        return 0;
    }

    /**
     * Writes wordCount words of data into the EPC bank (1) from word 2, where the EPC starts, of
     * the first tag that matches the filter. Non-zero when no tag matches or the bank or range is
     * not the EPC's. The readers select with no filter of their own (bitLength 0).
     */
    public synchronized int UHFWriteData_Ex2(char[] password, char memBank, int startBit, int bitLength, char[] filter,
                                             char writeMemBank, int wordOffset, char wordCount, char[] data) {
        if (writeMemBank != 1 || wordOffset < 2 || data.length < wordCount * 2) {
            return -2;
        }
        List<Tag> tags = matching(filterStart, filterBits, filterData);
        if (tags.isEmpty()) {
            return -1;
        }
        Tag tag = tags.get(0);
        int from = (wordOffset - 2) * 2;
        byte[] epc = new byte[Math.max(tag.epc.length, from + wordCount * 2)];
        System.arraycopy(tag.epc, 0, epc, 0, tag.epc.length);
        for (int i = 0; i < wordCount * 2; i++) {
            epc[from + i] = (byte) data[i];
        }
        tag.epc = epc;
        return 0;
    }

    private List<Tag> matching(int startBit, int bits, byte[] data) {
        List<Tag> tags = new ArrayList<>();
        for (Tag tag : field) {
            if (data == null || startsWith(tag.epc, startBit, bits, data)) {
                tags.add(tag);
            }
        }
        return tags;
    }

    private static boolean startsWith(byte[] epc, int startBit, int bits, byte[] data) {
        if (startBit + bits > epc.length * 8) {
            return false;
        }
        for (int i = 0; i < bits; i++) {
            int bit = startBit + i;
            int epcBit = (epc[bit / 8] >> (7 - bit % 8)) & 1;
            int dataBit = (data[i / 8] >> (7 - i % 8)) & 1;
            if (epcBit != dataBit) {
                return false;
            }
        }
        return true;
    }

    private static byte[] frame(Tag tag) {
        int n = tag.epc.length;
        byte[] frame = new byte[2 * n + 9];
        frame[0] = (byte) (n + 2);
        int pc = (n / 2) << 11;
        frame[1] = (byte) (pc >> 8);
        frame[2] = (byte) pc;
        System.arraycopy(tag.epc, 0, frame, 3, n);
        frame[n + 3] = (byte) (n >> 8);
        frame[n + 4] = (byte) n;
        System.arraycopy(tag.epc, 0, frame, n + 5, n);
        int rssi = 65535 - 10 * Math.abs(tag.rssi);
        frame[2 * n + 5] = (byte) (rssi >> 8);
        frame[2 * n + 6] = (byte) rssi;
        frame[2 * n + 7] = 1;
        return frame;
    }

    private static byte[] toBytes(String hex) {
        hex = hex.trim();
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("EPC of odd length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] toBytes(char[] chars) {
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }
}
