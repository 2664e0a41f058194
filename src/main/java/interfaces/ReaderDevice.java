package interfaces;

import android.content.Context;

/** A reader module's life cycle. */
public interface ReaderDevice {
    boolean init(Context context);

    boolean free();

    ConnectState getConnectStatus();
}
