/*
 * Two-level bitmap cache for Volley's ImageLoader: an in-memory LRU keyed by the request key,
 * backed by files in the app cache directory named by the MD5 of that key. putBitmap writes to
 * both levels. getBitmap checks memory first, then decodes the file and puts the result back into
 * memory. removeBitmap clears both levels for the key built by defaultCacheKey, so it reaches only
 * entries stored under that default width, height and scale type.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

/**
 * a cache save image both memory and storage
 */
public class ImageCache implements ImageLoader.ImageCache {

    private LruCache<String, Bitmap> memoryCache;
    private Context context;

    public ImageCache(Context context) {
        // Budget in bytes: a tenth of the heap limit, e.g. about 25.6 MB for 256 MB.
        this(context, (int) (Runtime.getRuntime().maxMemory() / 10));
    }

    public ImageCache(Context context, int maxSize) {
        memoryCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Entry sizes are byte counts, which makes maxSize a byte budget; e.g. before
                // KITKAT a 100x100 ARGB_8888 bitmap counts 400 row bytes times 100 rows, 40000.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                    return value.getRowBytes() * value.getHeight();
                } else {
                    return value.getAllocationByteCount();
                }
            }
        };
        this.context = context;
    }

    @Override
    public Bitmap getBitmap(String url) {

        Bitmap bitmap = null;

        bitmap = memoryCache.get(url);
        if (null != bitmap) {
            return bitmap;
        }

        String key = Md5Util.md5(url);
        File cacheFile = new File(context.getCacheDir() + "/" + key);
        if (cacheFile.exists()) {
            Log.debug("img load from file# " + url);
            // Runs before decodeFile so memory-cache entries can be evicted ahead of the decode,
            // using the file's byte length as the size estimate.
            ensureCacheSpace(cacheFile);
            bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
            if (null != bitmap) {
                memoryCache.put(url, bitmap);
                return bitmap;
            }
        }
        return null;
    }


    private void ensureCacheSpace(@NonNull File file) {

        if(file.length() > Integer.MAX_VALUE){
            return;
        }

        int fileSize  = (int)file.length();
        Runtime runtime = Runtime.getRuntime();
        int availableMemory = (int)(runtime.maxMemory() - runtime.totalMemory());

        // Nothing is evicted while the file is smaller than the heap room still available
        // (maxMemory minus totalMemory), nor when the file exceeds the whole cache budget.
        if(fileSize < availableMemory){
            return;
        }

        if (fileSize > memoryCache.maxSize()) {
            return;
        }

        int memory = memoryCache.maxSize() - memoryCache.size();

        // When the cache's unused budget exceeds the file, the cache is trimmed to its size plus
        // the heap room minus the file minus 1024, clamped at 0; e.g. size 5 MB, room 2 MB and
        // file 3 MB give 4 MB minus 1024 bytes. Otherwise it is trimmed to maxSize minus the file
        // length.
        if (memory > fileSize) {
            int resize = memoryCache.size() + availableMemory - fileSize - 1024;
            if(resize <=0){
                resize = 0;
            }
            memoryCache.trimToSize(resize);
        } else {
            memoryCache.trimToSize(memoryCache.maxSize() - fileSize);
        }
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        Log.debug("image_cache_info", "put bitmap\t" + url);

        memoryCache.put(url,bitmap);

        FileOutputStream out = null;

        try {
            String key = Md5Util.md5(url);
            File cacheFile = new File(context.getCacheDir() + "/" + key);
            out = new FileOutputStream(cacheFile);

            // The format follows the URL text: .png or .PNG anywhere in it selects PNG, anything
            // else JPEG, both at quality 100.
            if(url.contains(".png") || url.contains(".PNG")){
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }

            out.flush();
            out.close();
            Log.debug("img save to file# " + url);
        } catch (Exception e) {
           e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public void removeBitmap(String key){
        // The argument is the bare URL; it is rebuilt with width 0, height 0 and CENTER_INSIDE
        // before the memory entry and the file are cleared.
        String url = defaultCacheKey(key);
        memoryCache.remove(url);

        String md5Code = Md5Util.md5(url);
        File cacheFile = new File(context.getCacheDir() + "/" + md5Code);
        if(cacheFile.exists()){
            cacheFile.delete();
        }
    }

    public static String buildCacheKey(String url, int maxWidth, int maxHeight,
                                       ImageView.ScaleType scaleType) {
        // The key layout is #W, width, #H, height, #S, scale-type ordinal, then the URL; e.g.
        // width 200, height 100 and ordinal 3 give #W200#H100#S3 followed by the URL.
        StringBuilder builder = new StringBuilder(url.length() + 12);
        builder.append("#W").append(maxWidth);
        builder.append("#H").append(maxHeight);
        builder.append("#S").append(scaleType.ordinal());
        builder.append(url);
        return builder.toString();
    }

    public static String defaultCacheKey(String url) {
        return buildCacheKey(url, 0, 0, ImageView.ScaleType.CENTER_INSIDE);
    }
}
