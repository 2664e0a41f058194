/*
 * Exposes a UHF reader and a keyboard-wedge barcode scanner to Dart through event and method
 * channels. Each event sink is stored when Dart starts listening and cleared on cancel, and every
 * producer checks it for null before sending. UHF method calls act on the reader built by the last
 * init. Before any init, the other calls reply with null, false or a failure map rather than an
 * error. Trigger keys reach Dart from dispatchKeyEvent, and onDestroy releases both devices.
 */
package app.norledex.norledex_c72;

import android.view.KeyEvent;

import app.scanner.KeyboardWedgeScanner;
import app.scanner.UhfReader;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Set;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

/**
 * Hosts the Flutter engine and bridges the UHF + barcode devices to it.
 *
 * Channels (all registered in [configureFlutterEngine]):
 *   EventChannel  norledex/uhf/tags         — EPC strings from the reader
 *   EventChannel  norledex/uhf/locate       — inventory reads ({epc, rssi}) and locate ticks ({value, valid})
 *   EventChannel  norledex/trigger          — hardware trigger key codes
 *   EventChannel  norledex/barcode/scan     — barcode stream
 *   MethodChannel norledex/uhf              — UHF control
 *   MethodChannel norledex/barcode          — barcode (wedge) control
 */
public final class MainActivity extends FlutterActivity {

  /**
   * Replaced on each init and null until the first one, so every UHF case guards it.
   */
  private UhfReader reader;
  private KeyboardWedgeScanner barcodeReader;

  /**
   * Package-visible so the callback classes can read them; they are set and cleared only by the
   * stream handlers below.
   */
  EventChannel.EventSink tagSink;
  EventChannel.EventSink locateSink;
  /**
   * Private because only this activity writes to these streams.
   */
  private EventChannel.EventSink triggerSink;
  private EventChannel.EventSink barcodeSink;

