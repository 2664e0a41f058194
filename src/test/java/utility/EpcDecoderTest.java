package utility;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class EpcDecoderTest {

    @Test
    public void sgtin96GivesItsPureIdentityUri() {
        // Partition 5: a 7-digit company prefix and a 6-digit item reference.
        assertEquals("urn:epc:id:sgtin:0614141.812345.6789", EpcDecoder.decode("3074257BF7194E4000001A85"));
    }

    @Test
    public void anotherHeaderGivesNull() {
        assertNull(EpcDecoder.decode("E20000112233445566778899"));
    }
}
