/*
 * Reports whether the device counts as MIUI: the manufacturer must be xiaomi and the version read
 * from the system build.prop must exceed 7.
 */
package com.dranevex.zhiwang.util;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * MIUI util
 *
 */
public final class MIUIUtil {

    public static boolean isMiui() {
        boolean result = false;
        try {
            // Set before reading the file, so an IOException leaves the manufacturer check alone
            // deciding.
            result = Build.MANUFACTURER.equalsIgnoreCase("xiaomi");
            Properties prop = new Properties();
            try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
                prop.load(in);
            }
            // V12 becomes 12 and passes; a missing property defaults to V1, giving 1, which fails.
            long version = StringUtil.parseLongOrZero(prop.getProperty("ro.miui.ui.version.name","V1").replace("V", ""));
            if (version <= 7) {
                result = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
