/*
 * Drives a UHF tag reader singleton that initReader obtains, offering continuous inventory, tag
 * location, single reads, tag writes and feedback beeps. Until initReader succeeds the reader
 * stays null, and each reader operation returns early or reports failure. Two flags, scanning and
 * locating, keep sessions from overlapping and are cleared by stop, which release calls before
 * freeing the reader and the sound pool. Inventory codes go to tagCallback when not locating and
 * to the optional inventoryCallback with a parsed RSSI. Location progress goes to
 * locationCallback, while readTag and writeTag post their results to the main looper.
 */
package app.scanner;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.uhf.UhfUartReader;

import entity.TagResult;

import interfaces.ProgressCallback;
import interfaces.TagCallback;

import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class UhfReader {

    private final Context context;
    /**
     * Receives each inventory code, upper-cased and trimmed, but only while not locating; it is
     * fixed at construction.
     */
    private final Function1 tagCallback;
    /**
     * Optional listener given each inventory code with its RSSI from parseRssi; it is read at
     * every result, so setting it mid-scan applies from the next tag.
     */
    private Function2 inventoryCallback;
    /**
     * Optional listener for location progress, given the reader's rssi and success flag; it is
     * read at each progress call.
     */
    private Function2 locationCallback;
    /**
     * Bound to the main looper so readTag and writeTag deliver their callbacks on the main thread,
     * whichever thread calls them.
     */
    private final Handler mainHandler;
    private UhfUartReader reader;
    /**
     * True only after startInventoryTag reports success, and cleared by stop before the reader is
     * told to stop.
     */
    private boolean scanning;

    /**
     * While true, inventory results skip the beep and tagCallback; startLocation sets it, and
     * beginInventory sets it from its argument.
     */
    private boolean locating;
    private SoundPool soundPool;
    private int beepId;
    /**
     * Becomes true only when the load-complete listener reports status 0, so nothing plays if no
     * beep resource was found.
     */
    private boolean soundReady;
    /**
     * Gates playBeep only; playBeepAt ignores it.
     */
    private boolean soundEnabled;

    public UhfReader(Context context, Function1 onTag) {
        this.context = context;
        this.tagCallback = onTag;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.soundEnabled = true;
    }

    /**
     * A call while scanning or locating is ignored; scanning is marked only once the reader's start
     * succeeds. The locating flag decides, for each result, whether tagCallback fires and the
     * beep plays.
     */
    private final void beginInventory(boolean locate) {
        // A local copy means the null check and the later calls use the same instance.
        UhfUartReader localReader = reader;
        if (localReader == null) return;
        if (scanning || locating) return;
        locating = locate;

        localReader.setInventoryCallback(new TagCallback() {
            @Override
            public void onTagRead(TagResult result) {
                String str;
                if (result != null) {
                    // The code is upper-cased and trimmed, so " e200ab " becomes "E200AB"; a null
                    // result or null code gives null.
                    String s = result.getEpc();
                    if (s != null) {
                        String s1 = s.toUpperCase(Locale.ROOT);
                        if (s1 != null) {
                            CharSequence trimmed = StringsKt.trim(s1);
                            str = trimmed.toString();
                        } else {
                            str = null;
                        }
                    } else {
                        str = null;
                    }
                } else {
                    str = null;
                }
                // Null or blank codes are dropped before any beep or callback.
                if (str == null || str.length() == 0) return;

                // The flag is read per result, so a startLocation during a running inventory
                // silences the beep and tagCallback for the results that follow.
                if (!locating) {
                    playBeep();
                    tagCallback.invoke(str);
                }

                // This runs for every non-empty code, whatever the locating flag says.
                Function2 cb = inventoryCallback;
                if (cb != null) {
                    cb.invoke(str, parseRssi(result));
                }
            }
        });

        // If the reader refuses to start, scanning stays false, so a later call can try again.
        scanning = localReader.startInventoryTag();
    }

    private static void notifyUnavailable(Function2 cb) {
        cb.invoke(Boolean.FALSE, "Reader unavailable");
    }

    /**
     * Success carries a null message, while failure carries a fixed hint.
     */
    private static void notifyWriteResult(Function2 cb, boolean ok) {
        cb.invoke(ok, ok ? null : "Tag write failed — present one tag and retry.");
    }

    /**
     * The message is null when the throwable has none.
     */
    private static void notifyWriteError(Function2 cb, Throwable t) {
        cb.invoke(Boolean.FALSE, t.getMessage());
    }

    /**
     * A failure here is logged and leaves soundPool null, so beeps are skipped.
     */
    private final void initSoundPool() {
        try {
            final AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // Up to four beeps can overlap.
            SoundPool pool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(attrs)
                    .build();

            pool.setOnLoadCompleteListener((loadedPool, sampleId, status) ->
                    soundReady = (status == 0));

            // getIdentifier returns 0 for a missing raw resource, so "scanbeep" is tried only when
            // "barcodebeep" is absent; with neither, nothing loads and soundReady stays false.
            int resId = context.getResources().getIdentifier("barcodebeep", "raw", context.getPackageName());
            if (resId == 0) {
                resId = context.getResources().getIdentifier("scanbeep", "raw", context.getPackageName());
            }

            if (resId != 0) {
                beepId = pool.load(context, resId, 1);
            }

            soundPool = pool;
        } catch (Throwable t) {
            Log.w("ChainwayUhf", "sound init failed", t);
        }
    }

    /**
     * Removes every character except digits, dot and minus, then parses the rest and truncates
     * toward zero, so "-65.7dBm" becomes "-65.7" and then -65. A null result, a null or
     * unparseable string such as "-6-5", or any exception gives -100.
     */
    private final int parseRssi(TagResult result) {
        if (result != null) {
            try {
                String s = result.getRssi();
                if (s != null) {
                    Regex re = new Regex("[^0-9.\\-]");
                    String cleaned = re.replace(s, "");
                    if (cleaned != null) {
                        Float f = StringsKt.toFloatOrNull(cleaned);
                        if (f != null) {
                            return (int) f.floatValue();
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return -100;
    }

    /**
     * A missing reader here and a failed read in notifyReadError both pass null, the same value as
     * no tag found, so a caller cannot tell them apart.
     */
    private static void notifyNoTagRead(Function1 cb) {
        cb.invoke(null);
    }

    private static void notifyTag(Function1 cb, String v) {
        cb.invoke(v);
    }

    private static void notifyReadError(Function1 cb) {
        cb.invoke(null);
    }

    /**
     * Clamps the request into 1..30, so 45 becomes 30 and 0 becomes 1. It returns false with no
     * reader or on any exception, and otherwise the reader's own answer.
     */
    public final boolean setPower(int outPowerDbm) {
        try {
            UhfUartReader localReader = reader;
            if (localReader == null) return false;
            return localReader.setPower(RangesKt.coerceIn(outPowerDbm, 1, 30));
        } catch (Throwable ignored) {
            return false;
        }
    }

    public final void startInventory() {
        beginInventory(false);
    }

    /**
     * Only locating is checked, so location can start while an inventory is running.
     */
    public final void startLocation(String epc) {
        UhfUartReader localReader = reader;
        if (localReader == null) return;
        if (locating) return;

        // Power is raised to the top of setPower's range, and a failure of the dynamic setting is
        // ignored.
        setPower(30);

        try {
            localReader.setPowerOnDynamic(5);
        } catch (Throwable ignored) {
        }

        // Set before the reader call so a running inventory stops beeping at once; it is rolled
        // back below if the start fails or throws, which includes a null epc.
        locating = true;

        boolean ok = false;
        try {
            // The target code is normalized the same way as inventory results.
            String s = epc.toUpperCase(Locale.ROOT);
            CharSequence trimmed = StringsKt.trim(s);
            String cleanEpc = trimmed.toString();

            ok = localReader.startLocation(context, cleanEpc, 1, 32, new ProgressCallback() {
                @Override
                public void onProgress(int rssi, boolean is_success) {
                    Function2 cb = locationCallback;
                    if (cb != null) {
                        cb.invoke(rssi, is_success);
                    }
                }
            });
        } catch (Throwable t) {
            Log.e("ChainwayUhf", "startLocation failed", t);
            ok = false;
        }

        if (!ok) {
            locating = false;
        }
    }

    /**
     * Each flag is cleared before its stop call, so a throwing reader still leaves the object free
     * for a new session; location is stopped before inventory.
     */
    public final void stop() {
        if (locating) {
            locating = false;
            try {
                UhfUartReader localReader = reader;
                if (localReader != null) {
                    localReader.stopLocation();
                }
            } catch (Throwable ignored) {
            }
        }

        if (scanning) {
            scanning = false;
            try {
                UhfUartReader localReader = reader;
                if (localReader != null) {
                    localReader.stopInventory();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Writes on the caller's thread and posts cb(ok, message) to the main thread. A null newEpc
     * throws inside the try and is reported through notifyWriteError.
     */
    public final void writeTag(String newEpc, Function2 cb) {
        UhfUartReader localReader = reader;
        if (localReader == null) {
            mainHandler.post(() -> notifyUnavailable(cb));
            return;
        }

        try {
            String s = newEpc.toUpperCase(Locale.ROOT);
            String cleanEpc = StringsKt.trim(s).toString();
            String password = "00000000";

            boolean ok = localReader.writeData(
                    password,
                    1,
                    2,
                    cleanEpc.length() / 4,
                    cleanEpc
            );

            // The beep plays on the calling thread before the result is posted.
            if (ok) playBeep();
            mainHandler.post(() -> notifyWriteResult(cb, ok));

        } catch (Throwable t) {
            mainHandler.post(() -> notifyWriteError(cb, t));
        }
    }

    /**
     * Needs sound enabled, a loaded sample and a built pool; errors from play are swallowed.
     */
    public final void playBeep() {
        if (!soundEnabled || !soundReady) return;
        try {
            SoundPool pool = soundPool;
            if (pool != null) {
                pool.play(beepId, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Ignores soundEnabled and plays slightly quieter than playBeep; the rate is clamped to
     * 0.6..2.0, so a pitch of 3.0 plays at 2.0.
     */
    public final void playBeepAt(float pitch) {
        if (!soundReady) return;
        try {
            SoundPool pool = soundPool;
            if (pool != null) {
                float rate = RangesKt.coerceIn(pitch, 0.6f, 2.0f);
                pool.play(beepId, 0.9f, 0.9f, 1, 0, rate);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * stop runs first so any session ends before the reader is freed; each step swallows its own
     * exceptions, so the pool is released even if freeing fails.
     */
    public final void release() {
        stop();
        try {
            UhfUartReader localReader = reader;
            if (localReader != null) {
                localReader.free();
            }
        } catch (Throwable ignored) {
        }

        try {
            SoundPool pool = soundPool;
            if (pool != null) {
                pool.release();
            }
        } catch (Throwable ignored) {
        }
    }

    public final Function2 getInventoryCallback() {
        return inventoryCallback;
    }

    public final Function2 getLocationCallback() {
        return locationCallback;
    }

    /**
     * Returns true only when the singleton's init succeeds; any throwable is logged and gives
     * false.
     */
    public final boolean initReader() {
        boolean ok;
        try {
            UhfUartReader instance = UhfUartReader.getInstance();
            ok = instance.init(context);
            // The reader is kept, and sound is set up, only after init(context) returns true.
            // Otherwise reader stays null.
            if (ok) {
                // A fixed starting power is set directly on the instance, bypassing setPower's
                // clamp.
                instance.setPower(8);
                reader = instance;
                initSoundPool();
            }
        } catch (Throwable t) {
            Log.w("ChainwayUhf", "UHF SDK unavailable on this device \u2014 using mock.", t);
            ok = false;
        }
        return ok;
    }

    /**
     * Runs one blocking single-tag inventory on the caller's thread and posts the normalized code,
     * or null, to cb on the main thread.
     */
    public final void readTag(long timeoutMs, Function1 cb) {
        UhfUartReader localReader = reader;
        if (localReader == null) {
            mainHandler.post(() -> notifyNoTagRead(cb));
            return;
        }

        try {
            TagResult result = localReader.inventorySingleTag();
            String epc = null;

            if (result != null) {
                String s = result.getEpc();
                if (s != null) {
                    String s1 = s.toUpperCase(Locale.ROOT);
                    if (s1 != null) {
                        CharSequence trimmed = StringsKt.trim(s1);
                        String cleaned = trimmed.toString();
                        // A blank code counts as no tag.
                        if (cleaned != null && cleaned.length() > 0) {
                            epc = cleaned;
                        }
                    }
                }
            }

            // The beep plays only when a code was found.
            if (epc != null) playBeep();

            String finalEpc = epc;
            mainHandler.post(() -> notifyTag(cb, finalEpc));

        } catch (Throwable e) {
            Log.e("ChainwayUhf", "readSingle failed", e);
            mainHandler.post(() -> notifyReadError(cb));
        }
    }

    public final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public final void setInventoryCallback(Function2 callback) {
        inventoryCallback = callback;
    }

    public final void setLocationCallback(Function2 callback) {
        locationCallback = callback;
    }
}
