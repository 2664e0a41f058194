package app.scanner;

import a6.l_2;
import a6.p_2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import g6.d_2;

import j6.h_2;

import java.util.Locale;

import k4.b_2;

import l4.c_2;

import m4.f_2;
import m4.g_2;

/**
 * Every operation returns early or reports failure while reader is null, and it stays null until
 * initReader succeeds.
 */
public final class UhfReader {

    public static final Companion companion = new Companion();

    private final Context context;
    private final l_2 tagCallback;
    private p_2 inventoryCallback;
    private p_2 locationCallback;
    private final Handler mainHandler;
    private b_2 reader;
    private boolean scanning;

    private boolean inventorying;
    private SoundPool soundPool;
    private int beepId;
    private boolean soundReady;
    private boolean soundEnabled;

    public UhfReader(Context context, l_2 onTag) {
        this.context = context;
        this.tagCallback = onTag;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.soundEnabled = true;
    }

    /**
     * A second call while scanning is ignored. The inventorying flag decides, for each result,
     * whether tagCallback fires and the beep plays.
     */
    private final void beginInventory(boolean isInventory) {
        b_2 localReader = reader;
        if (localReader == null) return;
        if (scanning) return;
        scanning = true;
        inventorying = isInventory;

        localReader.f(new f_2() {
            @Override
            public void a(c_2 result) {
                String str;
                if (result != null) {
                    String s = result.b();
                    if (s != null) {
                        String s1 = s.toUpperCase(Locale.ROOT);
                        if (s1 != null) {
                            CharSequence trimmed = h_2.e0(s1);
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
                // Null or empty codes are dropped before any callback runs.
                boolean isNullOrEmpty = str == null || str.length() == 0;
                if (isNullOrEmpty) return;

                // The flag is read when each result arrives, so a later startLocation that sets it
                // suppresses tagCallback for results still coming in.
                if (!inventorying) {
                    playBeep();
                    tagCallback.j(str);
                }

                // This runs for every non-empty code, whatever the inventorying flag says.
                p_2 cb = inventoryCallback;
                if (cb != null) {
                    cb.g(str, parseRssi(result));
                }
            }
        });

        localReader.j();
    }

    private static void notifyUnavailable(p_2 cb) {
        cb.g(Boolean.FALSE, "Reader unavailable");
    }

    private static void notifyWriteResult(p_2 cb, boolean ok) {
        cb.g(ok, ok ? null : "Tag write failed — present one tag and retry.");
    }

    private static void notifyWriteError(p_2 cb, Throwable t) {
        cb.g(Boolean.FALSE, t.getMessage());
    }

    private final void initSoundPool() {
        try {
            final AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            SoundPool pool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(attrs)
                    .build();

            // Status 0 means the sample loaded. Until this fires, soundReady stays false and
            // playBeep does nothing.
            pool.setOnLoadCompleteListener((loadedPool, sampleId, status) ->
                    soundReady = (status == 0));

            // Falls back to a second resource name. If neither exists, no sample is loaded and
            // beeps never play.
            int resId = context.getResources().getIdentifier("barcodebeep", "raw", context.getPackageName());
            if (resId == 0) {
                resId = context.getResources().getIdentifier("scanbeep", "raw", context.getPackageName());
            }

            if (resId != 0) {
                beepId = pool.load(context, resId, 1);
            }

            soundPool = pool;
        } catch (Throwable t) {
            // On failure soundPool stays null, so later beep calls do nothing.
            Log.w("ChainwayUhf", "sound init failed", t);
        }
    }

    private final int parseRssi(c_2 result) {
        if (result != null) {
            try {
                String s = result.c();
                if (s != null) {
                    // The pattern matches every character except digits, '.' and '-'.
                    j6.f_2 re = new j6.f_2("[^0-9.\\-]");
                    String cleaned = re.b(s, "");
                    if (cleaned != null) {
                        Float f = h_2.f(cleaned);
                        if (f != null) {
                            // The cast truncates toward zero, so -63.7 becomes -63.
                            return (int) f.floatValue();
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // Also returned when the value is missing, unparsable or throws.
        return -100;
    }

    private static void notifyNoTagRead(l_2 cb) {
        cb.j(null);
    }

    private static void notifyTag(l_2 cb, String v) {
        cb.j(v);
    }

    private static void notifyReadError(l_2 cb) {
        cb.j(null);
    }

    public final boolean setPower(int outPowerDbm) {
        try {
            b_2 localReader = reader;
            if (localReader == null) return false;
            // Returns false rather than throwing when there is no reader or the call fails.
            return localReader.d(d_2.e(outPowerDbm, 1, 30));
        } catch (Throwable ignored) {
            return false;
        }
    }

    public final void startInventory() {
        beginInventory(false);
    }

    public final void startLocation(String epc) {
        b_2 localReader = reader;
        if (localReader == null) return;
        // Refuses to start while a location run is already marked active.
        if (inventorying) return;

        setPower(30);

        try {
            localReader.i(5);
        } catch (Throwable ignored) {
        }

        // Set before the call and cleared again on failure, so a failed start does not block the
        // next attempt.
        inventorying = true;

        boolean ok = false;
        try {
            String s = epc.toUpperCase(Locale.ROOT);
            CharSequence trimmed = h_2.e0(s);
            String cleanEpc = trimmed.toString();

            ok = localReader.l(context, cleanEpc, 1, 32, new g_2() {
                @Override
                public void a(int rssi, boolean is_success) {
                    p_2 cb = locationCallback;
                    if (cb != null) {
                        cb.g(rssi, is_success);
                    }
                }
            });
        } catch (Throwable t) {
            Log.e("ChainwayUhf", "startLocation failed", t);
            ok = false;
        }

        if (!ok) {
            inventorying = false;
        }
    }

    /**
     * Ends a location run and an inventory run independently. Each flag is cleared before its
     * reader call, so a throwing call still leaves the flag false.
     */
    public final void stop() {
        if (inventorying) {
            inventorying = false;
            try {
                b_2 localReader = reader;
                if (localReader != null) {
                    localReader.c();
                }
            } catch (Throwable ignored) {
            }
        }

        if (scanning) {
            scanning = false;
            try {
                b_2 localReader = reader;
                if (localReader != null) {
                    localReader.a();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public final void writeTag(String newEpc, p_2 cb) {
        b_2 localReader = reader;
        if (localReader == null) {
            // Callbacks are posted to the main looper, so cb always runs on the main thread.
            mainHandler.post(() -> notifyUnavailable(cb));
            return;
        }

        try {
            String s = newEpc.toUpperCase(Locale.ROOT);
            String cleanEpc = h_2.e0(s).toString();
            String password = "00000000";

            // The length argument uses integer division: 24 characters give 6, and 26 characters
            // also give 6.
            boolean ok = localReader.g(
                    password,
                    1,
                    2,
                    cleanEpc.length() / 4,
                    cleanEpc
            );

            if (ok) playBeep();
            // Success passes a null message. Failure passes a fixed hint or the exception message.
            mainHandler.post(() -> notifyWriteResult(cb, ok));

        } catch (Throwable t) {
            mainHandler.post(() -> notifyWriteError(cb, t));
        }
    }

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
     * Gated only by soundReady. soundEnabled is not checked here.
     */
    public final void playBeepAt(float pitch) {
        if (!soundReady) return;
        try {
            SoundPool pool = soundPool;
            if (pool != null) {
                float rate = d_2.d(pitch, 0.6f, 2.0f);
                pool.play(beepId, 0.9f, 0.9f, 1, 0, rate);
            }
        } catch (Throwable ignored) {
        }
    }

    public final void release() {
        // Stops any running scan before the reader's own release call.
        stop();
        try {
            b_2 localReader = reader;
            if (localReader != null) {
                localReader.b();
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

    public final p_2 getInventoryCallback() {
        return inventoryCallback;
    }

    public final p_2 getLocationCallback() {
        return locationCallback;
    }

    public final boolean initReader() {
        boolean ok;
        try {
            b_2 instance = b_2.w();
            ok = instance.e(context);
            // The reader is kept, and sound is set up, only after e(context) returns true.
            // Otherwise reader stays null.
            if (ok) {
                instance.d(8);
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
     * cb receives null when there is no reader, no code, an empty code or an error. Delivery
     * always goes through the main thread.
     */
    public final void readTag(long timeoutMs, l_2 cb) {
        b_2 localReader = reader;
        if (localReader == null) {
            mainHandler.post(() -> notifyNoTagRead(cb));
            return;
        }

        try {
            c_2 result = localReader.h();
            String epc = null;

            if (result != null) {
                String s = result.b();
                if (s != null) {
                    String s1 = s.toUpperCase(Locale.ROOT);
                    if (s1 != null) {
                        CharSequence trimmed = h_2.e0(s1);
                        String cleaned = trimmed.toString();
                        if (cleaned != null && cleaned.length() > 0) {
                            epc = cleaned;
                        }
                    }
                }
            }

            // Beeps only for a non-empty code.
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

    public final void setInventoryCallback(p_2 callback) {
        inventoryCallback = callback;
    }

    public final void setLocationCallback(p_2 callback) {
        locationCallback = callback;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
