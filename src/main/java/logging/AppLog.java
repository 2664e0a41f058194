package logging;

import android.util.Log;

import utility.HexUtils;

/** Debug logging that is on only in debug builds of the reader SDK. */
public final class AppLog {

    private AppLog() {
    }

    public static boolean isDebugEnabled() {
        return HexUtils.DEBUG;
    }

    public static void debug(String tag, String msg) {
        if (isDebugEnabled()) {
            Log.d(tag, msg);
        }
    }
}
