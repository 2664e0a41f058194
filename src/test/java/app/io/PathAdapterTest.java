/*
 * Checks that PathAdapter.toHandle resolves the '..' segment: /data/store/../prefs.pb ends up as
 * /data/prefs.pb in the coordinator's private filePath. Reflection reads that field, so renaming
 * it breaks the test.
 */
package app.io;

import androidx.datastore.core.InterProcessCoordinator;

import java.lang.reflect.Field;

import okio.Path;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PathAdapterTest {

    @Test
    public void handleCoordinatesThePathsNormalizedForm() throws Exception {
        InterProcessCoordinator handle = PathAdapter.toHandle(Path.get("/data/store/../prefs.pb", false));
        Field filePath = handle.getClass().getDeclaredField("filePath");
        filePath.setAccessible(true);
        assertEquals("/data/prefs.pb", filePath.get(handle));
    }
}
