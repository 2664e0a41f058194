/*
 * Works out once, when the class loads, which device model the program is running on and which
 * serial device paths go with it. The static initializer looks for a model in three places, in
 * this order: a "model" entry in PDAConfig.txt on external storage (read by readConfigFile), then
 * the system property ro.cw.model2, then ro.cw.model. A value with at least three dot-separated
 * parts is matched by its model and CPU parts; anything else falls back to guessing from
 * Build.DISPLAY. The outcome is kept in static fields, which getModel and create read later, so
 * they always see whatever the initializer settled on. create wraps the model and one chosen port
 * into an instance.
 */
package device;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

import utility.HexUtils;

/**
 * 设备配置工具类
 */
public class DeviceConfig {
    private static final String TAG = HexUtils.TAG_PREFIX + "ConfigQcom";
    /**
     * Instance fields are set only by the private constructor, so their values come from whatever
     * create passed in.
     */
    private String modelName;
    private String portPath;
    private int baud;
    /**
     * Starts as the upper-cased display build string. The static block replaces it with a model
     * key when a branch matches; otherwise it keeps the raw display string or the upper-cased
     * third cw part.
     */
    private static String model = Build.DISPLAY.toUpperCase();
    /**
     * Only the C6000 with CPU 6735 branch of the cw path changes this default of 9600, raising it
     * to 115200.
     */
    private static int baudRate = 9600;
    private static String uartPath_scanner = "/dev/ttyMT3";
    private static String uartPath_RFID2 = null;
    /**
     * General-purpose port used by create when no UHF port was assigned. Branches that do not set
     * it leave /dev/ttyMT3.
     */
    private static String uartPath = "/dev/ttyMT3";
    /**
     * An empty string means no UHF port. create tests it with equals(""), so this field must stay
     * non-null; every assignment in this class uses a literal.
     */
    private static String uartPath_UHF = "";
    private static String uartPath_GPS = "";
    private static String uartPath_aux = "";
    private static String uartPath_RFID = "";
    private static String uartPath_dock = "";
    private static String uartPath_Fingerprint = "/dev/ttyMT0";
    public static boolean enabled = true;

    /**
     * These model keys are public and not final, and several branches copy them into model.
     * Reassigning one would change the resolved model name.
     */
    public static String modelC6000Mt6735 = "C6000_6735";
    public static String modelH100Mt6735 = "H100_6735";
    public static String modelC70Mt6735 = "C70_6735";
    public static String modelC72Mt6735 = "C72_6735";
    public static String modelC76Mt6735 = "C76_6735";
    public static String modelC70Mt6763 = "C70_6763";
    public static String modelC71Mt6763 = "C71_6763";
    public static String modelC72Mt6763 = "C72_6763";

    public static String modelC6000Mt8909 = "C6000_8909";
    public static String modelC4050Mt8909 = "C4050_8909";

    public static String modelC4000Mt6582 = "C4000_6582";
    public static String modelC4050Mt6582 = "C4050_6582";
    public static String modelC4000Mt6577 = "C4000_6577";

    public static String modelA8Mt8909 = "A8_8909";

    public static String modelA8Mt8953_90 = "A8_8953_90";

    public static String modelA4Mt8953_90 = "A4_8953_90";

    public static String modelA4Rk3568_110 = "A4_RK_3568_110";

    public static String modelA4C8Rk3568_110 = "A4C8_RK_3568_110";

    /**
     * Holds the first dot-separated part of the cw model. It is written only on the three-part
     * path and stays null otherwise.
     */
    public abstract static class Prefix {
        private static String prefix;
    }

    /**
     * Private, so instances are made only through create.
     */
    private DeviceConfig(String modelName, String portPath, int baud) {
        this.modelName = modelName;
        this.portPath = portPath;
        this.baud = baud;
    }

