/*
 * Runs UhfReader on the mtk DeviceAPI stub, which has a singleton of its own and so its own tags.
 * It checks init, a two-tag inventory and a location reading from a long frame. No tearDown frees
 * the reader, so each test calls free itself.
 */
package rfid.uhf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.rscja.team.mtk.deviceapi.DeviceAPI;

import interfaces.ConnectState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UhfReaderTest {

    @Test
    public void initAndInventoryThroughTheOtherModuleApi() throws Exception {
        DeviceAPI.getInstance().setTags("E20000112233445566778899:-52,300833B2DDD9014000000001:-67");
        Context context = RuntimeEnvironment.getApplication();
        UhfReader reader = UhfReader.getInstance();
        assertTrue(reader.init(context));
        assertEquals(ConnectState.CONNECTED, reader.getConnectStatus());

        List<String> epcs = Collections.synchronizedList(new ArrayList<>());
        reader.setInventoryCallback(result -> epcs.add(result.getEpc()));
        assertTrue(reader.startInventoryTag());
        // Waits up to about 3 s of real time; more reads may arrive, hence subList.
        for (int i = 0; i < 300 && epcs.size() < 2; i++) {
            Thread.sleep(10);
        }
        reader.free();
        // The stub repeats its rounds, so only the first two EPCs are compared.
        assertEquals(List.of("E20000112233445566778899", "300833B2DDD9014000000001"), epcs.subList(0, 2));
    }

    @Test
    public void locateReadsTheSignalOfAFrameWhoseLengthBytesPass0x7F() throws Exception {
        // A 128-byte EPC: the frame's first length byte is 0x82 and its data length 0x0080.
        DeviceAPI.getInstance().setTags("E2" + "00".repeat(127) + ":-52");
        Context context = RuntimeEnvironment.getApplication();
        UhfReader reader = UhfReader.getInstance();
        assertTrue(reader.init(context));

        List<Integer> values = new ArrayList<>();
        // The filter E200 from bit 32 matches the EPC's first two bytes.
        assertTrue(reader.startLocation(context, "E200", 1, 32, (value, valid) -> values.add(value)));
        for (int i = 0; i < 300 && values.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        reader.stopLocation();
        reader.free();
        // -52 dBm gives (-52 + 80) * 2 = 56.
        assertEquals(56, (int) values.get(0));
    }
}
