/*
 * Switches the reader module's power by broadcasting an intent to a fixed system package, and
 * confirms power-on by reading back a status value. getInstance hands out one lazily created
 * shared instance. powerOn and powerOff act only for mode 3 with a non-null context; any other
 * input sends nothing and returns false. After the power-on broadcast it waits one second, then
 * reads the status from a system setting, falling back to a system property, and succeeds only
 * when that value is "1".
 */
package rfid.uhf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

import device.DeviceConfig;
import interfaces.PowerControl;

public class UhfPowerController implements PowerControl {

    private static final String TAG = "DeviceAPI_Module";

    private static UhfPowerController instance;
    private DeviceConfig reader = null;

    byte[] buffer = new byte[1024*5];
    byte state = 0;


    private UhfPowerController() {

    }

    /**
     * Returns the setting when it is non-empty. An empty or missing setting falls through to the
     * system property, and a failing reflective lookup leaves the result null.
     */
    private String readPowerProperty(Context context) {
        String state = null;
        String key = "com.rscja.uhf_power_status";

        state = Settings.System.getString(context.getContentResolver(), key);
        Log.i(TAG, "readLUhfPowerState ====> " + state);

        if (state != null && (!state.isEmpty())) {
            return state;
        }

        // Fall back to the system property when the setting is not available
        state = null;
        try {

            // The property getter is reached by reflection; a missing class or method, or any
            // failure while invoking it, is caught below.
            Method get = Class.forName("android.os.SystemProperties").getDeclaredMethod("get",
                    String.class);
            if (get != null) {
                state = (String) get.invoke(null, "persist.sys.com.rscja.p80.customized.uhf_power_status");
            }
        } catch (Exception e) {
            Log.i(TAG, "readLUhfPowerState===>  Exception=" + e.toString());
        }
        Log.i(TAG, "readLUhfPowerState===>  state=" + state);

        return state;
    }


    public static synchronized UhfPowerController getInstance() {
        if (instance == null) {
            synchronized (UhfPowerController.class) {
                if (instance == null) {
                    instance = new UhfPowerController();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean powerOff(Context context, int mode) {
        boolean flag = false;

        if (context != null) {
            if (mode == 3) {
                Intent intent = new Intent("com.rscja.action.UHF_POWER_OFF");
                intent.setPackage("com.rscja.p80.customized");

                context.sendBroadcast(intent);

                try {
                    // Brief pause after the broadcast; power-off is reported as done without
                    // reading any status back.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag that catching the exception cleared, so callers
                    // can still see it.
                    Thread.currentThread().interrupt();
                }

                flag = true;
            }

        }
        return flag;
    }

    @Override
    public boolean powerOn(Context context, int mode) {
        boolean flag = false;

        if (context != null) {
            if (mode == 3) {
                Intent intent = new Intent("com.rscja.action.UHF_POWER_ON");
                intent.setPackage("com.rscja.p80.customized");

                context.sendBroadcast(intent);

                try {
                    // The status is read only after this one-second wait.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }

                String state = readPowerProperty(context);
                // Only the exact string "1" counts; null or any other value leaves the result
                // false.
                if ("1".equals(state)) {
                    flag = true;
                }

            }

        }
        return flag;
    }


}