    static {
        // Static field initializers run in textual order before this block, so model already holds
        // the upper-cased display string and the ports hold their defaults when the overrides
        // below run.
        FileConfig fileConfig = readConfigFile();
        String cwModel = "";
        if (fileConfig != null) {
            // A file model counts only if it is non-empty; otherwise the system properties are
            // tried.
            if (fileConfig.getModel() != null && fileConfig.getModel().length() > 0) {
                cwModel = fileConfig.getModel();
            }
        }

        if (cwModel == null || cwModel.isEmpty()) {
            try {
                // SystemProperties is reached through reflection. Any failure, such as a missing
                // class or method, is swallowed and leaves cwModel as it was, so the next source
                // gets its turn.
                Class SysPropertyClass = Class.forName("android.os.SystemProperties");
                Method get = SysPropertyClass.getDeclaredMethod("get", String.class);
                cwModel = (String) get.invoke(null, "ro.cw.model2");
                Log.d(TAG, "cw.model2:" + cwModel);
            } catch (Exception e) {
            }
        }

        // Reached only when ro.cw.model2 gave nothing, so ro.cw.model2 takes priority over
        // ro.cw.model.
        if (cwModel == null || cwModel.isEmpty()) {
            try {
                Class SysPropertyClass = Class.forName("android.os.SystemProperties");
                Method get = SysPropertyClass.getDeclaredMethod("get", String.class);
                cwModel = (String) get.invoke(null, "ro.cw.model");
                Log.d(TAG, "cw.model:" + cwModel);
            } catch (Exception e) {
            }
        }

        Log.d(TAG, "最终cw.modelxxx:" + cwModel);


        // With no cw model, or one with fewer than three dot-separated parts, the model is
        // inferred from substrings of the upper-cased Build.DISPLAY. The first matching branch
        // wins, so the order of these checks decides the result.
        if (cwModel == null || cwModel.equals("") || cwModel.split("\\.").length < 3) {
            // "C4000" is tested first, so a display such as "C4000_40506582" resolves to
            // C4000_6577, not C4050_6582.
            if (model.contains("C4000") || model.contains("40006577")) {
                model = "C4000_6577";
                uartPath = "/dev/ttyMT3";
                uartPath_Fingerprint = "/dev/ttyMT0";
            } else if (model.contains("40006582")) {
                model = "C4000_6582";
                uartPath = "/dev/ttyMT3";
                uartPath_Fingerprint = "/dev/ttyMT0";
            } else if (model.contains("40506582")) {
                model = "C4050_6582";
                uartPath = "/dev/ttyMT3";
                uartPath_Fingerprint = "/dev/ttyMT0";
            } else if (model.contains("40508909")) {
                model = "C4050_8909";
                uartPath = "/dev/ttyHSL1";
                uartPath_Fingerprint = "/dev/ttyHSL1";
            } else if (model.contains("60008909")) {
                model = "C6000_8909";
                uartPath = "/dev/ttyHSL1";
                uartPath_Fingerprint = "/dev/ttyHSL1";
            } else if (model.contains("6735")) {
                if (model.contains("6000")) {
                    model = "C6000_6735";
                    uartPath = "/dev/ttyMT2";
                    uartPath_Fingerprint = "/dev/ttyMT0";
                } else if (model.contains("100")) {
                    // No ports are set here, so create later falls back to the default
                    // /dev/ttyMT3.
                    model = "H100_6735";
                } else if (model.contains("72")) {
                    model = "C72_6735";
                    uartPath = "/dev/ttyMT3";
                    uartPath_Fingerprint = "/dev/ttyMT3";
                } else if (model.contains("70S") || model.contains("70E") || model.contains("70F")) {
                    model = "C70_6735";
                    uartPath = "/dev/ttyMT3";
                    uartPath_Fingerprint = "/dev/ttyMT3";
                }
            } else if (model.contains("20151118")) {
                model = "C4050_8909";
                uartPath = "/dev/ttyHSL1";
                uartPath_Fingerprint = "/dev/ttyHSL1";
            } else {
                model = "C4000_6735";
                uartPath = "/dev/ttyMT3";
                uartPath_Fingerprint = "/dev/ttyMT0";
            }
        } else {
            // cw model format: prefix.cpuType.model
            String modelPart = cwModel.split("\\.")[2];
            model = modelPart.toUpperCase();
            String cpuPart = cwModel.split("\\.")[1];
            String cpuType = cpuPart.toLowerCase();
            Log.d(TAG, "cpuType:" + cpuType);
            String prefixPart = cwModel.split("\\.")[0];
            Prefix.prefix = prefixPart;
            // The first matching branch wins. Where a branch's CPU test fails, model stays as the
            // upper-cased third part and the ports stay at their defaults.
            if (model.equals("CW95")) {
                model = "CW95_6762";
                uartPath = "/dev/ttyS1";
                uartPath_Fingerprint = "/dev/ttyS1";
                uartPath_scanner = "/dev/ttyS0";
                uartPath_RFID2 = "/dev/ttyS0";
            } else if (model.contains("CW108")) {
                String cw108Model = null;
                // Unlike the other branches, this one tests the raw CPU part with contains, so a
                // part like "mt8781" also matches. If neither number appears, model stays as the
                // upper-cased third part, e.g. "CW108".
                if (cwModel.split("\\.")[1].contains("8781")) {
                    cw108Model = "CW108_8781";
                } else if (cwModel.split("\\.")[1].contains("8791")) {
                    cw108Model = "CW108_8791";
                }
                if (cw108Model != null) {
                    model = cw108Model;
                    uartPath_UHF = "/dev/ttyS0";
                    uartPath_Fingerprint = "/dev/ttyS0";
                    uartPath_GPS = "/dev/ttyS1";
                }
            } else if (model.equals("MC50")) {
                // The CPU must match exactly after lower-casing; for example "4350" gives
                // MC50_4350_120, with both the UHF and aux ports on /dev/ttyHS1.
                if (cpuType.equals("4350")) {
                    model = "MC50_4350_120";
                    uartPath_UHF = "/dev/ttyHS1";
                    uartPath_aux = "/dev/ttyHS1";
                }
            } else if (model.equals("MC51")) {
                if (cpuType.equals("4350")) {
                    model = "MC51_4350_140";
                    uartPath_UHF = "/dev/ttyHS1";
                    uartPath_aux = "/dev/ttyHS1";
                }
            } else if (model.equals("C60")) {
                // "C60" is matched with equals, so "C6000" models do not land here and reach the
                // startsWith("C6000") branch further down.
                if (cpuType.equals("6765")) {
                    model = "C60_6765_110";
                    uartPath_UHF = "/dev/ttyS0";
                } else if (cpuType.equals("smd450")) {
                    model = "C60_SMD450_100";
                } else if (cpuType.equals("qcm2150")) {
                    model = "C60_QCM2150_100";
                }
            } else if (model.contains("C66")) {
                if (cpuType.equals("smd450")) {
                    model = "C66_SMD450_90";
                    uartPath = "/dev/ttyHS0";
                    uartPath_UHF = "/dev/ttyHS0";
                    uartPath_Fingerprint = "/dev/ttyHS0";
                } else if (cpuType.equals("8953")) {
                    model = "C66_8953";
                    uartPath = "/dev/ttyHS0";
                    uartPath_Fingerprint = "/dev/ttyHS0";
                } else if (cpuType.equals("sm6115")) {
                    model = "C66P_SM6115_110";
                    uartPath = "/dev/ttyHS1";
                    uartPath_UHF = "/dev/ttyHS1";
                    uartPath_Fingerprint = "/dev/ttyHS1";
                }
            } else if (model.contains("C61")) {
                if (cpuType.equals("smd450")) {
                    model = "C61_SMD450_90";
                    uartPath = "/dev/ttyHS0";
                    uartPath_UHF = "/dev/ttyHS0";
                    uartPath_Fingerprint = "/dev/ttyHS0";
                } else if (cpuType.equals("sm6115")) {
                    model = "C61P_SM6115_110";
                    uartPath = "/dev/ttyHS1";
                    uartPath_UHF = "/dev/ttyHS1";
                    uartPath_Fingerprint = "/dev/ttyHS1";
                }
            } else if (model.contains("A4")) {
                // Only the exact names "A4" and "URA4" enter here, and "A4C-8" has its own branch.
                // Other names containing "A4" set nothing. On CPU 8953 the result is the A8 8953
                // key with the MSM ports.
                if (model.equals("A4") || model.equals("URA4")) {
                    if (cpuType.equals("3568")) {
                        model = modelA4Rk3568_110;
                        uartPath_UHF = "/dev/ttyS9";
                        uartPath_dock = "/dev/ttyS3";
                    } else if (cpuType.equals("8953")) {
                        model = modelA8Mt8953_90;
                        uartPath = "/dev/ttyMSM2";
                        uartPath_Fingerprint = "/dev/ttyMSM1";
                        uartPath_UHF = "/dev/ttyMSM2";
                        uartPath_dock = "/dev/ttyMSM1";
                    } else if (cpuType.equals("sm6115")) {
                        model = "URA4_SM6115_130";
                        uartPath_UHF = "/dev/ttyHS1";
                        uartPath_dock = "/dev/ttyHS2";
                    }
                } else if (model.equals("A4C-8")) {
                    if (cpuType.equals("3568")) {
                        model = modelA4C8Rk3568_110;
                        uartPath_UHF = "/dev/ttyS9";
                        uartPath_dock = "/dev/ttyS3";
                    }
                }
            } else if (model.contains("CW127")) {
                if (cpuType.equals("sm6115")) {
                    model = "CW127_SM6115_130";
                    uartPath_UHF = "/dev/ttyHS1";
                    uartPath_dock = "/dev/ttyHS2";
                }
            } else if (model.contains("A8")) {
                if (cpuType.equals("8953")) {
                    model = modelA8Mt8953_90;
                    uartPath = "/dev/ttyMSM2";
                    uartPath_Fingerprint = "/dev/ttyMSM1";
                    uartPath_UHF = "/dev/ttyMSM2";
                    uartPath_dock = "/dev/ttyMSM1";
                } else if (cpuType.equals("8909")) {
                    model = modelA8Mt8909;
                    uartPath = "/dev/ttyHSL1";
                    uartPath_dock = "/dev/ttyHSL0";
                }
            } else if (model.contains("P80")) {
                if (cpuType.equals("smd450")) {
                    model = "P80_SMD450";
                    uartPath = "/dev/ttyHSL0";
                    uartPath_Fingerprint = "/dev/ttyHSL0";
                } else if (cpuType.equals("8953")) {
                    // The 8953 P80 key and its MSM ports depend on the SDK level being exactly 28.
                    // Any other level gets P80_8953 on /dev/ttyHSL0.
                    if (isAndroid28()) {
                        Log.d(TAG, " cw.model3: P80_8953_90");
                        model = "P80_8953_90";
                        uartPath = "/dev/ttyMSM2";
                        uartPath_Fingerprint = "/dev/ttyMSM1";
                        uartPath_UHF = "/dev/ttyMSM2";
                    } else {
                        model = "P80_8953";
                        uartPath = "/dev/ttyHSL0";
                        uartPath_Fingerprint = "/dev/ttyHSL0";
                    }
                } else if (cpuType.equals("8786")) {
                    model = "P80_8786_130";
                    uartPath_UHF = "/dev/ttyS1";
                    uartPath_Fingerprint = "/dev/ttyS0";
                    uartPath_GPS = "/dev/ttyS0";
                }
            } else if (model.startsWith("CW103")) {
                if (cpuType.equals("6765")) {
                    model = "CW103_6765";
                    uartPath_UHF = "/dev/ttyS1";
                    uartPath_Fingerprint = "/dev/ttyS0";
                    uartPath_scanner = "/dev/ttyS0";
                    uartPath_RFID2 = "/dev/ttyS0";
                }
            } else if (model.startsWith("C70")) {
                if (cpuType.equals("6763")) {
                    model = modelC70Mt6763;
                    uartPath = "/dev/ttyMT1";
                    uartPath_Fingerprint = "/dev/ttyMT1";
                    uartPath_scanner = "/dev/ttyMT0";
                    uartPath_RFID2 = "/dev/ttyMT0";
                } else if (cpuType.equals("6735")) {
                    model = "C70_6735";
                    uartPath = "/dev/ttyMT3";
                    uartPath_Fingerprint = "/dev/ttyMT3";
                }
            } else if (model.startsWith("C71")) {
                if (cpuType.equals("6763")) {
                    model = modelC71Mt6763;
                    uartPath = "/dev/ttyMT1";
                    uartPath_Fingerprint = "/dev/ttyMT1";
                    uartPath_scanner = "/dev/ttyMT0";
                    uartPath_RFID2 = "/dev/ttyMT0";
                }
            } else if (model.startsWith("C72")) {
                // The three CPUs give different port layouts. For example, 6765 sets only the UHF,
                // fingerprint, scanner and RFID2 ports and leaves uartPath at its default.
                if (cpuType.equals("6763")) {
                    model = modelC72Mt6763;
                    uartPath = "/dev/ttyMT1";
                    uartPath_Fingerprint = "/dev/ttyMT1";
                    uartPath_scanner = "/dev/ttyMT0";
                    uartPath_RFID2 = "/dev/ttyMT0";
                } else if (cpuType.equals("6765")) {
                    model = "C72_6765";
                    uartPath_UHF = "/dev/ttyS1";
                    uartPath_Fingerprint = "/dev/ttyS1";
                    uartPath_scanner = "/dev/ttyS0";
                    uartPath_RFID2 = "/dev/ttyS0";
                } else if (cpuType.equals("6735")) {
                    model = "C72_6735";
                    uartPath = "/dev/ttyMT3";
                    uartPath_Fingerprint = "/dev/ttyMT3";
                    uartPath_RFID = "/dev/ttyMT0";
                }
            } else if (model.startsWith("C75")) {
                if (cpuType.equals("6735")) {
                    model = "C75_6735";
                    uartPath = "/dev/ttyMT3";
                }
            } else if (model.startsWith("C76")) {
                if (cpuType.equals("6735")) {
                    model = "C76_6735";
                    uartPath = "/dev/ttyMT3";
                    uartPath_Fingerprint = "/dev/ttyMT3";
                }
            } else if (model.startsWith("C6000")) {
                if (cpuType.equals("8909")) {
                    model = "C6000_8909";
                    uartPath = "/dev/ttyHSL1";
                    uartPath_Fingerprint = "/dev/ttyHSL1";
                } else if (cpuType.equals("6735")) {
                    model = "C6000_6735";
                    uartPath = "/dev/ttyMT2";
                    uartPath_Fingerprint = "/dev/ttyMT0";
                    uartPath_scanner = "/dev/ttyMT2";
                    baudRate = 115200;
                }
            } else if (model.contains("C4000")) {
                if (cpuType.equals("6582")) {
                    model = "C4000_6582";
                    uartPath = "/dev/ttyMT3";
                    uartPath_Fingerprint = "/dev/ttyMT0";
                } else if (cpuType.equals("6577")) {
                    model = "C4000_6577";
                    uartPath = "/dev/ttyMT3";
                    uartPath_Fingerprint = "/dev/ttyMT0";
                }
            } else if (model.contains("C4050")) {
                if (cpuType.equals("6582")) {
                    model = "C4050_6582";
                    uartPath = "/dev/ttyMT3";
                    uartPath_Fingerprint = "/dev/ttyMT0";
                } else if (cpuType.equals("8909")) {
                    model = "C4050_8909";
                    uartPath = "/dev/ttyHSL1";
                    uartPath_Fingerprint = "/dev/ttyHSL1";
                }
            } else if (model.contains("H100")) {
                if (cpuType.equals("8953")) {
                    model = "H100_8953";
                    uartPath = "/dev/ttyHSL0";
                    uartPath_Fingerprint = "/dev/ttyHSL0";
                } else if (cpuType.equals("6735")) {
                    model = "H100_6735";
                }
            }
        }
        // Logs the final result once class setup is done. The scanner, RFID2, GPS, aux and dock
        // paths are resolved but not logged.
        Log.i(TAG, String.format("model=%s,uartPath=%s,uartPath_Fingerprint=%s,uartPath_RFID=%s,uartPath_UHF=%s", model, uartPath, uartPath_Fingerprint, uartPath_RFID, uartPath_UHF));
    }

