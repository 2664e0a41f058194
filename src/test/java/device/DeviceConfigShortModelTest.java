/*
 * Writes a PDAConfig.txt whose model line "c72" has no dotted prefix or CPU part, as x.3568.a4
 * has. It expects DeviceConfig to give C4000_6735 for it.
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

/** A class of its own: DeviceConfig resolves the model once, when the class loads. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConfigShortModelTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void aModelWithoutPrefixAndCpuFallsBackToTheDisplayString() throws Exception {
        File root = storage.getRoot();
        // The file and storage root are set before this class's only use of DeviceConfig.
        Files.writeString(new File(root, "PDAConfig.txt").toPath(), "model=c72\n");
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());

        assertEquals("C4000_6735", DeviceConfig.getModel());
    }
}
