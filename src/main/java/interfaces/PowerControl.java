package interfaces;

import android.content.Context;

/** Switches a module's power; number selects the module. */
public interface PowerControl {
    boolean powerOn(Context context, int number);

    boolean powerOff(Context context, int number);
}
