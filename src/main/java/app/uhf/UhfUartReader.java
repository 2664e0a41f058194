/*
 * Drives a UHF tag reader over a serial port through the DeviceAPI singleton and turns its raw
 * response frames into TagResult objects. init powers the module, opens the port and reads the
 * module's EPC/TID/USER mode into tagFormat, which later tells parseResponse how to split each
 * frame; free closes the port, stops the worker and powers down. startInventoryTag starts a
 * continuous inventory and, when a tag callback or location mode is active, one InventoryThread
 * that polls the shared receiveBuffer and hands each parsed tag to the TagCallback. In location
 * mode, startLocation first sets a hardware filter on the wanted tag; the thread then extracts
 * only the RSSI and posts it to RssiHandler on the main looper, which turns it into a percentage
 * and decays it when reads stop. The inventory flag, continuousRead and lastActivityTime are
 * shared between caller threads and the worker thread.
 */
package app.uhf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.rscja.team.qcom.deviceapi.DeviceAPI;

import java.text.DecimalFormat;
import java.util.Arrays;

import device.DeviceConfig;

import core.BaseReader;

import entity.TagFilter;
import entity.TagInfo;
import entity.TagResult;

import interfaces.ConnectState;
import interfaces.PowerSettable;
import interfaces.ProgressCallback;
import interfaces.ReaderDevice;
import interfaces.ReaderSettings;
import interfaces.TagCallback;
import interfaces.UhfReader;

import logging.AppLog;

import utility.EpcDecoder;
import utility.HexUtils;
import utility.NumberUtils;

/**
 * UHF reader over the UART interface of the qcom {@link DeviceAPI}.
 *
 * <p>
 * Inventory results are polled by {@link InventoryThread} and forwarded to the
 * registered {@link TagCallback}. While locating a tag, the thread reads only the
 * RSSI and forwards it to {@link RssiHandler}, which converts it to a percentage.
 * </p>
 */
