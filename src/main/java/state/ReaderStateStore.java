package state;

import java.util.HashMap;
import java.util.Map;

/** Reader state kept across calls, dropped when the reader is freed. */
public final class ReaderStateStore {

    private static ReaderStateStore instance;

    private final Map<String, Object> states = new HashMap<>();

    private ReaderStateStore() {
    }

    public static synchronized ReaderStateStore getInstance() {
        if (instance == null) {
            instance = new ReaderStateStore();
        }
        return instance;
    }

    public synchronized void clear() {
        states.clear();
    }
}
