/*
 * Puts model=x.3568.a4 in PDAConfig.txt at a temporary external storage root. It checks that
 * DeviceConfig names the model A4_RK_3568_110 and that the config it creates uses the UHF port
 * /dev/ttyS9.
 */
package device;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void modelAndUhfPortComeFromPdaConfig() throws Exception {
        File root = storage.getRoot();
        Files.writeString(new File(root, "PDAConfig.txt").toPath(), "model=x.3568.a4\n");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());

        assertEquals("A4_RK_3568_110", DeviceConfig.getModel());
        assertEquals("/dev/ttyS9", DeviceConfig.create().getPortPath());
    }
}
