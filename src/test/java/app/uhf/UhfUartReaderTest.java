/*
 * Runs UhfUartReader against the stub DeviceAPI, whose field holds TAG1 at -52 dBm and TAG2 at -67
 * dBm. The reader is a singleton, so setUp refills the field and tearDown frees the reader before
 * the next test. The device tests call init first and then inventory, write or locate. The
 * parseResponse tests build raw frames in the module's layout and call the static parser with no
 * reader.
 */
package app.uhf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.rscja.team.qcom.deviceapi.DeviceAPI;

import entity.TagResult;

import interfaces.ConnectState;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UhfUartReaderTest {

    private static final String TAG1 = "E20000112233445566778899";
    private static final String TAG2 = "300833B2DDD9014000000001";

    private final Context context = RuntimeEnvironment.getApplication();
    private final UhfUartReader reader = UhfUartReader.getInstance();

    @Before
    public void setUp() {
        // The stub is a singleton and a write changes TAG1's EPC in it, so the field is reset
        // before every test.
        DeviceAPI.getInstance().setTags(TAG1 + ":-52," + TAG2 + ":-67");
    }

    @After
    public void tearDown() {
        reader.free();
    }

    /**
     * Makes up to 300 polls, each sleeping 10 ms and advancing the main looper by 10 ms so that
     * work posted there runs. After about 3 s it returns without failing, and the asserts that
     * follow fail instead.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /**
     * Two hex digits make one byte, high digit first; an odd last digit is dropped by the integer
     * division.
     */
    private static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static TagResult parse(String frameHex, boolean sortByRssi, int mode) {
        byte[] frame = bytes(frameHex);
        return UhfUartReader.parseResponse(frame, frame.length, null, 0, sortByRssi, mode);
    }

    @Test
    public void initConnects() {
        assertTrue(reader.init(context));
        assertEquals(ConnectState.CONNECTED, reader.getConnectStatus());
    }

    @Test
    public void inventoryGivesEachTagInTheFieldWithItsRssi() throws Exception {
        reader.init(context);
        // Synchronized because the callback adds results from another thread while runUntil reads
        // the size.
        List<TagResult> read = Collections.synchronizedList(new ArrayList<>());
        reader.setInventoryCallback(read::add);
        assertTrue(reader.startInventoryTag());
        runUntil(() -> read.size() >= 2);
        reader.stopInventory();

        // Tags come back in the order setUp gave them, and the RSSI has two decimals.
        assertEquals(TAG1, read.get(0).getEpc());
        assertEquals("-52.00", read.get(0).getRssi());
        assertEquals(TAG2, read.get(1).getEpc());
        assertEquals("-67.00", read.get(1).getRssi());
    }

    @Test
    public void singleReadAndWriteReadBack() {
        reader.init(context);
        assertEquals(TAG1, reader.inventorySingleTag().getEpc());
        // Bank 1, word 2 and 6 words make 12 bytes, the whole EPC, written into the first tag
        // read, which is TAG1.
        assertTrue(reader.writeData("00000000", 1, 2, 6, "E200001122334455667788AA"));
        assertEquals("E200001122334455667788AA", reader.inventorySingleTag().getEpc());
    }

    @Test
    public void locateReportsThatTagsLevel() throws Exception {
        reader.init(context);
        List<Integer> levels = Collections.synchronizedList(new ArrayList<>());
        // The filter is TAG2's EPC from bank 1, bit 32. An invalid reading is stored negated so
        // that it fails the checks below.
        assertTrue(reader.startLocation(context, TAG2, 1, 32, (value, valid) -> levels.add(valid ? value : -value)));
        runUntil(() -> !levels.isEmpty());
        reader.stopLocation();
        // -67 dBm gives (-67 + 80) * 2 = 26, while TAG1 would give 56, so all levels being 26
        // shows that only TAG2 was reported.
        assertEquals(Integer.valueOf(26), levels.get(0));
        assertTrue(levels.stream().allMatch(level -> level == 26));
    }

    @Test
    public void freeEndsTheInventoryThread() throws Exception {
        reader.init(context);
        List<TagResult> read = Collections.synchronizedList(new ArrayList<>());
        reader.setInventoryCallback(read::add);
        reader.startInventoryTag();
        runUntil(() -> !read.isEmpty());

        // Each InventoryThread still alive gets up to 1 s to end after free.
        assertTrue(reader.free());
        assertFalse(reader.isPowerOn());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof UhfUartReader.InventoryThread) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void parseResponseSplitsEpcAndTidByTheModesWords() {
        // PC 3000, EPC, data length 16: EPC and a two-word TID, RSSI -52 dBm, count 0x0102.
        String frame = "0E3000" + TAG1 + "0010" + TAG1 + "E2801160" + "FDF7" + "0201";
        // Byte 0, 0x0E = 14, is 3 + 12 - 1. Mode 6 takes 6 data words as the EPC and the rest as
        // the TID.
        TagResult six = parse(frame, false, 6);
        assertEquals(TAG1, six.getEpc());
        assertEquals("E2801160", six.getTid());
        assertEquals(TAG1, six.getRawEpc());
        assertEquals("-52.00", six.getRssi());

        // Mode 4 takes only 8 bytes as the EPC, so the last 4 EPC bytes move into the TID.
        TagResult four = parse(frame, false, 4);
        assertEquals("E20000112233445566778899".substring(0, 16), four.getEpc());
        assertEquals("66778899E2801160", four.getTid());

        TagResult sorted = parse(frame, true, 6);
        assertNull(sorted.getEpc());
        assertEquals(TAG1, sorted.getTid());
    }

    @Test
    public void parseResponseReadsRssiAndCountAfterAnEmptyDataSegment() throws Exception {
        // With no data, RSSI and count must still be found right after the empty segment.
        TagResult empty = parse("0E3000" + TAG1 + "0000" + "FDF7" + "0201", false, 6);
        assertEquals("", empty.getEpc());
        assertEquals("-52.00", empty.getRssi());
        assertEquals(TAG1, empty.getRawEpc());
        Field count = TagResult.class.getDeclaredField("count");
        count.setAccessible(true);
        // Little-endian: 02 01 is 0x0102.
        assertEquals("258", count.get(empty));

        // 65535 - 0xF82F is 2000: -200 dBm is outside the range.
        assertEquals("N/A", parse("0E3000" + TAG1 + "0000" + "F82F" + "0100", false, 6).getRssi());
    }

    @Test
    public void parseResponseRefusesAFrameTooShort() {
        // The first frame has no data length. The second lacks 4 data bytes and the RSSI and
        // count. In the third, the PC claims 12 EPC bytes in a 7-byte frame.
        assertNull(parse("0E3000" + TAG1, false, 6));
        assertNull(parse("0E3000" + TAG1 + "0010" + TAG1, false, 6));
        assertNull(parse("01300000000000", false, 6));
    }

    @Test
    public void filterAndWriteRefuseBadArguments() {
        // This is called before init. A length of 24 fails because "E200" holds only 16 bits.
        assertTrue(reader.setFilter(1, 32, 16, "E200"));
        assertFalse(reader.setFilter(1, 32, -1, "E200"));
        assertFalse(reader.setFilter(1, -1, 16, "E200"));
        assertFalse(reader.setFilter(1, 32, 24, "E200"));
        assertTrue(reader.setFilter(1, 32, 0, ""));

        reader.init(context);
        // The first write's filter E200 matches TAG1. The others fail on a non-hex password,
        // non-hex data and a 24-bit filter.
        assertTrue(reader.writeTagData("00000000", 1, 32, 16, "E200", 1, 2, 6, TAG2));
        assertFalse(reader.writeTagData("0000000G", 1, 32, 0, "00", 1, 2, 6, TAG2));
        assertFalse(reader.writeTagData("00000000", 1, 32, 0, "00", 1, 2, 6, "NOT HEX"));
        assertFalse(reader.writeTagData("00000000", 1, 32, 24, "E200", 1, 2, 6, TAG2));
    }
}