    /**
     * The port is the UHF path when one was set, otherwise uartPath. The baud is always 115200
     * whatever baudRate holds. For example, A4_RK_3568_110 yields /dev/ttyS9, while H100_6735 from
     * the display path yields /dev/ttyMT3.
     */
    public static DeviceConfig create() {
        if (uartPath_UHF.equals("")) {
            return new DeviceConfig(getModel(), uartPath, 115200);
        } else {
            return new DeviceConfig(getModel(), uartPath_UHF, 115200);
        }
    }

    /**
     * Holds the values parsed from the config file. A field stays null when its key is missing or
     * empty.
     */
    static class FileConfig {
        private String model;
        private String uart;

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public void setUart(String uart) {
            this.uart = uart;
        }


    }

    /**
     * Returns null when the file does not exist or reading fails; the file is parsed in
     * java.util.Properties key=value format. It is called from the static initializer, so a
     * failure here only means falling back to the system properties.
     */
    public static FileConfig readConfigFile() {
        String configPath = Environment.getExternalStorageDirectory() + File.separator + "PDAConfig.txt";
        Log.i(TAG, "getDeviceInfoFromFile configPath=" + configPath);
        File file = new File(configPath);
        if (!file.exists()) {
            return null;
        }

        Properties properties = new Properties();
        FileInputStream inputStream = null;
        FileConfig fileConfig = null;
        try {
            fileConfig = new FileConfig();
            inputStream = new FileInputStream(configPath);
            properties.load(inputStream);
            String str = properties.getProperty("model");
            // Empty values are not stored, so the caller sees a null model and moves on to the
            // next source.
            if (str != null && !str.isEmpty()) {
                fileConfig.setModel(str);
            }
            Log.i(TAG, "getDeviceInfoFromFile====> model=" + str);
            String uart = properties.getProperty("uart");
            if (uart != null && !uart.isEmpty()) {
                fileConfig.setUart(uart);
            }
            Log.i(TAG, "getDeviceInfoFromFile====> uart=" + uart);
            return fileConfig;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException iOException) {
            iOException.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only after an exception was caught while opening or loading the file.
        return null;
    }

    public static String getModel() {
        // Compares the stored value as-is, so only the exact lowercase "i760" maps to "C4000";
        // every other value comes back upper-cased.
        return model.equals("i760") ? "C4000" : model.toUpperCase();
    }

    private static boolean isAndroid28() {
        // Requires exactly API level 28, not 28 or higher, so later releases take the non-28 P80
        // path.
        return (Build.VERSION.SDK_INT == 28);
    }

    /**
     * Returns the model captured when create ran; it does not re-read the static model.
     */
    public String getModelName() {
        return this.modelName;
    }

    /**
     * Returns the UHF port if one was set, otherwise the general UART path, as chosen by create.
     */
    public String getPortPath() {
        return this.portPath;
    }
}