public class UhfUartReader extends BaseReader
        implements UhfReader, PowerSettable, ReaderSettings, ReaderDevice {

    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = HexUtils.TAG_PREFIX + "UHF";

    private static UhfUartReader instance = null;

    /**
     * Created on the first startLocation and kept afterwards, so it stays bound to the main looper
     * of the first context passed in.
     */
    private RssiHandler rssiHandler;
    /** Latest signal percentage, updated by {@link RssiHandler}. */
    private int rssi;
    /**
     * Receives the percentage values posted by RssiHandler during location; replaced on each
     * startLocation.
     */
    private ProgressCallback tagLabelCallback;
    /**
     * At most one worker exists; startInventory creates it only when this is null, and only
     * stopInventoryThread (called from free) clears it, so the thread keeps running after
     * stopInventory.
     */
    private InventoryThread inventoryThread;
    /**
     * Receive buffer shared by readResponse and InventoryThread.readRssiTag; both zero it before
     * each read, and parseResponse sees its full 512-byte length rather than the number of bytes
     * read.
     */
    private byte[] receiveBuffer = new byte[512];

    protected DeviceConfig deviceConfig;
    private TagCallback readListener;

    /**
     * Number of EPC words at the start of each data segment; 6 words gives a 12-byte EPC slice in
     * parseResponse.
     */
    protected int mode = 6;
    /**
     * Data-area mode passed to parseResponse as area; set by init from readEpcTidUser and
     * unchanged if that read fails.
     */
    protected int tagFormat;
    /**
     * Passed to parseResponse, where it moves TID to user data and EPC to TID; it starts false and
     * no method here changes it.
     */
    private boolean sortByRssi = false;

    /**
     * Set to CONNECTING by initialize, to CONNECTED once the port opens and to DISCONNECTED by
     * freeDevice.
     */
    private ConnectState connectionState = ConnectState.DISCONNECTED;
    protected boolean powerOn = false;
    /**
     * Chooses between UhfPowerController broadcasts and the DeviceAPI init/free calls in
     * initialize and freeDevice; freeDevice resets it to false.
     */
    private boolean usePowerService = false;
    /**
     * Set by startInventory, cleared by stopInventory, stopLocation and free; the worker reads it
     * to decide when it may idle.
     */
    private boolean inventoryRunning = false;

    /** Set while locating a tag; the inventory thread then reports RSSI only. */
    private volatile boolean continuousRead = false;
    private boolean debugLogging = HexUtils.DEBUG;

    /** {@code elapsedRealtime()} of the last tag read. */
    private long lastActivityTime = SystemClock.elapsedRealtime();

    private final int initialMode = 0;
    private final int initialPower = 1;

    int flag = 1;

    /**
     * Protected, so instances come from getInstance or from a subclass; the device configuration
     * is created once per instance here.
     */
    protected UhfUartReader() {
        Log.d(TAG, "RFIDWithUHFUART_qcom()");
        deviceConfig = DeviceConfig.create();
    }

    /** Singleton accessor. */
    public static synchronized UhfUartReader getInstance() {
        // Creates the shared instance lazily; the method is synchronized, so concurrent first
        // calls get the same object.
        if (instance == null) {
            synchronized (UhfUartReader.class) {
                if (instance == null) {
                    instance = new UhfUartReader();
                }
            }
        }
        return instance;
    }

    /**
     * Only called on the MC50 and MC51 models, with true when inventory starts and false when it
     * stops; a null context sends nothing.
     */
    private void sendUsettingsIntent(Context context, boolean lowerVolume) {
        if (context != null) {
            Intent intent = new Intent("android.intent.action.INSTALL_PKG");
            intent.setPackage("com.android.usettings");
            intent.putExtra("musicVom", lowerVolume);
            intent.putExtra("state", 28);
            context.startService(intent);
        }
    }

    /**
     * Parses a raw UHF response buffer. Slices the data segment according to
     * {@code area} and {@code mode}, then reads PC, EPC, RSSI and count.
     *
     * @param result     complete response frame (length prefix also included)
     * @param lens       number of valid bytes at the start of {@code result}, used for logging
     * @param filter     tag filter, may be {@code null}
     * @param area       data mode, one of the {@link TagInfo} mode constants
     * @param sortByRssi when set, the TID moves to user data and the EPC moves to the TID
     * @param mode       number of EPC words at the start of the data segment
     */
    public static TagResult parseResponse(byte[] result, int lens, TagFilter filter, int area, boolean sortByRssi, int mode) {

        // result : bytes[0] = len-1
        // pc :     bytes[1..2]
        // epc:     bytes[3..len-1]

        if (AppLog.isDebugEnabled()) {
            AppLog.debug(TAG, "data=" + HexUtils.toHex(result, lens));
        }

        // len is one past the end of the PC+EPC block: result[0] = 0x0E gives len 15, so the PC
        // sits at bytes 1..2 and the EPC at bytes 3..14.
        int len = (result[0] & 0xff) + 1;
        int rssiLen = 2;
        // Rejects frames too short to hold a PC, and frames whose two-byte data-length field at
        // len and len+1 would lie beyond the buffer.
        if (len < 3 || len + 1 >= result.length) {
            return null;
        }
        // the data segment follows a two-byte length field
        int dataStart = len + 2;
        // The data length is big-endian and becomes the exclusive end of the data segment: with
        // len 15, bytes 00 0C give dataStart 17 and datLen 29.
        int datLen = ((result[len] & 0xff) << 8 | (result[len + 1] & 0xff)) + dataStart;
        // Requires the two RSSI bytes after the data to fit; the two count bytes are not checked,
        // and Arrays.copyOfRange pads them with zeros if they run past the end.
        if (datLen + rssiLen > result.length) {
            return null;
        }

        TagResult tagResult = new TagResult();
        tagResult.setTimestamp(System.currentTimeMillis());
        int rssiStart = dataStart;
        int countStart;

        // A zero data length skips all area parsing, sets the EPC to an empty string and puts the
        // RSSI right after the length field.
        if (datLen - dataStart > 0) {
            // The first mode*2 bytes of the data segment are the EPC in the combined areas; with
            // mode 6 that is 12 bytes, and the rest is user data or TID.
            int crcLen = mode * 2;
            byte[] data = Arrays.copyOfRange(result, dataStart, datLen);

            if (data.length > 0) {
                // The area chosen by tagFormat decides which field gets the whole segment or how
                // it is split; any area not matched here is read as EPC followed by TID.
                if (area == TagInfo.MODE_USER) {
                    byte[] reserve = Arrays.copyOfRange(data, 0, data.length);
                    tagResult.setUser(HexUtils.toHex(reserve, reserve.length));
                } else if (area == TagInfo.MODE_EPC_AREA) {
                    byte[] epc = Arrays.copyOfRange(data, 0, data.length);
                    tagResult.putExtra("epcArea", HexUtils.toHex(epc, epc.length));
                } else if (area == TagInfo.MODE_EPC) {
                    byte[] epc = Arrays.copyOfRange(data, 0, data.length);
                    tagResult.setEpc(HexUtils.toHex(epc, epc.length));
                    tagResult.setEpcBytes(epc);
                } else if (area == TagInfo.MODE_TID) {
                    byte[] tid = Arrays.copyOfRange(data, 0, data.length);
                    tagResult.setTid(HexUtils.toHex(tid, tid.length));
                    tagResult.setTidBytes(tid);
                } else if (area == TagInfo.MODE_EPC_USER) {
                    byte[] user = Arrays.copyOfRange(data, crcLen, data.length);
                    tagResult.setUser(HexUtils.toHex(user, user.length));
                    byte[] xpcEpc = Arrays.copyOfRange(data, 0, crcLen);
                    tagResult.setEpc(HexUtils.toHex(xpcEpc, xpcEpc.length));
                    tagResult.setDecodedEpc(EpcDecoder.decode(tagResult.getEpc()));
                    tagResult.setEpcBytes(xpcEpc);
                } else if (area == TagInfo.MODE_EPC_USER_FIELDS) {
                    if (data.length > crcLen) {
                        byte[] user = Arrays.copyOfRange(data, crcLen, data.length);
                        if (AppLog.isDebugEnabled()) {
                            AppLog.debug(TAG, "user.length=" + user.length);
                        }
                        // Only a user block of exactly 22 bytes (44 hex characters) is split, into
                        // 16, 16 and 12 characters; other lengths leave the segments unset.
                        if (user != null && user.length == 22) {
                            String userStr = HexUtils.toHex(user, user.length);
                            TagResult.UserSegments userData = new TagResult.UserSegments();
                            userData.setHead(userStr.substring(0, 16));
                            userData.setMiddle(userStr.substring(16, 32));
                            userData.setTail(userStr.substring(32));
                            tagResult.setUserSegments(userData);
                        }
                    }

                    if (data.length >= crcLen) {
                        byte[] xpcEpc = Arrays.copyOfRange(data, 0, crcLen);
                        tagResult.setEpc(HexUtils.toHex(xpcEpc, xpcEpc.length));
                        tagResult.setDecodedEpc(EpcDecoder.decode(tagResult.getEpc()));
                        tagResult.setEpcBytes(xpcEpc);
                    }
                } else {
                    // The TID is set only when bytes follow the EPC; the EPC itself is set
                    // whenever the segment is at least mode*2 bytes long.
                    if (data.length > crcLen) {
                        byte[] tid = Arrays.copyOfRange(data, crcLen, data.length);
                        tagResult.setTid(HexUtils.toHex(tid, tid.length));
                        tagResult.setTidBytes(tid);
                    }

                    if (data.length >= crcLen) {
                        byte[] xpcEpc = Arrays.copyOfRange(data, 0, crcLen);
                        tagResult.setEpc(HexUtils.toHex(xpcEpc, xpcEpc.length));
                        tagResult.setDecodedEpc(EpcDecoder.decode(tagResult.getEpc()));
                        tagResult.setEpcBytes(xpcEpc);
                    }
                }
            }

            // With data present, the RSSI follows the data (e.g. bytes 29..30 for datLen 29) and
            // the count follows the RSSI (bytes 31..32).
            rssiStart = datLen;
            countStart = datLen + rssiLen;
        } else {
            tagResult.setEpc("");
            countStart = dataStart + rssiLen;
        }

        byte[] bytesLen = Arrays.copyOfRange(result, countStart, countStart + 2);
        byte[] bytesRssiData = Arrays.copyOfRange(result, rssiStart, countStart);
        byte[] bytesPC = Arrays.copyOfRange(result, 1, 3);
        byte[] bytesEpc = Arrays.copyOfRange(result, 3, len);
        // The count is little-endian: bytesLen[1] is the high byte and bytesLen[0] the low byte,
        // so bytes 05 00 give 5, unlike the big-endian data length above.
        int k1 = rssiLen - 1;
        int k2 = k1 - 1;
        int int16Len = (bytesLen[k1] & 0xff) << 8;
        int uint16Len = bytesLen[k2] & 0xff;
        int intLen = int16Len | uint16Len;
        String lenStr = "" + intLen;

        String rssiStr = HexUtils.toHex(bytesRssiData, bytesRssiData.length);
        String pc = HexUtils.toHex(bytesPC, bytesPC.length);
        String epc = HexUtils.toHex(bytesEpc, bytesEpc.length);

        // The RSSI is 65535 minus the 16-bit value, in tenths: FC 18 is 64536, giving 99.9 and the
        // string "-99.90"; FF FF gives 0 and stays "N/A".
        float f = (65535 - Integer.parseInt(rssiStr, 16)) / 10.0F;
        String rssiNew = "N/A";
        if (f < 200.0F && f > 0.0F) {
            DecimalFormat fnum = new DecimalFormat("##0.00");
            String p = fnum.format(f);
            rssiNew = "-" + p;
        }

        tagResult.setCount(lenStr);
        tagResult.setRssi(rssiNew);
        tagResult.setPc(pc);
        tagResult.setRawEpc(epc);
        tagResult.setRawEpcBytes(bytesEpc);

        // Applied last, after every area branch, so it rearranges whatever fields the branches
        // filled in.
        if (sortByRssi) {
            tagResult.setUser(tagResult.getTid());
            tagResult.setTid(tagResult.getEpc());
            tagResult.setEpc(null);
        }

        return tagResult;
    }

    /**
     * Powers the module down by whichever path usePowerService selects, then always marks it off
     * and disconnected; callers rely on this to reset state after a failed init and in free.
     */
    private boolean freeDevice() {
        if (usePowerService) {
            UhfPowerController manager = UhfPowerController.getInstance();
            manager.powerOff(context, 3);
        } else {
            int result = getDeviceApi().UHFFree(deviceConfig.getModelName());
            Log.i(TAG, "free()  UHFFree result:" + result);
        }
        setPowerOn(false);
        setConnectionState(ConnectState.DISCONNECTED);
        usePowerService = false;
        return true;
    }

    /**
     * Returns true only when the power path succeeded: in the power-service branch initStatus
     * stays 0 after a successful powerOn, otherwise it holds UHFInit's result, which must be 0.
     */
    private boolean initialize() {
        setConnectionState(ConnectState.CONNECTING);

        int initStatus = 0;

        if (usePowerService) {
            UhfPowerController manager = UhfPowerController.getInstance();
            if (!manager.powerOn(context, 3)) {
                Log.e(TAG, "uhf PowerOn fail!");
                setConnectionState(ConnectState.DISCONNECTED);
                return false;
            }
        } else {
            DeviceAPI api = getDeviceApi();
            initStatus = api.UHFInit(deviceConfig.getModelName());
        }

        return (initStatus == 0);
    }

    /**
     * Synchronized on the reader, so the worker thread blocks here while a caller holds the lock
     * in another synchronized method such as startLocation or free.
     */
    private synchronized TagResult readResponse() {
        // Zeroing first makes sure no bytes from an earlier, longer frame remain past the newly
        // read data.
        for (int idx = 0; idx < receiveBuffer.length; idx++) {
            receiveBuffer[idx] = '\0';
        }

        int read = getDeviceApi().UHFGetReceived_EX2(receiveBuffer);

        if (read > 0) {
            // The area argument is tagFormat, which init sets from the module's EPC/TID/USER
            // mode.
            return parseResponse(receiveBuffer, read, null, tagFormat, sortByRssi, mode);
        }

        return null;
    }

    private void setConnectionState(ConnectState state) {
        connectionState = state;
    }

    private void setInventoryFlag(boolean running) {
        inventoryRunning = running;
    }

    /**
     * Starts a continuous inventory and, when a tag callback is set or a tag is
     * being located, the worker thread.
     */
    private synchronized boolean startInventory(int cnt, int delayTimeMax, int delayTimeMin) {
        if (isInventoryRunning()) {
            Log.e(TAG, "startInventoryTag() already start!");
            return false;
        }

        if (DeviceConfig.getModel().contains("MC50")
                || DeviceConfig.getModel().contains("MC51")) {
            if (this.context != null) {
                sendUsettingsIntent(this.context, true);
            }
        }

        // Emptied on every start, so tags seen in an earlier inventory round are not carried over.
        tagCache.clear();

        DeviceAPI api = getDeviceApi();
        int result = api.UHFInventory_EX_cnt((char) cnt, (char) delayTimeMax, (char) delayTimeMin);

        if (result == 0) {
            setInventoryFlag(true);
            // Without a tag callback and outside location mode, the inventory runs but no thread
            // reads its results.
            boolean needThread = (readListener != null || continuousRead);
            if (needThread && inventoryThread == null) {
                inventoryThread = new InventoryThread();
                inventoryThread.start();
            }
            return true;
        } else {
            Log.e(TAG, "startInventory() err :" + result);
            return false;
        }
    }

    private void stopInventoryThread() {
        if (inventoryThread != null) {
            inventoryThread.requestStop();
            inventoryThread = null;
        }
    }

    protected DeviceAPI getDeviceApi() {
        return DeviceAPI.getInstance();
    }

    /** Reads the current EPC/TID/USER mode and returns a populated {@link TagInfo}. */
    public TagInfo readEpcTidUser() {
        // config[0] is the status and must be 0; config[2] holds the mode, and it selects which
        // offset/length pair config[3] and config[4] fill.
        char[] config = getDeviceApi().UHFGetEPCTIDUSERMode();

        if ((config == null) || (config[0] != 0)) {
            return null;
        }

        TagInfo.TagInfoBuilder builder = new TagInfo.TagInfoBuilder();
        builder.setMode(config[2]);
        char area = config[2];
        if (area == 2) {
            builder.setTidOffset(config[3]);
            builder.setTidLength(config[4]);
        } else if (area == 10 || area == TagInfo.MODE_EPC_USER) {
            builder.setUserOffset(config[3]);
            builder.setUserLength(config[4]);
        } else if (area == TagInfo.MODE_EPC_AREA) {
            builder.setEpcAreaOffset(config[3]);
            builder.setEpcAreaLength(config[4]);
        } else if (area == TagInfo.MODE_EPC) {
            builder.setEpcOffset(config[3]);
            builder.setEpcLength(config[4]);
        } else if (area == TagInfo.MODE_TID) {
            builder.setTidOffset(config[3]);
            builder.setTidLength(config[4]);
        }
        return builder.build();
    }

    /**
     * Returns at once if the module is already powered, so repeated init calls do not reopen the
     * port.
     */
    protected synchronized boolean initializeReader() {
        if (isPowerOn()) {
            Log.i(TAG, "uhf already initialized");
            return true;
        }

        initContext(context);
        initResources(context);

        if (initialize()) {
            DeviceAPI api = getDeviceApi();
            int result = api.UHFOpenAndConnect(deviceConfig.getPortPath());
            Log.i(TAG, "init() Uart = " + deviceConfig.getPortPath());
            // Any result of 0 or more counts as an open port; on a negative result the port is
            // closed and freeDevice below resets power and state.
            if (result > -1) {
                setPowerOn(true);
                setConnectionState(ConnectState.CONNECTED);
                return true;
            }
            api.UHFCloseAndDisconnect();
        } else {
            Log.e(TAG, "init() err UHFInit result:" + -1);
        }

        freeDevice();
        return false;
    }

    public synchronized TagResult inventorySingle(TagFilter filter) {

        final char cMemBank = 0;
        final char btWordAddr = 0;

        char[] epcData = getDeviceApi().UHFInventorySingleEPCTIDUSER(cMemBank, btWordAddr);
        if (epcData != null && epcData[0] == 0) {
            // The payload length is big-endian in entries 1 and 2, and the payload starts at entry
            // 3; each char is then narrowed to a byte before parsing.
            int epcLen = epcData[1] << 8 | epcData[2];
            Log.i(TAG, "data =" + HexUtils.charsToHex(epcData, epcData.length));
            epcData = Arrays.copyOfRange(epcData, 3, epcLen + 3);
            byte[] tags = HexUtils.charsToBytes(epcData, epcData.length);
            // filter is passed along, but parseResponse does not read that argument.
            return parseResponse(tags, tags.length, filter, tagFormat, sortByRssi, mode);
        }

        return null;
    }

    public boolean isInventoryRunning() {
        return inventoryRunning;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public boolean setFilter(int MemBank, int StartAddr, int BitLen, String FilterData) {
        // A BitLen of 0 clears the filter: the data is replaced by "00" and no length check
        // applies.
        if (BitLen < 0 || StartAddr < 0) {
            return false;
        }

        if (BitLen > 0) {
            if (HexUtils.isEmpty(FilterData)) {
                return false;
            }

            // Byte count rounded up from bits: BitLen 12 gives 2 bytes, so FilterData needs at
            // least 4 hex characters once spaces are removed.
            int len = BitLen / 8 + (BitLen % 8 == 0 ? 0 : 1);

            if (FilterData.replace(" ", "").length() / 2 < len) {
                return false;
            }
        } else {
            FilterData = "00";
        }

        char[] szFilter_EPC = HexUtils.hexToChars(FilterData);
        int result = getDeviceApi().UHFSetFilter_Ex((char) 0, (char) MemBank, StartAddr, BitLen, szFilter_EPC);
        if (result == 0) {
            return true;
        } else {
            Log.e(TAG, "setFilter() err :" + result);
            return false;
        }
    }

    protected void setPowerOn(boolean powerOn) {
        Log.d(TAG, "----------setPowerOn on=" + powerOn);
        this.powerOn = powerOn;
    }

    public boolean writeTagData(String accessPassword, int MemBank, int OffSet, int BitLen, String FilterData, int WriteMemBank, int WriteOffSet, int WordCount, String hexData) {
        // Both the password and the data must be non-empty hex strings, otherwise the write fails
        // before reaching the module.
        if (HexUtils.isEmpty(accessPassword) || !HexUtils.isHex(accessPassword)) {
            return false;
        }

        if (HexUtils.isEmpty(hexData) || !HexUtils.isHex(hexData)) {
            return false;
        }

        if (BitLen > 0) {
            if (HexUtils.isEmpty(FilterData)) {
                return false;
            }

            int len = BitLen / 8 + (BitLen % 8 == 0 ? 0 : 1);

            if (FilterData.replace(" ", "").length() / 2 < len) {
                return false;
            }
        } else {
            FilterData = "00";
            // Unlike setFilter, a negative BitLen is not rejected here but sent as 0, meaning no
            // filter.
            BitLen = 0;
        }

        char[] Password = HexUtils.hexToChars(accessPassword);
        char[] Filter = HexUtils.hexToChars(FilterData);
        char[] WriteData = HexUtils.hexToChars(hexData);
        // MemBank, WriteMemBank and WordCount are cast to char; only a 0 result counts as a
        // successful write.
        int result = getDeviceApi().UHFWriteData_Ex2(Password, (char) MemBank, OffSet, BitLen, Filter
                , (char) WriteMemBank, WriteOffSet, (char) WordCount, WriteData);

        return result == 0;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean free() {
        // Calling free on a reader that is not powered returns true and skips every step below.
        if (!isPowerOn()) {
            Log.e(TAG, "free() isPowerOn false");
            return true;
        }
        super.free();

        // The port is closed before the inventory flag is cleared and the worker is asked to stop.
        getDeviceApi().UHFCloseAndDisconnect();

        setInventoryFlag(false);
        stopInventoryThread();

        continuousRead = false;

        if (rssiHandler != null) {
            // Cancels the pending decay messages so no further progress values reach the location
            // callback.
            rssiHandler.removeMessages(1);
        }

        freeDevice();
        tagCache.clear();
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean init(Context context) {
        // The context must be stored first, since initializeReader passes this field to
        // initContext and initResources.
        this.context = context;
        if (!initializeReader()) {
            return false;
        }
        // If the mode cannot be read, tagFormat keeps its previous value and init still
        // succeeds.
        TagInfo tagInfo = readEpcTidUser();
        if (tagInfo != null) {
            tagFormat = tagInfo.getMode();
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean stopInventory() {
        // The MC50/MC51 broadcast is sent even when the module is not powered, before the power
        // check.
        if (DeviceConfig.getModel().contains("MC50")
                || DeviceConfig.getModel().contains("MC51")) {
            if (this.context != null) {
                sendUsettingsIntent(this.context, false);
            }
        }

        if (!isPowerOn()) {
            Log.e(TAG, "stopInventory() isPowerOn false");
            return true;
        }
        DeviceAPI api = getDeviceApi();
        // The inventory flag is cleared whatever UHFStopGet returns, and the method returns true
        // in every case; a nonzero result is only logged.
        int result = api.UHFStopGet();
        setInventoryFlag(false);

        if (result == 0) {
            return true;
        } else {
            Log.e(TAG, "stopInventory() err :" + result);
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean startInventoryTag() {
        // The arguments are cnt, delayTimeMax and delayTimeMin of startInventory.
        return startInventory(0, 0, 6);
    }

    /**
     * Starts locating a tag: filters on the given data and reports live values
     * to the callback.
     *
     * @param context   Android {@link Context}, used for the handler's looper
     * @param filterHex hex data of the tag to locate
     * @param callback  listener for live values
     * @return {@code true} if the inventory was started
     */
    @Override
    public synchronized boolean startLocation(Context context, String filterHex, int memBank, int startAddress, ProgressCallback callback) {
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

        if (TextUtils.isEmpty(filterHex)) {
            throw new IllegalArgumentException("label is null!");
        }

        // An odd hex length is padded with "0", so "ABC" becomes "ABC0" with a filter length of 16
        // bits (4 characters times 4).
        if (filterHex.length() % 2 == 1) {
            filterHex = filterHex + "0";
        }

        boolean f = setFilter(memBank, startAddress, filterHex.length() * 4, filterHex);
        if (!f) {
            Log.e(TAG, "setFilter() fail!");
            return false;
        }

        // Set before starting so startInventory creates the thread even without a read callback.
        // It is cleared again if the start fails.
        continuousRead = true;
        tagLabelCallback = callback;

        // The handler is created once, before the thread can read. Later calls keep the looper of
        // the first context.
        if (rssiHandler == null) {
            rssiHandler = new RssiHandler(context);
        }
        boolean rc = startInventoryTag();
        if (rc) {
            return true;
        } else {
            continuousRead = false;
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean stopLocation() {
        // stopInventory is reached only when an inventory is running; otherwise only a log line is
        // written.
        if (isInventoryRunning()) {
            setInventoryFlag(false);
            stopInventory();
        } else {
            Log.e(TAG, "startLocation() net start!");
        }

        SystemClock.sleep(100);

        // Clears the hardware filter with a zero bit length; any setFilter failure here is
        // ignored.
        setFilter(1, 32, 0, "00");
        // Moves the last-activity time 100 s ahead, so the worker's idle test (elapsed time minus
        // this value over 2000 ms) stays false for about 102 s and it keeps polling every 10 ms
        // instead of waiting 100 ms.
        lastActivityTime = SystemClock.elapsedRealtime() + 100000L;
        continuousRead = false;
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized TagResult inventorySingleTag() {
        return inventorySingle(null);
    }

    /** {@inheritDoc} */
    @Override
    public ConnectState getConnectStatus() {
        return connectionState;
    }

    /** {@inheritDoc} */
    @Override
    public boolean setPowerOnDynamic(int power) {
        DeviceAPI api = getDeviceApi();
        // The power value is cast to char; only a 0 result counts as success.
        int result = api.UHFSetPowerOnDynamic((char) power);
        return result == 0;
    }

    /** {@inheritDoc} */
    @Override
    public synchronized boolean setPower(int power) {
        DeviceAPI api = getDeviceApi();
        int result = api.UHFSetPower((char) power);
        if (result == 0) {
            return true;
        } else {
            Log.e(TAG, "setPower() err :" + result);
            return false;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setInventoryCallback(TagCallback callback) {
        // Read by startInventory to decide whether a worker is needed, and by the worker on each
        // tag; setting it while an inventory runs does not start a thread.
        readListener = callback;
    }

    /** {@inheritDoc} */
    @Override
    public boolean writeData(String accessPassword, int writeMemBank, int writeOffSet, int wordCount, String hexData) {
        if (!HexUtils.isEmpty(accessPassword) && !HexUtils.isEmpty(hexData)) {
            // Writes without a filter: MemBank 1, offset 32, BitLen 0 and data "00", the same
            // values stopLocation uses to clear the filter.
            return writeTagData(accessPassword, 1, 32, 0, "00", writeMemBank, writeOffSet, wordCount, hexData);
        }
        return false;
    }

    private class RssiHandler extends Handler {
        public RssiHandler(Context context) {
            super(context.getMainLooper());
        }

        private int rssiToPercent(float value) {
            // Maps dBm linearly with -80 at 0 and -30 at 100, two points per dB: -60.5 becomes 39
            // and -95 becomes -30, clamped to 1; the cast truncates fractions.
            float percent = NumberUtils.round(2, (value + 100F - 20F) * 2F);
            if (percent > 100F) {
                percent = 100F;
            } else if (percent < 1.0F) {
                percent = 1.0F;
            }
            return (int) percent;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each new reading cancels pending decay steps, reports the value as live, and
                // schedules decay to begin after 1 s without another reading.
                case 0:
                    removeMessages(1);
                    float value = (float) msg.obj;
                    rssi = rssiToPercent(value);
                    if (tagLabelCallback != null) {
                        tagLabelCallback.onProgress(rssi, true);
                    }
                    sendEmptyMessageDelayed(1, 1000);
                    break;

                case 1:
                    // Decay lowers the value by 20 every 20 ms and reports it as not live: 39
                    // becomes 19, then -1, which is reported once and ends the chain.
                    rssi -= 20;
                    if (tagLabelCallback != null) {
                        tagLabelCallback.onProgress(rssi, false);
                    }
                    if (rssi <= 0) {
                        break;
                    }
                    sendEmptyMessageDelayed(1, 20);
                    break;
            }
        }
    }

    /**
     * Worker thread for tag events and the continuous RSSI stream.
     */
    class InventoryThread extends Thread {
        /**
         * Volatile so the flag set by requestStop on a caller thread is seen by the loop in run.
         */
        volatile boolean stopRequested = false;
        /**
         * Monitor for the idle wait in run; requestStop notifies it so a waiting worker exits
         * without finishing its 100 ms wait.
         */
        Object lock = new Object();

        private String readRssiTag() {
            for (int idx = 0; idx < receiveBuffer.length; idx++) {
                receiveBuffer[idx] = '\0';
            }
            int read = getDeviceApi().UHFGetReceived_EX2(receiveBuffer);
            if (read <= 0) {
                return null;
            }

            // Uses the same frame layout as parseResponse but skips the PC, EPC and data, and only
            // locates the two RSSI bytes after the big-endian data length.
            int epcLen2 = (receiveBuffer[0] & 0xff) + 1;
            if (epcLen2 + 1 >= receiveBuffer.length) {
                return null;
            }
            int rssiStart = epcLen2 + 2;
            int datLen = ((receiveBuffer[epcLen2 + 1] & 0xff) | (receiveBuffer[epcLen2] & 0xff) << 8) + rssiStart;
            int rssiEnd;
            if (datLen - rssiStart > 0) {
                rssiStart = datLen;
                rssiEnd = datLen + 2;
            } else {
                rssiEnd = rssiStart + 2;
            }
            if (rssiEnd > receiveBuffer.length) {
                return null;
            }
            byte[] bytesRssi = Arrays.copyOfRange(receiveBuffer, rssiStart, rssiEnd);
            int byte1 = bytesRssi[0] & 0xff;
            int byte2 = bytesRssi[1] & 0xff;
            // Same conversion as parseResponse but with a narrower range: bytes FC 18 give 99.9,
            // while values of 100 or more are dropped and return null.
            float f = (65535 - (byte1 << 8 | byte2)) / 10f;
            if (f < 100 && f > 0) {
                return "-" + NumberUtils.round(2, f);
            }
            return null;
        }

        private void requestStop() {
            stopRequested = true;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            Log.d(TAG, "start InventoryThread!");
            lastActivityTime = SystemClock.elapsedRealtime();
            // While a tag is being read, the loop goes straight to the next read; after an empty
            // read it sleeps 10 ms, or waits up to 100 ms on lock once no inventory runs and 2 s
            // have passed since the last tag.
            while (!stopRequested) {
                if (continuousRead) {
                    String strRssi = readRssiTag();
                    if (strRssi != null) {
                        float value = NumberUtils.round(2, Float.parseFloat(strRssi));
                        // Values go to RssiHandler on the main looper, so the location callback is
                        // never called on this thread.
                        rssiHandler.sendMessage(rssiHandler.obtainMessage(0, value));
                        continue;
                    }
                } else {
                    TagResult tagResult = readResponse();
                    // A frame with no raw EPC counts as an empty read and does not refresh
                    // lastActivityTime.
                    if (tagResult == null || TextUtils.isEmpty(tagResult.getRawEpc())) {
                        if (!isInventoryRunning() && SystemClock.elapsedRealtime() - lastActivityTime > 2000) {
                            try {
                                synchronized (lock) {
                                    lock.wait(100L);
                                }
                            } catch (InterruptedException ignored) {
                            }
                            continue;
                        }
                    } else {
                        lastActivityTime = SystemClock.elapsedRealtime();
                        if (readListener != null) {
                            readListener.onTagRead(tagResult);
                        }
                        continue;
                    }
                }
                SystemClock.sleep(10);

            }
            Log.d(TAG, "end InventoryThread!");
        }
    }
}
