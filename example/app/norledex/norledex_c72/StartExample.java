/*
 * Runs MainActivity under Robolectric and drives its UHF and barcode method channels through one
 * fixed script, printing every event-stream emission and every call reply to standard out. The
 * listeners on the four event channels are attached before the first call, so nothing that init or
 * start emits is missed. Each call is followed by a short pump of time and the main looper, so its
 * reply prints before the next call is sent. Tags seen during the inventory phase are collected so
 * that the locate step can aim at the first one. The script ends by pressing key 280 and
 * destroying the activity.
 */
package app.norledex.norledex_c72;

import android.os.Looper;
import android.view.KeyEvent;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android (Robolectric) starts MainActivity, and this plays the Dart side's part on its
 * channels, printing each event and each call with its reply. The tags in the field come from the
 * setting uhf.tags, the EPC to write from new.epc.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    private DartExecutor dart;

    @Test
    public void run() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // call() uses this field, so it must be set before the first call.
        dart = controller.get().getFlutterEngine().getDartExecutor();
        List<String> tags = new ArrayList<>();
        // All four streams are printed, but only events on the tags channel are kept.
        for (String channel : new String[] {"norledex/uhf/tags", "norledex/uhf/locate", "norledex/trigger", "norledex/barcode/scan"}) {
            dart.listen(channel, null, event -> {
                System.out.println(channel + " <- " + event);
                // The cast assumes the tags stream emits EPC strings.
                if (channel.equals("norledex/uhf/tags")) tags.add((String) event);
            });
        }
        call("norledex/uhf", "init", null);
        call("norledex/uhf", "setPower", Map.of("level", 20));
        call("norledex/uhf", "start", null);
        // Gives the running inventory 300 ms to stream tags before it is stopped.
        run(300);
        call("norledex/uhf", "stop", null);
        call("norledex/uhf", "readSingle", Map.of("timeoutMs", 1500));
        // Locating only happens if the inventory produced at least one tag, and it targets the
        // first tag seen.
        if (!tags.isEmpty()) {
            call("norledex/uhf", "startLocate", Map.of("epc", tags.get(0)));
            run(1200);
            call("norledex/uhf", "stop", null);
        }
        call("norledex/uhf", "writeEpc", Map.of("epc", System.getProperty("new.epc", "")));
        // Reads back so the printed EPC shows what the write left on the tag.
        call("norledex/uhf", "readSingle", Map.of("timeoutMs", 1500));
        call("norledex/barcode", "init", null);
        call("norledex/barcode", "status", null);
        System.out.println("trigger key 280 pressed");
        // This two-argument KeyEvent has a repeat count of 0, so it is a first press.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 280));
        controller.destroy();
        System.out.println("activity destroyed");
    }

    private void call(String channel, String method, Object arguments) {
        dart.invokeMethod(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println(channel + " " + method + (arguments == null ? "" : " " + arguments) + " -> " + result);
            }

            @Override
            public void notImplemented() {
                System.out.println(channel + " " + method + " -> not implemented");
            }
        });
        // A 50 ms pump lets the reply arrive before the next call is sent.
        run(50);
    }

    /** Lets the reader's thread and the main looper run for about ms milliseconds. */
    private static void run(long ms) {
        // Works in 10 ms steps and rounds ms up, so 305 gives 31 steps (about 310 ms). After an
        // interrupt the flag is set again, so each later sleep throws at once and the loop only
        // idles the looper.
        for (long t = 0; t < ms; t += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Moves the looper's clock forward by the same 10 ms, so delayed posts fall due in
            // step with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
