/*
 * Wraps FileProvider so files can be shared as content uris under this app's authority. It can
 * also copy content behind a uri into a local file and return that file's shareable uri.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.dranevex.zhiwang.QxfApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * @desc 一些Uri相关的工具类
 */
public class UriUtil {

    private UriUtil() {

    }

    /**
     * 根据给定的File返回对应的为当前app创建的FileProvider的Uri
     *
     * @param file 需要生成uri的对应File
     * @return 对应文件的uri
     */
    public static Uri getUriForFile(File file) {
        // The authority must match the provider declared for the app, and FileProvider rejects
        // files outside its configured paths with IllegalArgumentException.
        return FileProvider.getUriForFile(QxfApplication.getInstance(),
                "com.dranevex.zhiwang.file_provider", file);
    }

    /**
     * 把Content Uri指定的文件内容拷贝到指定文件
     *
     * @param imagePath 需要拷贝的文件uri
     * @param dest 目标文件
     * @return 目标文件的FileProvider Uri，失败时返回null
     */
    public static Uri copyUriToFile(Context context, Uri imagePath, File dest) {
        try {
            // The opened stream is cast to FileInputStream to get a channel. Only file-not-found
            // and I/O failures are caught, and those return null.
            FileInputStream inputStream = (FileInputStream) context.getContentResolver().openInputStream(imagePath);
            try (FileChannel inputChannel = inputStream.getChannel()) {

                try (FileChannel outputChannel = new FileOutputStream(dest).getChannel()) {
                    if (inputChannel != null && outputChannel != null) {
                        // Copies the whole input, from position 0, into dest.
                        outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                        return getUriForFile(dest);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
