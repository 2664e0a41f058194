/*
 * Checks the three static model directory names, which differ only in the middle segment. The
 * fields are read only after one ModelFileHelper has been constructed with an empty ModelContext.
 */
package app.model;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ModelFileHelperTest {

    @Test
    public void modelDirectoryNamesDifferInTheMiddleSegment() {
        new ModelFileHelper(new context.ModelContext() { });
        assertEquals("com.google.mlkit.base.models", ModelFileHelper.baseModelDir);
        assertEquals("com.google.mlkit.translate.models", ModelFileHelper.translateModelDir);
        assertEquals("com.google.mlkit.custom.models", ModelFileHelper.customModelDir);
    }
}
