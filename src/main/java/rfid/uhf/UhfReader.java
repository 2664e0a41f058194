/*
 * Drives a UHF reader through a device API singleton. init powers the module, opens the serial
 * port and records the tag format; after that, inventory, single-tag reads, filters, writes and
 * power settings go to the device API, where most calls return 0 on success. Inventory and
 * location share one background InventoryThread that polls received data. In inventory mode each
 * parsed tag goes to the TagCallback. In location mode a signal value is posted to RssiHandler on
 * the main looper, which maps it to a level clamped to 1..100 for the ProgressCallback and lets
 * that level decay when readings stop. powerOn, inventoryRunning and connectState track the
 * session, and free closes the port before releasing power.
 */
package rfid.uhf;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.rscja.team.mtk.deviceapi.DeviceAPI;

import java.util.Arrays;

import app.uhf.UhfUartReader;
import core.BaseReader;
import device.DeviceConfig;
import entity.TagFilter;
import entity.TagInfo;
import entity.TagResult;
import interfaces.ConnectState;
import interfaces.PowerSettable;
import interfaces.ProgressCallback;
import interfaces.ReaderDevice;
import interfaces.ReaderSettings;
import interfaces.TagCallback;
import state.ReaderStateStore;
import logging.AppLog;
import utility.HexUtils;
import utility.NumberUtils;

