/*
 * Creates uniquely named JPEG files in the app's external pictures directory and reads whole files
 * into byte arrays. Both methods return null instead of throwing when their I/O fails.
 * ImageUtil.saveBitmapToFile takes its target file from createImageFile, so a null from here
 * reaches its FileOutputStream.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileFactory {

    private FileFactory() {
    }

    /**
     * create a temporary image file at external files directory
     */
    public static File createImageFile(Context context) {
        try {
            // createTempFile adds its own generated digits between the prefix and the .jpeg
            // suffix, so two calls within the same second still get distinct files.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(imageFileName, ".jpeg", storageDir);

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * read the file to bytes by using FileInputStream
     *
     * @return file bytes
     */
    public static byte[] readFileBytes(File file) {
        byte[] buffer;
        try (InputStream in = new FileInputStream(file)) {
            // The buffer length comes from available() on the freshly opened stream, and one read
            // call fills it.
            buffer = new byte[in.available()];
            int ignored = in.read(buffer);
            return buffer;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
