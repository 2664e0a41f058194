/*
 * A mutable holder for one tag answer: the EPC as hex, as bytes, in raw form and decoded, plus the
 * TID, user memory (whole and split), count, RSSI, PC and a timestamp. A reader fills it through
 * the setters. Only epc, tid, rssi and rawEpc can be read back. Count and rssi are kept as
 * strings, so callers parse them themselves.
 */
package entity;

import java.util.HashMap;
import java.util.Map;

/** One tag as a read answers it. */
public class TagResult {
    private long timestamp;
    private String epc;
    private byte[] epcBytes;
    private String decodedEpc;
    private String tid;
    private byte[] tidBytes;
    private String user;
    private UserSegments userSegments;
    private String count;
    private String rssi;
    private String pc;
    private String rawEpc;
    private byte[] rawEpcBytes;
    /**
     * Created along with the object, so putExtra never meets a null map.
     */
    private final Map<String, String> extras = new HashMap<>();

    /** User memory split into its head, middle and tail fields. */
    public static class UserSegments {
        private String head;
        private String middle;
        private String tail;

        public void setHead(String head) {
            this.head = head;
        }

        public void setMiddle(String middle) {
            this.middle = middle;
        }

        public void setTail(String tail) {
            this.tail = tail;
        }
    }

    public String getEpc() {
        return epc;
    }

    public String getTid() {
        return tid;
    }

    public String getRssi() {
        return rssi;
    }

    public String getRawEpc() {
        return rawEpc;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    /**
     * Stores the caller's array reference as is, so later changes to that array show through here;
     * the same holds for the other byte[] setters.
     */
    public void setEpcBytes(byte[] epcBytes) {
        this.epcBytes = epcBytes;
    }

    public void setDecodedEpc(String decodedEpc) {
        this.decodedEpc = decodedEpc;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setTidBytes(byte[] tidBytes) {
        this.tidBytes = tidBytes;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setUserSegments(UserSegments userSegments) {
        this.userSegments = userSegments;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setRssi(String rssi) {
        this.rssi = rssi;
    }

    public void setPc(String pc) {
        this.pc = pc;
    }

    public void setRawEpc(String rawEpc) {
        this.rawEpc = rawEpc;
    }

    public void setRawEpcBytes(byte[] rawEpcBytes) {
        this.rawEpcBytes = rawEpcBytes;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void putExtra(String key, String value) {
        extras.put(key, value);
    }
}
