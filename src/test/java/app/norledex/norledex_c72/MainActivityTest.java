/*
 * Drives MainActivity under Robolectric through its uhf, barcode and trigger channels and checks
 * the replies, the event streams, the power level, the beeps and the teardown. setUp seeds
 * DeviceAPI with two tags, builds the activity and subscribes one list to each of the three event
 * streams before any test call. call() idles the main looper once to capture replies that need no
 * delay, while runUntil advances real time and the looper together for streamed events. tearDown
 * destroys the activity unless the test has already done so.
 */
package app.norledex.norledex_c72;

import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;

import app.uhf.UhfUartReader;

import com.rscja.team.qcom.deviceapi.DeviceAPI;

import interfaces.ConnectState;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's channel jobs, with the test acting as Dart and the module's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String TAG1 = "E20000112233445566778899";
    private static final String TAG2 = "300833B2DDD9014000000001";
    /**
     * A sentinel for notImplemented replies, so it can be told apart from every real reply, null
     * included.
     */
    private static final Object NOT_IMPLEMENTED = new Object();

    private ActivityController<MainActivity> controller;
    private DartExecutor dart;
    private final List<Object> tags = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> locate = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> trigger = new ArrayList<>();

    @Before
    public void setUp() {
        // Tags are seeded as epc:rssi pairs separated by commas: TAG1 reads at -52 and TAG2 at
        // -67. The tests expect these values on the locate stream.
        DeviceAPI.getInstance().setTags(TAG1 + ":-52," + TAG2 + ":-67");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        dart.listen("norledex/uhf/tags", null, tags::add);
        dart.listen("norledex/uhf/locate", null, locate::add);
        dart.listen("norledex/trigger", null, trigger::add);
    }

    @After
    public void tearDown() {
        if (!controller.get().isDestroyed()) {
            controller.destroy();
        }
    }

    private Object call(String channel, String method, Object arguments) {
        // A one-element array lets the anonymous Result store the reply. It stays null if no reply
        // comes during the idle.
        Object[] reply = new Object[1];
        dart.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        // Runs the work already posted to the main looper without advancing its clock, so only
        // replies that need no delay are caught.
        shadowOf(Looper.getMainLooper()).idle();
        return reply[0];
    }

    private Object uhf(String method, Object arguments) {
        return call("norledex/uhf", method, arguments);
    }

    /** Runs the main looper, its clock in step, until done or 3 s pass. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        runUntil(done, 3000);
    }

    private static void runUntil(BooleanSupplier done, int ms) throws InterruptedException {
        // done is checked before each step, so a condition that is already true returns without
        // waiting. ms=100 gives at most 10 steps.
        for (int i = 0; i < ms / 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private ShadowSoundPool loadedBeep() throws Exception {
        // Reads the private fields reader and then soundPool by reflection, so renaming either one
        // breaks the beep tests.
        SoundPool pool = (SoundPool) field(field(controller.get(), "reader"), "soundPool");
        // Reports the beep resource as loaded before any play the test looks for.
        shadowOf(pool).notifyResourceLoaded(R.raw.barcodebeep, true);
        return shadowOf(pool);
    }

    private static Object field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the exact runtime class, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Stops, lets the posts already made arrive, then waits 300 ms for a tag that must not come. */
    private void stopLeavesNoMoreTags() throws InterruptedException {
        uhf("stop", null);
        // The condition is never true, so all 10 steps run and posts already on their way drain
        // before the clear.
        runUntil(() -> false, 100);
        tags.clear();
        runUntil(() -> !tags.isEmpty(), 300);
        assertTrue(tags.isEmpty());
    }

    @Test
    public void initThenStartStreamsEachTagWithBeepUntilStop() throws Exception {
        assertEquals(true, uhf("init", null));
        ShadowSoundPool sound = loadedBeep();

        uhf("start", null);
        // Each tag posts to the tags stream, then to the locate stream.
        runUntil(() -> locate.contains(Map.of("epc", TAG2, "rssi", -67)));
        assertTrue(tags.contains(TAG1) && tags.contains(TAG2));
        assertTrue(locate.contains(Map.of("epc", TAG1, "rssi", -52)));
        assertTrue(locate.contains(Map.of("epc", TAG2, "rssi", -67)));
        assertTrue(sound.wasResourcePlayed(R.raw.barcodebeep));

        stopLeavesNoMoreTags();
    }

    @Test
    public void initAgainReleasesTheRunningReaderSoStopLeavesNoInventory() throws Exception {
        uhf("init", null);
        uhf("start", null);
        runUntil(() -> !tags.isEmpty());
        // A second init while inventory is running must still answer true. The helper below then
        // shows that the first inventory does not keep streaming.
        assertEquals(true, uhf("init", null));

        stopLeavesNoMoreTags();
    }

    @Test
    public void startLocateTicksForThatTagAloneThenDecays() throws Exception {
        uhf("init", null);
        // The EPC is sent in lower case, yet the ticks carry TAG2's level, so the target is
        // matched without regard to case.
        uhf("startLocate", Map.of("epc", TAG2.toLowerCase()));
        runUntil(() -> !locate.isEmpty());
        // -67 dBm gives (-67 + 80) * 2 = 26.
        assertEquals(Map.of("value", 26, "valid", true), locate.get(0));
        // Every tick is 26 and none is 56, the value TAG1's -52 would give, so the other tag never
        // feeds the locate.
        assertTrue(locate.stream().allMatch(Map.of("value", 26, "valid", true)::equals));

        uhf("stop", null);
        locate.clear();
        runUntil(() -> locate.size() >= 2);
        // After stop, the level falls by 20 per tick with valid false: 26, then 6, then -14.
        assertEquals(List.of(Map.of("value", 6, "valid", false), Map.of("value", -14, "valid", false)), locate);
    }

    @Test
    public void stopEndsALocateEvenAfterAStartWasSentDuringIt() throws Exception {
        uhf("init", null);
        uhf("startLocate", Map.of("epc", TAG2));
        runUntil(() -> !locate.isEmpty());
        // A start sent in the middle of a locate must not leave either job running once stop is
        // sent.
        uhf("start", null);

        uhf("stop", null);
        runUntil(() -> locate.contains(Map.of("value", -14, "valid", false)));
        locate.clear();
        // No event for 300 ms after the decay reaches -14 shows that the locate has really ended.
        runUntil(() -> !locate.isEmpty(), 300);
        assertTrue(locate.isEmpty());

        // After that, a plain start still streams both tags.
        uhf("start", null);
        runUntil(() -> tags.contains(TAG1) && tags.contains(TAG2));
        assertTrue(tags.contains(TAG1) && tags.contains(TAG2));
    }

    @Test
    public void setPowerClampsAndBeepSettingsApply() throws Exception {
        // setPower answers false before init.
        assertEquals(false, uhf("setPower", Map.of("level", 20)));
        uhf("init", null);
        // init leaves the module at power 8.
        assertEquals(8, DeviceAPI.getInstance().getPower());
        // Levels are clamped into 1..30: 50 becomes 30 and 0 becomes 1. The reply for 50 is still
        // true.
        assertEquals(true, uhf("setPower", Map.of("level", 50)));
        assertEquals(30, DeviceAPI.getInstance().getPower());
        uhf("setPower", Map.of("level", 0));
        assertEquals(1, DeviceAPI.getInstance().getPower());

        ShadowSoundPool sound = loadedBeep();
        uhf("setBeep", Map.of("on", false));
        uhf("start", null);
        runUntil(() -> tags.size() >= 2);
        uhf("stop", null);
        assertTrue(tags.size() >= 2);
        assertFalse(sound.wasResourcePlayed(R.raw.barcodebeep));

        // beepNow plays whatever setBeep says, at the rate clamped to 0.6..2.0.
        uhf("beepNow", Map.of("rate", 5.0));
        // Index 0 is this beepNow's play, because setBeep false kept the inventory silent.
        assertEquals(2.0f, sound.getResourcePlaybacks(R.raw.barcodebeep).get(0).rate, 0f);
    }

    @Test
    public void readSingleRepliesTheEpcOrNull() {
        // Before init the reply is null. After init the first seeded pair, TAG1, is returned. With
        // no tags seeded the reply is null, and a null argument map is accepted.
        assertNull(uhf("readSingle", Map.of("timeoutMs", 500)));
        uhf("init", null);
        assertEquals(TAG1, uhf("readSingle", Map.of("timeoutMs", 500)));
        DeviceAPI.getInstance().setTags("");
        assertNull(uhf("readSingle", null));
    }

    @Test
    public void writeEpcWritesTheTagOrSaysWhyNot() {
        uhf("init", null);
        String newEpc = "E200001122334455667788AA";
        // The lower-case input reads back in upper case. Success is ok true with the error key
        // present and null.
        assertEquals(mapOf(true, null), uhf("writeEpc", Map.of("epc", newEpc.toLowerCase())));
        assertEquals(newEpc, uhf("readSingle", null));

        // A blank EPC gets "Reader unavailable" even after init, while non-hex input gets the
        // write-failed message.
        assertEquals(mapOf(false, "Reader unavailable"), uhf("writeEpc", Map.of("epc", "  ")));
        assertEquals(mapOf(false, "Tag write failed — present one tag and retry."),
                uhf("writeEpc", Map.of("epc", "NOT-HEX-AT-ALL")));
    }

    /**
     * A HashMap is used because Map.of rejects null values, and the reply carries an explicit null
     * error.
     */
    private static Map<String, Object> mapOf(boolean ok, String error) {
        Map<String, Object> map = new HashMap<>();
        map.put("ok", ok);
        map.put("error", error);
        return map;
    }

    @Test
    public void unknownMethodsAreNotImplementedAndCallsBeforeInitAnswerWithoutAReader() {
        assertEquals(NOT_IMPLEMENTED, uhf("bogus", null));
        // A null method name is also answered as not implemented.
        assertEquals(NOT_IMPLEMENTED, uhf(null, null));
        // Before init these calls reply null and put nothing on either stream.
        assertNull(uhf("start", null));
        assertNull(uhf("stop", null));
        assertNull(uhf("startLocate", Map.of("epc", TAG1)));
        assertNull(uhf("setBeep", Map.of("on", true)));
        assertNull(uhf("beepNow", null));
        assertEquals(mapOf(false, "Reader unavailable"), uhf("writeEpc", Map.of("epc", TAG1)));
        assertTrue(tags.isEmpty() && locate.isEmpty());
    }

    @Test
    public void barcodeWedgeAnswersItsCalls() {
        assertEquals("not initialised", call("norledex/barcode", "status", null));
        // init replies false, yet status changes to the wedge text afterwards. scan and stop reply
        // null.
        assertEquals(false, call("norledex/barcode", "init", null));
        assertEquals("keyboard wedge (system scanner)", call("norledex/barcode", "status", null));
        assertNull(call("norledex/barcode", "scan", null));
        assertNull(call("norledex/barcode", "stop", null));
        assertEquals(NOT_IMPLEMENTED, call("norledex/barcode", "bogus", null));
    }

    @Test
    public void onlyTheFirstKeyDownOfATriggerKeyGoesToDart() {
        MainActivity activity = controller.get();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 280));
        // This constructor sets a repeat count of 1. Only the plain first press counts; this
        // repeat, the key up and a different key send nothing.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 280, 1));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 280));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(List.of(280), trigger);
    }

    @Test
    public void destroyReleasesTheReader() throws Exception {
        uhf("init", null);
        uhf("start", null);
        runUntil(() -> !tags.isEmpty());

        controller.destroy();
        // getInstance returns the shared reader, the same one the activity used.
        UhfUartReader reader = UhfUartReader.getInstance();
        assertFalse(reader.isPowerOn());
        assertEquals(ConnectState.DISCONNECTED, reader.getConnectStatus());
        // Finds the inventory thread among all live threads by its class name, waits up to 1 s for
        // it to end, then requires that it is no longer alive.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("app.uhf.UhfUartReader$InventoryThread")) {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
        }
    }
}
