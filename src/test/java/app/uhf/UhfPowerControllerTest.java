/*
 * Checks the UHF power controller singleton under Robolectric. Power-on for module 3 broadcasts a
 * fixed action to a fixed package, and it reports success only when a system setting reads "1".
 * Power-off for module 3 broadcasts an off action. Module 1 is refused both ways and sends no
 * broadcast. The last test checks the same behaviour for the controller in the rfid.uhf package.
 */
package app.uhf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UhfPowerControllerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private void powerStatus(String status) {
        // Writes the system setting that powerOn reads to decide its result.
        Settings.System.putString(context.getContentResolver(), "com.rscja.uhf_power_status", status);
    }

    private List<Intent> broadcasts() {
        // Robolectric records sent broadcasts in order, so indexes follow the order of the calls.
        return shadowOf(context).getBroadcastIntents();
    }

    @Test
    public void powerOnIsOnOnlyWhenThePowerStatusSettingIsOne() {
        UhfPowerController power = UhfPowerController.getInstance();
        powerStatus("1");
        assertTrue(power.powerOn(context, 3));
        Intent on = broadcasts().get(0);
        assertEquals("com.rscja.action.UHF_POWER_ON", on.getAction());
        assertEquals("com.rscja.p80.customized", on.getPackage());

        powerStatus("0");
        assertFalse(power.powerOn(context, 3));
    }

    @Test
    public void powerOffBroadcastsAndOtherModesAreRefused() {
        UhfPowerController power = UhfPowerController.getInstance();
        assertTrue(power.powerOff(context, 3));
        assertEquals("com.rscja.action.UHF_POWER_OFF", broadcasts().get(0).getAction());

        assertFalse(power.powerOn(context, 1));
        assertFalse(power.powerOff(context, 1));
        // Only the module-3 power-off broadcast is recorded; the two module-1 calls add none.
        assertEquals(1, broadcasts().size());
    }

    @Test
    public void theOtherSdksControllerSwitchesTheSameWay() {
        powerStatus("1");
        assertTrue(rfid.uhf.UhfPowerController.getInstance().powerOn(context, 3));
        assertTrue(rfid.uhf.UhfPowerController.getInstance().powerOff(context, 3));
        // Index 1 because the powerOn broadcast was recorded first.
        assertEquals("com.rscja.action.UHF_POWER_OFF", broadcasts().get(1).getAction());
    }
}
