/*
 * Runs fifteen independent checks on files, build fields, hardware, battery and installed
 * packages, each a sign of an emulator. emulatorFlags ORs one bit per positive check, following
 * the table below. collectEmulatorInfo reports the same checks as "true"/"false" strings under
 * emu_ keys. In both, one try wraps the whole sequence, so a check that throws skips the later
 * checks and returns what was gathered so far. Nothing is cached, so every call re-runs every
 * check.
 */
package com.dranevex.zhiwang.util;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dranevex.share.SocialHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DetectEmulatorUtil {
//    0x0000000000000000 = normal
//    0x0000000000000001 = has qemu pipes
//    0x0000000000000002 = has qemu files
//    0x0000000000000004 = has goldfish driver
//    0x0000000000000008 = network operator name is "android"
//    0x0000000000000010 = unknown hardware board
//    0x0000000000000020 = has generic in brand or device
//    0x0000000000000040 = has sdk model or product
//    0x0000000000000080 = has 'goldfish', 'ranchu' or 'x86' hardware
//    0x0000000000000100 = no bluetooth
//    0x0000000000000200 = no light sensor
//    0x0000000000000400 = Intel or AMD in cpuinfo
//    0x0000000000000800 = known emulator manufacturer
//    0x0000000000001000 = has genyd sockets
//    0x0000000000002000 = fake battery
//    0x0000000000004000 = no social apps installed

    public static int emulatorFlags(Context context) {
        // 0 means no check fired. Example: qemu pipes plus no bluetooth give 0x1 | 0x100 = 0x101.
        int res = 0x0000000000000000;
        try {
            if (hasQemuPipes()) {
                res |= 0x0000000000000001; // has qemu pipes
            }
            if (hasQemuFiles()) {
                res |= 0x0000000000000002; // has qemu files
            }
            if (hasGoldfishDriver()) {
                res |= 0x0000000000000004; // has goldfish driver
            }
            if (hasEmulatorOperator(context)) {
                res |= 0x0000000000000008; // network operator name is "android"
            }
            if (hasUnknownBoard()) {
                res |= 0x0000000000000010; // unknown hardware board
            }
            if (hasGenericBrand()) {
                res |= 0x0000000000000020; // has generic in brand or device
            }
            if (hasSdkModel()) {
                res |= 0x0000000000000040; // has sdk model or product
            }
            if (hasEmulatorHardware()) {
                res |= 0x0000000000000080; // has 'goldfish', 'ranchu' or 'x86' hardware
            }
            if (hasNoBluetooth()) {
                res |= 0x0000000000000100; // no bluetooth
            }
            if (hasNoLightSensor(context)) {
                res |= 0x0000000000000200; // have NO light sensor
            }
            if (hasIntelOrAmdCpu()) {
                res |= 0x0000000000000400; // has Intel or AMD in cpuinfo
            }
            if (hasEmulatorManufacturer()) {
                res |= 0x0000000000000800; // known emulator manufacturer
            }
            if (hasGenyMotionSockets()) {
                res |= 0x0000000000001000; // has genymotion sockets
            }
            if (hasFakeBattery(context)) {
                res |= 0x0000000000002000; // is fake battery
            }
            if (hasNoSocialApps(context)) {
                res |= 0x0000000000004000; // has no social app
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static Map<String, String> collectEmulatorInfo(Context context) {
        // Same checks in the same order as emulatorFlags, keyed by name instead of by bit.
        Map<String, String> map = new HashMap<>();
        try {
            map.put("emu_dev", String.valueOf(hasQemuPipes()));
            map.put("emu_system", String.valueOf(hasQemuFiles()));
            map.put("emu_drivers", String.valueOf(hasGoldfishDriver()));
            map.put("emu_operator", String.valueOf(hasEmulatorOperator(context)));
            map.put("emu_board", String.valueOf(hasUnknownBoard()));
            map.put("emu_brand", String.valueOf(hasGenericBrand()));
            map.put("emu_model", String.valueOf(hasSdkModel()));
            map.put("emu_hardware", String.valueOf(hasEmulatorHardware()));
            map.put("emu_bluetooth", String.valueOf(hasNoBluetooth()));
            map.put("emu_light", String.valueOf(hasNoLightSensor(context)));
            map.put("emu_cpu", String.valueOf(hasIntelOrAmdCpu()));
            map.put("emu_manufacturer", String.valueOf(hasEmulatorManufacturer()));
            map.put("emu_genyd", String.valueOf(hasGenyMotionSockets()));
            map.put("emu_battery", String.valueOf(hasFakeBattery(context)));
            map.put("emu_apps", String.valueOf(hasNoSocialApps(context)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    private static boolean hasQemuPipes() {
        String[] pipes = {
                "/dev/socket/qemud",
                "/dev/qemu_pipe"
        };
        try {
            // Any one existing path is enough.
            for (String pipe : pipes) {
                if (new File(pipe).exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean hasQemuFiles() {
        String[] paths = {
                "/system/lib/libc_malloc_debug_qemu.so",
                "/sys/qemu_trace",
                "/system/bin/qemu-props"
        };
        try {
            for (String path : paths) {
                if (new File(path).exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static Boolean hasGoldfishDriver() {
        final File drivers_file = new File("/proc/tty/drivers");
        try {
            if ((drivers_file != null) && drivers_file.exists() && drivers_file.canRead()) {
                // Only the first 1024 bytes are read, so text past that is not searched. If the
                // read fails, the buffer stays zeroed and the check returns false.
                byte[] data = new byte[1024];
                try {
                    InputStream is = new FileInputStream(drivers_file);
                    is.read(data);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String driver_data = new String(data);
                if (driver_data.contains("goldfish")) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean hasEmulatorOperator(Context context) {
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            String networkOperator = telephonyManager.getNetworkOperatorName();
            // A missing telephony service or a null operator name throws, is caught, and gives
            // false.
            if (networkOperator.toLowerCase().equals("android")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    private static boolean hasUnknownBoard() {
        // The Build checks below use plain substring or prefix matches and are case-sensitive.
        return Build.BOARD.contains("unknown");
    }

    private static boolean hasGenericBrand() {
        return Build.BRAND.startsWith("generic") ||
                Build.DEVICE.startsWith("generic") ||
                Build.BRAND.contains("unknown");
    }

    private static boolean hasSdkModel() {
        return Build.MODEL.contains("SDK") ||
                Build.MODEL.contains("sdk") ||
                Build.MODEL.contains("Emulator") ||
                Build.PRODUCT.contains("SDK") ||
                Build.PRODUCT.contains("sdk")
                ;
    }

    private static boolean hasEmulatorHardware() {
        // Substring match, so any HARDWARE value containing "x86" counts.
        String[] hardwares = {"goldfish", "ranchu", "x86"};
        for (String hardware : hardwares) {
            if (Build.HARDWARE.contains(hardware)) {
                return true;
            }
        }

        return false;
    }

    private static boolean hasNoBluetooth() {

        try {
            BluetoothAdapter bt_adapter = BluetoothAdapter.getDefaultAdapter();
            // No adapter, or an adapter with an empty name, counts as missing. A failure querying
            // the name is caught and gives false.
            if (bt_adapter == null) {
                return true;
            } else {
                return TextUtils.isEmpty(bt_adapter.getName());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static Boolean hasNoLightSensor(Context context) {
        // Starts true, so a failure to reach the sensor service reports the light sensor as
        // missing.
        boolean has_light = true;
        try {
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            has_light = sm.getDefaultSensor(Sensor.TYPE_LIGHT) == null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return has_light;
    }


    /**
     * Runs cat as a child process, joins the lines with no separator and lowercases them. An
     * IOException gives "". The process is destroyed in every case.
     */
    private static String readCpuInfo() {
        String result = "";
        Process process = null;
        try {
            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);

            process = cmd.start();
            StringBuilder sb = new StringBuilder();
            String readLine;
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            try {
                while ((readLine = responseReader.readLine()) != null) {
                    sb.append(readLine);
                }
            } finally {
                responseReader.close();
            }
            result = sb.toString().toLowerCase();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }

    private static boolean hasIntelOrAmdCpu() {
        String cpuInfo = readCpuInfo();
        // An empty string from a failed read gives false.
        return cpuInfo.contains("intel") || cpuInfo.contains("amd");
    }

    private static boolean hasEmulatorManufacturer() {
        String[] manufacturerList = {"TiantianVM", "Netease", "Genymotion", "Tencent"};
        boolean flag = false;
        // Checks every name without stopping early, using a case-sensitive contains on
        // MANUFACTURER.
        for (String manufacturer : manufacturerList) {
            if (Build.MANUFACTURER.contains(manufacturer)) {
                flag = true;
            }
        }
        return flag;
    }

    //  /dev/socket/genyd
    //   /dev/socket/baseband_genyd.
    private static boolean hasGenyMotionSockets() {
        String[] paths = {
                "/dev/socket/genyd",
                "/dev/socket/baseband_genyd"
        };
        try {
            for (String path : paths) {
                if (new File(path).exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean hasFakeBattery(Context context) {
        // With a null receiver this only returns the last sticky battery intent and registers
        // nothing.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus != null) {
            int voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            // Only both readings being exactly 0 count. Missing extras default to -1 and give
            // false.
            return (voltage == 0 && temperature == 0);
        }
        return false;
    }

    private static boolean hasNoSocialApps(Context context) {
        boolean hasNoSocialApp = false;
        try {
            boolean hasWechat = false;
            boolean hasQQ = false;
            boolean hasWeibo = false;
            boolean hasTaoBao = false;
            boolean hasTianMao = false;
            // The helper's answers are combined with the package scan below, so either source can
            // mark an app present.
            SocialHelper socialHelper = SocialUtil.INSTANCE.socialHelper;

            hasWechat = socialHelper.isWeChatInstalled(context);
            hasQQ = socialHelper.isQQInstalled(context);
            hasWeibo = socialHelper.isWeiboInstalled(context);

            PackageManager pm = context.getPackageManager();
            List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
            if (null != installedPackages) {
                for (int i = 0; i < installedPackages.size(); i++) {
                    String packageName = installedPackages.get(i).packageName;
                    if (packageName.equalsIgnoreCase("com.tencent.mm")) {
                        hasWechat = true;
                    } else if (packageName.equalsIgnoreCase("com.tencent.mobileqq")) {
                        hasQQ = true;
                    } else if (packageName.equalsIgnoreCase("com.sina.weibo")) {
                        hasWeibo = true;
                    } else if (packageName.equalsIgnoreCase("com.taobao.taobao")) {
                        hasTaoBao = true;
                    } else if (packageName.equalsIgnoreCase("com.tmall.wireless")) {
                        hasTianMao = true;
                    }
                }
            }

            // Any one of the five apps clears the flag. An exception anywhere above also leaves it
            // false.
            hasNoSocialApp = !(hasWechat || hasQQ || hasWeibo || hasTaoBao || hasTianMao);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasNoSocialApp;
    }

}
