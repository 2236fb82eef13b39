/*
 * Reads a channel tag from the app's own installed package file by scanning its zip entries for
 * the first name beginning with "META-INF/channel_". getChannelName takes the channel from the
 * entry name itself, while readChannelMap parses that entry's contents as key=value lines. Both
 * open the package from the application's sourceDir and release it through closeQuietly.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ChannelUtil {
    public static String getChannelName(Context context, String defaultChannel) {
        String channel = defaultChannel;

        ZipFile zf = null;
        try {
            String sourceDir = context.getApplicationInfo().sourceDir;
            zf = new ZipFile(sourceDir);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Only the first match in enumeration order counts, e.g. "META-INF/channel_abc"
                // yields "abc".
                if (entryName.startsWith("META-INF/channel_")) {
                    channel = entryName.substring("META-INF/channel_".length());
                    break;
                }
            }
        } catch (Exception e) {
            // On any failure, such as an unreadable package, the caller's defaultChannel is
            // returned unchanged.
            e.printStackTrace();
        } finally {
            closeQuietly(zf);
        }

        return channel;
    }

    public static Map<String, String> readChannelMap(Context context) {
        ZipFile zf = null;
        try {
            String sourceDir = context.getApplicationInfo().sourceDir;
            zf = new ZipFile(sourceDir);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // Only the first matching entry is parsed; the method returns from inside the
                // loop.
                if (!entryName.startsWith("META-INF/channel_")) {
                    continue;
                }

                Map<String, String> channelMap = new HashMap<>();
                InputStream inputStream = zf.getInputStream(entry);
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Splitting on every "=" means "a=b=c" yields three parts and is skipped, as
                    // is any line without "=".
                    String[] parts = line.split("=");
                    if (parts.length == 2) {
                        channelMap.put(parts[0], parts[1]);
                    }
                }

                return channelMap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(zf);
        }

        // An empty map is returned when no entry matches or reading fails.
        return new HashMap<>();
    }

    /**
     * Accepts null because the ZipFile constructor may throw before the field is assigned.
     */
    private static void closeQuietly(ZipFile zf) {
        if (zf != null) {
            try {
                zf.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