public class UhfReader extends BaseReader implements
        interfaces.UhfReader, PowerSettable, ReaderSettings, ReaderDevice {

    private static final String TAG = HexUtils.TAG_PREFIX + "UHF";
    private static UhfReader instance = null;

    private final int initialPower = 1;
    private final int maxPower = 0;

    // ===========================================================
    // Fields
    // ===========================================================
    private volatile boolean locationMode = false;
    /**
     * Null until the first startLocation and then kept; free only cancels its pending decay
     * messages, so the same handler serves later sessions.
     */
    private RssiHandler uiHandler = null;
    private ProgressCallback tagLabelCallback = null;

    /**
     * Level last reported to the progress callback. RssiHandler sets it from readings and lowers
     * it by 20 per decay step, so it can end at or below 0.
     */
    private int currentPower = 0;
    /**
     * Time of the last tag with an EPC seen by the inventory thread. Once inventory has stopped,
     * more than 2000 ms past this time makes the thread idle in 100 ms waits.
     */
    private long lastTagTime = SystemClock.elapsedRealtime();
    private InventoryThread inventoryThread = null;
    private TagCallback inventoryCallback = null;
    /**
     * Tag format from readTagInfo, passed to every parseResponse call; it keeps its earlier value,
     * initially 0, when readTagInfo returns null.
     */
    private int tagFormat = 0;

    public int epcWords = 6;
    private boolean filterEnabled = false;

    int readerMode = 1;
    protected boolean powerOn = false;
    /**
     * Supplies the model name for UHFInit and UHFFree and the port path for UHFOpenAndConnect.
     */
    protected DeviceConfig connectionConfig = DeviceConfig.create();

    private boolean debugEnabled = HexUtils.DEBUG;

    // ===========================================================
    // Constructors
    // ===========================================================
    protected UhfReader() {

    }

    public static synchronized UhfReader getInstance() {
        if (instance == null) {
            synchronized (UhfReader.class) {
                if (instance == null) {
                    instance = new UhfReader();
                }
            }
        }
        return instance;
    }

    /**
     * Maps a negative reading to a display level: adds 80, doubles, rounds with NumberUtils.round,
     * clamps to 1..100 and truncates to int. Example: -45.5 gives (-45.5 + 80) × 2 = 69, -30 gives
     * 100, and -85 gives -10, which is raised to 1.
     */
    private int toPowerLevel(float relativePower) {
        float power = NumberUtils.round(2, (relativePower + 100 - 20) * 2.0f);
        if (power > 100) {
            power = 100;
        } else if (power < 1) {
            power = 1;
        }
        return (int) power;
    }

    /**
     * Power-off goes through UhfPowerController when usePowerService is set; otherwise the port is
     * freed. Flags and state are reset either way, and the result is always true.
     */
    private boolean releaseHardware() {

        if (usePowerService) {
            UhfPowerController.getInstance().powerOff(context, 3);
        } else {
            int result = getDeviceApi().UHFFree(connectionConfig.getModelName());
            Log.i(TAG, "free()  UHFFree result:" + result);
        }

        setPowerOnFlag(false);
        setConnectState(ConnectState.DISCONNECTED);
        // Cleared on every release, so later init and release calls take the UHFInit and UHFFree
        // path.
        usePowerService = false;
        return true;

    }

    /**
     * With usePowerService set, success means the session powered on; otherwise UHFInit must
     * return 0. A failed UHFInit leaves the state CONNECTING until the caller releases the hardware.
     */
    private boolean initHardware() {
        setConnectState(ConnectState.CONNECTING);
        // Left at 0 on the power-service path, so a successful powerOn makes this method return
        // true.
        int initResult = 0;

        if (usePowerService) {
            boolean powerResult = UhfPowerController.getInstance().powerOn(context, 3);
            if (!powerResult) {
                Log.e(TAG, "uhf PowerOn fail!");
                setConnectState(ConnectState.DISCONNECTED);
                return false;
            }
        } else {
            initResult = getDeviceApi().UHFInit(connectionConfig.getModelName());
        }

        return initResult == 0;
    }

    private void setConnectState(ConnectState state) {
        connectState = state;
    }

    private ConnectState connectState = ConnectState.DISCONNECTED;

    /**
     * Chooses between the power-service path and the UHFInit/UHFFree path in initHardware and
     * releaseHardware.
     */
    private boolean usePowerService = false;
    /**
     * Set only when the device inventory starts successfully, and cleared by stopInventory,
     * stopLocation and free. The inventory thread reads it to decide whether it may idle.
     */
    private boolean inventoryRunning = false;

    private void setInventoryRunning(boolean flag) {
        this.inventoryRunning = flag;
    }

    /**
     * Rejects a second start while running, clears the tag cache, then starts the device inventory
     * with the three arguments narrowed to char. On a non-zero result the cache has still been
     * cleared, and false is returned.
     */
    private synchronized boolean startInventory(int p1, int p2, int p3) {
        if (isInventoryRunning()) {
            Log.e(TAG, "startInventoryTag() already start!");
            return false;
        }
        tagCache.clear();

        int result = getDeviceApi().UHFInventory_EX_cnt((char) p1, (char) p2, (char) p3);
        Log.d(TAG, "startInventory() p1:" + p1 + " p2:" + p2 + " p3:" + p3 +"  result="+ result);

        if (result == 0) {
            setInventoryRunning(true);

            Log.d(TAG, "startInventoryTag()  inventoryCallback=" + inventoryCallback );

            if (inventoryCallback != null || locationMode) {
                // An existing thread is reused. stopInventory leaves it running, so after a stop
                // and a restart the same thread keeps polling.
                if (inventoryThread == null) {
                    inventoryThread = new InventoryThread();
                    inventoryThread.start();
                }
            }
            return true;
        } else {
            Log.e(TAG, "startInventory() err :" + result);
        }

        return false;
    }

    /**
     * Signals the thread and drops the reference without waiting; the loop sees stopRequested on
     * its next pass.
     */
    private void stopInventoryThread() {
        if (inventoryThread != null) {
            inventoryThread.requestStop();
            inventoryThread = null;
        }
    }

    /**
     * Every hardware call in this class goes through this method, which subclasses may override.
     */
    protected DeviceAPI getDeviceApi() {
        return DeviceAPI.getInstance();
    }

    /**
     * A usable reply starts with status 0 and has at least five chars. Index 2 is the mode, and
     * indices 3 and 4 are the offset and length, stored in the field group the mode selects. An
     * unmatched mode yields a TagInfo with only the mode set; a null, short or non-zero-status
     * reply yields null.
     */
    public TagInfo readTagInfo() {

        char[] data = getDeviceApi().UHFGetEPCTIDUSERMode();
        if (data != null && data.length > 4 && data[0] == 0) {
            TagInfo.TagInfoBuilder builder = new TagInfo.TagInfoBuilder();
            builder.setMode(data[2]);

            if (data[2] == 2) {
                builder.setTidOffset(data[3]);
                builder.setTidLength(data[4]);
            } else if (data[2] == 0x0A) {
                builder.setUserOffset(data[3]);
                builder.setUserLength(data[4]);
            } else if (data[2] == TagInfo.MODE_EPC_USER) {
                builder.setUserOffset(data[3]);
                builder.setUserLength(data[4]);
            } else if (data[2] == TagInfo.MODE_EPC_AREA) {
                builder.setEpcAreaOffset(data[3]);
                builder.setEpcAreaLength(data[4]);
            } else if (data[2] == TagInfo.MODE_EPC) {
                builder.setEpcOffset(data[3]);
                builder.setEpcLength(data[4]);
            } else if (data[2] == TagInfo.MODE_TID) {
                builder.setTidOffset(data[3]);
                builder.setTidLength(data[4]);
            }

            return builder.build();

        }
        return null;
    }

    /**
     * Returns at once when already powered. Context and resources are set up before the hardware
     * is powered, and the port is opened only after power succeeds. A failure at either step ends
     * in releaseHardware, which leaves powerOn false and the state DISCONNECTED.
     */
    protected synchronized boolean initReader() {

        if (isPowerOn()) {
            Log.i(TAG, "uhf already initialized");
            return true;
        }

        initContext(context);
        initResources(context);

        if (initHardware()) {

            int result = getDeviceApi().UHFOpenAndConnect(connectionConfig.getPortPath());

            Log.i(TAG, "init() Uart = " + connectionConfig.getPortPath());

            // Any result of 0 or more counts as connected.
            if (result > -1) {
                setPowerOnFlag(true);
                setConnectState(ConnectState.CONNECTED);
                return true;
            } else {
                // The port is closed before releaseHardware below powers the module down.
                getDeviceApi().UHFCloseAndDisconnect();
                Log.e(TAG, "init() err UHFOpenAndConnect result:" + result);
            }
        } else {
            Log.e(TAG, "init() err UHFInit result:" + -1);
        }

        releaseHardware();
        return false;
    }

    /**
     * The reply holds status 0, then a big-endian payload length in chars 1 and 2, then the
     * payload, which is converted to bytes and parsed with the given filter. Example: length chars
     * 0x00 and 0x0C copy chars 3 through 14. If the reply is shorter, copyOfRange pads the copy
     * with zero chars.
     */
    public synchronized TagResult readSingleTag(TagFilter filter) {

        char mb = 0;
        char mode = 0;

        char[] data =getDeviceApi().UHFInventorySingleEPCTIDUSER(mb, mode);

        if (data != null && data.length > 2 && data[0] == 0) {
            int len = data[1] << 8 | data[2];
            Log.i(TAG, "data =" + HexUtils.charsToHex(data, data.length));
            char[] newData = Arrays.copyOfRange(data, 3, 3 + len);
            byte[] tagInfo = HexUtils.charsToBytes(newData, newData.length);
            return UhfUartReader.parseResponse(tagInfo, tagInfo.length, filter, tagFormat, filterEnabled, epcWords);
        }

        return null;
    }

    public boolean isInventoryRunning() {
        return inventoryRunning;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    /**
     * Shared by receiveTag and the inventory thread's readPayload; both zero it before each read.
     */
    private byte[] receiveBuffer = new byte[512];

    public synchronized TagResult receiveTag() {

        // Cleared first so no bytes from an earlier, longer reply remain in the buffer.
        for (int i = 0; i < receiveBuffer.length; i++) {
            receiveBuffer[i] = 0;
        }

        int len = getDeviceApi().UHFGetReceived_EX2(receiveBuffer);

        if (len <= 0) {
            return null;
        }
        return UhfUartReader.parseResponse(receiveBuffer, len, null, tagFormat, filterEnabled, epcWords);
    }

    /**
     * length is in bits and data is hex. data needs at least length/8 bytes, rounded up, counting
     * two hex digits per byte after spaces are removed. Example: length 20 needs 3 bytes, so
     * "ABCD" fails and "ABCDEF" passes. Length 0 skips the check and sends "00"; a negative start
     * or length returns false.
     */
    public boolean setFilter(int bank, int start, int length, String data) {

        if (length < 0 || start < 0) {
            return false;
        }

        if (length != 0) {

            if (HexUtils.isEmpty(data)) {
                return false;
            }

            int len2 = length / 8 + (length % 8 == 0 ? 0 : 1);
            if ((data.replace(" ", "").length() / 2) < len2) {
                return false;
            }

        } else {
            data = "00";
        }

        char[] bData = HexUtils.hexToChars(data);

        int result = getDeviceApi().UHFSetFilter_Ex((char) 0, (char) bank, start, length, bData);

        if (result == 0) {
            return true;
        }

        Log.e(TAG, "setFilter() err :" + result);
        return false;
    }

    protected void setPowerOnFlag(boolean flag) {
        this.powerOn = flag;
    }

    /**
     * accessPassword and hexData must be non-empty hex. length follows the same bit rule as
     * setFilter; zero or negative length is sent as 0 with data "00".
     */
    public boolean writeTagData(String accessPassword, int bank, int start, int length, String data, int dataBank, int dataStart, int dataLength, String hexData) {

        if (HexUtils.isEmpty(accessPassword) || !HexUtils.isHex(accessPassword)
                || HexUtils.isEmpty(hexData) || !HexUtils.isHex(hexData)) {
            return false;
        }

        if (length > 0) {

            if (HexUtils.isEmpty(data)) {
                return false;
            }

            int len2 = length / 8 + (length % 8 == 0 ? 0 : 1);
            if ((data.replace(" ", "").length() / 2) < len2) {
                return false;
            }

        } else {
            data = "00";
            length = 0;
        }

        char[] hexDataChars = HexUtils.hexToChars(hexData);
        char[] dataChars = HexUtils.hexToChars(data);
        char[] passwordChars = HexUtils.hexToChars(accessPassword);

        // dataStart stays int, while dataLength is narrowed to char along with both bank numbers.
        int result = getDeviceApi().UHFWriteData_Ex2(passwordChars, (char) bank, start, length, dataChars, (char) dataBank, dataStart, (char) dataLength, hexDataChars);

        // Any non-zero device result gives false, without logging.
        if (result == 0) {
            return true;
        }

        return false;
    }

    @Override
    public synchronized boolean stopInventory() {
        if (!isPowerOn()) {
            Log.e(TAG, "stopInventory() isPowerOn false");
            return true;
        }

        int result = getDeviceApi().UHFStopGet();
        setInventoryRunning(false);
        if (result == 0) {
            return true;
        }

        Log.e(TAG, "stopInventory() err :" + result);
        return true;
    }

    @Override
    public synchronized boolean free() {

        if (!isPowerOn()) {
            Log.e(TAG, "free() isPowerOn false");
            return true;
        }

        super.free();

        getDeviceApi().UHFCloseAndDisconnect();
        setInventoryRunning(false);

        stopInventoryThread();

        locationMode = false;

        if (uiHandler != null) {
            uiHandler.removeMessages(1);
        }

        releaseHardware();

        ReaderStateStore.getInstance().clear();
        tagCache.clear();

        return true;
    }

    @Override
    public synchronized boolean stopLocation() {

        if (isInventoryRunning()) {
            setInventoryRunning(false);
            stopInventory();
        } else {
            Log.e(TAG, "startLocation() net start!");
        }

        locationMode = false;
        // Setting the time 100000 ms ahead keeps elapsed minus lastTagTime below 2000 for about
        // the next 102 s. During that time the idle branch is not taken, and the thread polls
        // every 10 ms.
        lastTagTime = SystemClock.elapsedRealtime() + 100000;

        if (inventoryCallback == null) {

            stopInventoryThread();

        }

        SystemClock.sleep(100);

        setFilter(1, 32, 0, "00");

        return true;
    }

    @Override
    public synchronized boolean setPower(int power) {
        // Values outside 0..65535 wrap when narrowed to char.
        int result = getDeviceApi().UHFSetPower((char) power);

        if (result == 0)
            return true;

        Log.e(TAG, "setPower() err :" + result);
        return false;
    }

    @Override
    public synchronized boolean init(Context ctx) {
        context = ctx;
        if (!initReader()) {
            return false;
        }

        TagInfo tagInfo = readTagInfo();

        if (tagInfo != null) {
            tagFormat = tagInfo.getMode();
        }

        return true;
    }

    @Override
    public void setInventoryCallback(TagCallback callback) {
        inventoryCallback = callback;
    }

    @Override
    public boolean writeData(String accessPassword, int dataBank, int dataStart, int dataLength, String hexData) {
        if (HexUtils.isEmpty(accessPassword) || HexUtils.isEmpty(hexData)) {
            return false;
        }
        // Passes a zero-length filter, the same arguments stopLocation gives setFilter, so
        // writeTagData skips its filter check.
        return writeTagData(accessPassword, 1, 32, 0, "00", dataBank, dataStart, dataLength, hexData);
    }

    @Override
    public synchronized TagResult inventorySingleTag() {
        return readSingleTag(null);
    }

    @Override
    public boolean setPowerOnDynamic(int power) {
        int result = getDeviceApi().UHFSetPowerOnDynamic((char) power);
        return result == 0;
    }

    @Override
    public synchronized boolean startInventoryTag() {
        return startInventory(0, 0, 6);
    }

    @Override
    public ConnectState getConnectStatus() {
        return connectState;
    }

    /**
     * One loop serves both modes: in location mode it posts each valid reading to uiHandler, and
     * otherwise it hands each tag with an EPC to inventoryCallback. Empty passes sleep 10 ms. Once
     * inventory has stopped and no tag has come for over 2000 ms, the thread instead waits up to
     * 100 ms on lock, which requestStop cuts short.
     */
    class InventoryThread extends Thread {

        /**
         * Volatile so the loop sees a stop requested from another thread.
         */
        volatile boolean stopRequested = false;

        Object lock = new Object();

        // Reads the two-byte value that follows the variable-length block of a location response
        private String readPayload() {

            for (int i = 0; i < receiveBuffer.length; i++) {
                receiveBuffer[i] = 0;
            }

            int len = getDeviceApi().UHFGetReceived_EX2(receiveBuffer);

            if (len <= 0) {
                return null;
            }

            // Caps the length at the buffer size before the offsets below are checked.
            len = Math.min(len, receiveBuffer.length);

            int power = 0;
            // Layout: byte 0 is the length N of a first block, and bytes N+1 and N+2 hold a
            // big-endian length V. The two-byte value follows at N+3+V, or at N+3 when V is 0. The
            // length bytes are unsigned, as in parseResponse.
            int dataLen = receiveBuffer[0] & 0xff;
            int startLen = dataLen + 1;
            // Requires the two length bytes plus two value bytes after the first block. Example: N
            // = 4 gives startLen 5, so len must be at least 9.
            if (startLen + 4 > len) {
                return null;
            }

            int valueLen = (receiveBuffer[startLen] & 0xff) << 8 | (receiveBuffer[startLen + 1] & 0xff);
            dataLen = startLen + 2 + valueLen;

            byte[] powerData = null;
            // Example: N = 4 and V = 3 give dataLen 10, so bytes 10 and 11 are read and len must
            // be at least 12.
            if ((dataLen - (startLen + 2)) > 0) {
                if (dataLen + 2 > len) {
                    return null;
                }
                powerData = Arrays.copyOfRange(receiveBuffer, dataLen, dataLen + 2);
                power = (powerData[0] & 0xff) << 8 | (powerData[1] & 0xff);
            } else {
                powerData = Arrays.copyOfRange(receiveBuffer, startLen + 2, startLen + 4);
                power = (powerData[0] & 0xff) << 8 | (powerData[1] & 0xff);
            }

            // Example: a raw value of 65080 gives (65535 - 65080) / 10 = 45.5, returned as
            // "-45.5". Results of 0 or less, or 100 or more, are dropped.
            float relativePower = (65535 - power) / 10.0F;
            if (relativePower >= 100 || relativePower <= 0) {
                return null;
            }
            return "-" + NumberUtils.round(2, relativePower);
        }

        /**
         * The flag is set before notifyAll, so a thread woken from its wait sees it at the loop
         * check and exits.
         */
        private void requestStop() {
            stopRequested = true;

            synchronized (lock) {
                lock.notifyAll();
            }

        }

        @Override
        public void run() {

            AppLog.debug(TAG, "start InventoryThread!");

            while (!stopRequested) {

                if (locationMode) {
                    String str = readPayload();

                    if (str != null) {

                        // The negative value is sent to RssiHandler as message 0; continue then
                        // skips the 10 ms sleep, so the next reading is polled at once.
                        float power = NumberUtils.round(2, Float.parseFloat(str));
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, Float.valueOf(power)));
                        continue;
                    }

                } else {

                    TagResult tagResult = receiveTag();

                    if (tagResult != null && !TextUtils.isEmpty(tagResult.getEpc())) {

                        // Only tags with a non-empty EPC refresh the idle timer.
                        lastTagTime = SystemClock.elapsedRealtime();

                        if (inventoryCallback != null) {
                            inventoryCallback.onTagRead(tagResult);
                        }
                        continue;
                    } else {

                        // While inventory is still running, an empty poll never idles; it falls
                        // through to the 10 ms sleep.
                        if (!isInventoryRunning()) {
                            if ((SystemClock.elapsedRealtime() - lastTagTime) > 2000) {
                                try {
                                    synchronized (lock) {
                                        lock.wait(100);
                                    }
                                } catch (InterruptedException e) {
                                    // woken early, keep polling
                                }
                                continue;
                            }
                        }
                    }
                }

                SystemClock.sleep(10);

            }

            AppLog.debug(TAG, "end InventoryThread!");
        }
    }

    /**
     * Runs on the main looper of the context first passed to startLocation.
     */
    private class RssiHandler extends Handler {

        public RssiHandler(Context context) {
            super(context.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {

            // Message 0 carries a new reading; message 1 is one decay step.
            switch (msg.what) {
                case 0:
                    // Cancelling the pending decay lets each fresh reading restart the one-second
                    // countdown scheduled below.
                    uiHandler.removeMessages(1);
                    currentPower = toPowerLevel(((Float) msg.obj).floatValue());

                    if (tagLabelCallback != null) {
                        tagLabelCallback.onProgress(currentPower, true);
                    }

                    uiHandler.sendEmptyMessageDelayed(1, 1000L);
                    break;
                case 1:
                    // Let the displayed level decay while no new reading arrives
                    currentPower -= 20;
                    if (tagLabelCallback != null) {
                        tagLabelCallback.onProgress(currentPower, false);
                    }

                    // Example: from 69 it reports 49, 29, 9 and -11 at 20 ms intervals, then stops
                    // scheduling.
                    if (currentPower <= 0) {
                        return;
                    }

                    uiHandler.sendEmptyMessageDelayed(1, 20L);
                    break;
            }
        }
    }

    @Override
    public synchronized boolean startLocation(Context context, String tag, int dataBank, int offset, ProgressCallback callback) {
        if (isInventoryRunning()) {
            Log.e(TAG, "inventoryTag() already start!");
            return false;
        }

        if (!isPowerOn()) {
            return false;
        }

        if (context == null) {
            throw new IllegalArgumentException("context is null!");
        }

        if (TextUtils.isEmpty(tag)) {
            throw new IllegalArgumentException("label is null!");
        }

        tag = tag.length() % 2 == 1 ? tag + "0" : tag;

        if (!setFilter(dataBank, offset, tag.length() * 4, tag)) {
            Log.e(TAG, "setFilter() fail!");
            return false;
        }

        // Must be set before startInventoryTag, which starts the polling thread only when a
        // callback exists or locationMode is true.
        locationMode = true;

        this.tagLabelCallback = callback;

        // The handler is created once, before the thread can read, and kept across calls.
        if (uiHandler == null) {
            uiHandler = new RssiHandler(context);
        }

        if (!startInventoryTag()) {
            locationMode = false;
            return false;
        }

        return true;
    }

}
