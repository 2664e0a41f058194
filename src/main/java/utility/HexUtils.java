package utility;

public final class HexUtils {

    /** Prefix of the reader SDK's log tags. */
    public static final String TAG_PREFIX = "UhfSdk_";
    public static final boolean DEBUG = false;

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    /** The first len bytes as upper-case hex. */
    public static String toHex(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            sb.append(DIGITS[(bytes[i] >> 4) & 0x0f]).append(DIGITS[bytes[i] & 0x0f]);
        }
        return sb.toString();
    }

    /** The low byte of each of the first len chars as upper-case hex. */
    public static String charsToHex(char[] chars, int len) {
        return toHex(charsToBytes(chars, len), len);
    }

    /** The low byte of each of the first len chars. */
    public static byte[] charsToBytes(char[] chars, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) chars[i];
        }
        return bytes;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Hex digits only; spaces are ignored. */
    public static boolean isHex(String s) {
        return !isEmpty(s) && s.replace(" ", "").matches("[0-9A-Fa-f]+");
    }

    /** Each two hex digits to one char; spaces are ignored. */
    public static char[] hexToChars(String hex) {
        String digits = hex.replace(" ", "");
        char[] chars = new char[digits.length() / 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return chars;
    }
}