  // Physical key codes treated as the hardware trigger.
  private final Set<Integer> triggerKeyCodes = SetsKt.setOf(
      280, 291, 293, 294, 311, 312, 313, 315, 519, 520, 522, 139
  );

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);

    // All channels share the engine's messenger, and their names must match those used on the Dart
    // side.
    BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();

    // Event channels (stream handlers)
    new EventChannel(messenger, "norledex/uhf/tags").setStreamHandler(
        new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object arguments, EventChannel.EventSink events) { tagSink = events; }
          @Override
          public void onCancel(Object arguments) { tagSink = null; }
        });
    // This stream carries two map shapes, {epc, rssi} from InventoryCallback and {value, valid}
    // from LocationCallback, so listeners must tell them apart by key.
    new EventChannel(messenger, "norledex/uhf/locate").setStreamHandler(
        new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object arguments, EventChannel.EventSink events) { locateSink = events; }
          @Override
          public void onCancel(Object arguments) { locateSink = null; }
        });
    new EventChannel(messenger, "norledex/trigger").setStreamHandler(
        new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object arguments, EventChannel.EventSink events) { triggerSink = events; }
          @Override
          public void onCancel(Object arguments) { triggerSink = null; }
        });
    new EventChannel(messenger, "norledex/barcode/scan").setStreamHandler(
        new EventChannel.StreamHandler() {
          @Override
          public void onListen(Object arguments, EventChannel.EventSink events) { barcodeSink = events; }
          @Override
          public void onCancel(Object arguments) { barcodeSink = null; }
        });

    // Method channels
    new MethodChannel(messenger, "norledex/uhf").setMethodCallHandler(
        (MethodCall call, MethodChannel.Result result) -> {
          // A switch on a null String would throw, so a null method name is answered as not
          // implemented first.
          if (call.method == null) { result.notImplemented(); return; }
          switch (call.method) {
            case "init":
              // Each init releases the previous reader, then builds a new reader and new
              // callbacks; the reply is whatever initReader returns.
              if (reader != null) reader.release();
              // The new callbacks capture this activity, so they send to whichever sinks are
              // current when a read arrives.
              reader = new UhfReader(getApplicationContext(), new TagCallback(this));
              reader.setLocationCallback(new LocationCallback(this));
              // Inventory reads go through InventoryCallback and locate ticks through
              // LocationCallback; both send on the locate stream, not the trigger stream.
              reader.setInventoryCallback(new InventoryCallback(this));
              result.success(reader.initReader());
              break;
            case "start":
              // Replies null with or without a reader; the reader's own outcome is not reported.
              if (reader != null) reader.startInventory();
              result.success(null);
              break;
            case "stop":
              if (reader != null) reader.stop();
              result.success(null);
              break;
            case "startLocate": {
              if (reader != null) {
                // A missing epc argument becomes the empty string rather than null.
                String target = call.argument("epc");
                reader.startLocation(target == null ? "" : target);
              }
              result.success(null);
              break;
            }
            case "setPower": {
              Integer level = call.argument("level");
              // Level defaults to 8 when absent. With no reader the reply is false and setPower is
              // never called, so level 20 with no reader gives false.
              result.success(reader != null && reader.setPower(level == null ? 8 : level));
              break;
            }
            case "setBeep": {
              // With no reader this replies null without reading the on argument; a missing on
              // argument enables sound.
              if (reader == null) { result.success(null); break; }
              Boolean on = call.argument("on");
              reader.setSoundEnabled(on == null ? true : on);
              result.success(null);
              break;
            }
            case "readSingle": {
              Integer timeout = call.argument("timeoutMs");
              // The Integer timeout widens to long, and an absent one means 1500 ms.
              long ms = timeout == null ? 1500L : timeout;
              if (reader == null) { result.success(null); break; }
              // No reply is sent here. ReadSingleReply completes the call when the reader calls
              // back, and a Flutter result may be answered only once.
              reader.readTag(ms, new ReadSingleReply(result));
              break;
            }
            case "writeEpc": {
              String epc = call.argument("epc");
              // A blank EPC, such as one made only of spaces, gets the same "Reader unavailable"
              // failure as a missing reader.
              if (reader == null || epc == null || StringsKt.isBlank(epc)) {
                result.success(MapsKt.mapOf(TuplesKt.to("ok", false), TuplesKt.to("error", "Reader unavailable")));
                break;
              }
              reader.writeTag(epc, new WriteEpcReply(result));
              break;
            }
            case "beepNow": {
              Double r = call.argument("rate");
              // Dart doubles arrive as Double and are narrowed to float; an absent rate means 1.0.
              float rate = r == null ? 1.0f : (float) r.doubleValue();
              if (reader != null) reader.playBeepAt(rate);
              result.success(null);
              break;
            }
            default:
              result.notImplemented();
          }
        });

    // Barcode (wedge) — command channel
    new MethodChannel(messenger, "norledex/barcode").setMethodCallHandler(
        (MethodCall call, MethodChannel.Result result) -> {
          if (call.method == null) { result.notImplemented(); return; }
          switch (call.method) {
            case "init":
              // As with UHF init, an earlier scanner is released before the new one replaces it,
              // and the reply is the new scanner's ready flag.
              if (barcodeReader != null) barcodeReader.release();
              barcodeReader = new KeyboardWedgeScanner(getApplicationContext());
              result.success(barcodeReader.isReady());
              break;
            case "scan":
              if (barcodeReader != null) barcodeReader.start();
              result.success(null);
              break;
            case "stop":
              if (barcodeReader != null) barcodeReader.stop();
              result.success(null);
              break;
            case "status": {
              // getName may return null; both that and a missing scanner give "not initialised".
              String status = barcodeReader == null ? null : barcodeReader.getName();
              result.success(status == null ? "not initialised" : status);
              break;
            }
            default:
              result.notImplemented();
          }
        });
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Hardware trigger: forward the first ACTION_DOWN to Dart; key repeats are ignored.
    if (triggerKeyCodes.contains(event.getKeyCode())
        && event.getAction() == KeyEvent.ACTION_DOWN
        && event.getRepeatCount() == 0) {
      // The key code is sent as an int; with no listener the press is simply not forwarded.
      if (triggerSink != null) {
        triggerSink.success(event.getKeyCode());
      }
    }
    // The event is always passed on, so trigger keys still reach normal key handling after being
    // forwarded.
    return super.dispatchKeyEvent(event);
  }

  @Override
  protected void onDestroy() {
    // The devices are released before super.onDestroy tears down the activity.
    if (reader != null) reader.release();
    if (barcodeReader != null) barcodeReader.release();
    super.onDestroy();
  }
}
