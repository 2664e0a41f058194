package app.uhf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;

import device.DeviceConfig;

import interfaces.PowerControl;

public class UhfPowerController implements PowerControl {
    private static UhfPowerController instance;
    private DeviceConfig deviceHelper = null;

    private UhfPowerController() {
    }

    /**
     * A non-empty settings value wins. Otherwise the system property is read through reflection,
     * since SystemProperties is a hidden platform class. Any failure is logged and null is
     * returned.
     */
    private String readPowerStatus(Context context) {
        String setting = Settings.System.getString(context.getContentResolver(),
                "com.rscja.uhf_power_status");
        Log.i("DeviceAPI_Module", "readLUhfPowerState ====> " + setting);
        if (setting != null && !setting.isEmpty()) {
            return setting;
        }

        String property = null;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getDeclaredMethod("get", String.class);
            if (get != null) {
                property = (String) get.invoke(null, "persist.sys.com.rscja.p80.customized.uhf_power_status");
            }
        } catch (final Exception e) {
            Log.i("DeviceAPI_Module", "readLUhfPowerState===>  Exception=" + e.toString());
        }
        Log.i("DeviceAPI_Module", "readLUhfPowerState===>  state=" + property);
        return property;
    }

    /**
     * Singleton method
     *
     * @return the shared instance
     */
    public synchronized static UhfPowerController getInstance() {
        if (instance == null) {
            synchronized (UhfPowerController.class) {
                if (instance == null) {
                    instance = new UhfPowerController();
                }
            }
        }

        return instance;
    }

    /**
     * power off FOR UHF module
     *
     * @param number uhf power is 3
     * @return boolean, true power off success, false power off error.
     */
    @Override
    public boolean powerOff(Context context, int number) {
        // Only channel 3 with a non-null context is handled. Other numbers return false.
        if (context != null && number == 3) {
            Intent intent = new Intent("com.rscja.action.UHF_POWER_OFF");
            intent.setPackage("com.rscja.p80.customized");
            context.sendBroadcast(intent);

            try {
                // The broadcast gets no reply, so success is reported after 100 ms whatever the
                // outcome.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            return true;
        }
        return false;
    }

    /**
     * power on FOR UHF module
     *
     * @param number uhf power is 3
     * @return boolean, true power on success, false power on error.
     */
    @Override
    public boolean powerOn(Context context, int number) {
        if (context != null && number == 3) {
            Intent intent = new Intent("com.rscja.action.UHF_POWER_ON");
            intent.setPackage("com.rscja.p80.customized");
            context.sendBroadcast(intent);

            try {
                // The status is read only after a 1 s pause. An interrupt cuts the pause short; the
                // interrupt flag is set again for the caller, and the method carries on.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }

            String status = readPowerStatus(context);
            // Only "1" counts as on. null or any other value returns false.
            if ("1".equals(status)) {
                return true;
            }
        }
        return false;
    }
}
