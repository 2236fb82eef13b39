/*
 * Image helpers built on Volley, ZXing and the Android graphics classes. loadShareImageWithQr
 * validates its inputs and fetches the image through the shared ImageLoader. It then places that
 * image and a QR code from createQrCode into an inflated layout, renders the layout off-screen
 * into a bitmap and hands it to the listener. The QR builders turn a ZXing BitMatrix into a pixel
 * array. The other methods rescale, pad or save bitmaps, and saveBitmapToFile takes its target
 * from FileFactory.createImageFile.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.http.RequestManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Map;

public class ImageUtil {

    private ImageUtil() {
    }

    public interface OnQrImageLoadingListener {

        void onSuccess(Bitmap image);

        void onFailure(String errorMsg);
    }

    /**
     * combine the specified shareImageUrl and shareQrCodeText into a bitmap
     */
    public static void loadShareImageWithQr(@NonNull final Context context,
                                            @Nullable final String shareImageUrl,
                                            @Nullable final String shareQrCodeText,
                                            @Nullable final OnQrImageLoadingListener listener) {

        // Each failed check reports a reason string to the listener, if there is one, and returns
        // before any request is made.
        if (context == null) {
            if (listener != null) {
                listener.onFailure("Context can't be null");
            }
            return;
        }

        if (TextUtils.isEmpty(shareImageUrl)) {
            if (listener != null) {
                listener.onFailure("Image url can't be empty");
            }
            return;
        }

        if (TextUtils.isEmpty(shareQrCodeText)) {
            if (listener != null) {
                listener.onFailure("Qr content can't be empty");
            }
            return;
        }

        RequestManager.getImageLoader().get(shareImageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                Bitmap shareBitmap = response.getBitmap();
                // A response with a null bitmap is ignored. Volley's ImageLoader delivers such an
                // immediate response first when the image is not cached, and the later response
                // carries the bitmap.
                if (shareBitmap != null) {
                    // Inflated without a parent, so the view exists only to be measured, laid out
                    // and drawn here.
                    View item =
                            LayoutInflater.from(context).inflate(R.layout.layout_share_image_with_qr, null);
                    ImageView image = (ImageView) item.findViewById(R.id.share_image);
                    ImageView qr = (ImageView) item.findViewById(R.id.share_qr);
                    image.setImageBitmap(BitmapResizeUtil.resizeToBitmapWidth(context, shareBitmap));
                    qr.setImageBitmap(createQrCode(context, shareQrCodeText));
                    // UNSPECIFIED specs let the layout take its natural size, and that measured
                    // size becomes both the output bitmap's size and the layout bounds.
                    item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    // RGB_565 has no alpha channel and uses two bytes per pixel.
                    Bitmap result = Bitmap.createBitmap(item.getMeasuredWidth(), item.getMeasuredHeight(),
                            Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(result);
                    // The layout call must come before draw, because measuring alone does not give
                    // the view its bounds.
                    item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
                    item.draw(canvas);
                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    // The message is passed on as it comes from the VolleyError, even when it is
                    // null.
                    listener.onFailure(error.getMessage());
                }
            }
        });
    }

    /**
     * Creates a qr code with the given content
     */
    public static Bitmap createQrCode(@NonNull Context context, @NonNull String content) {
        try {
            // The requested width and height both come from the margin_80 dimension, so the code
            // is square at that pixel size.
            int size = context.getResources().getDimensionPixelSize(R.dimen.margin_80);
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 0 removes the quiet zone ZXing adds by default, so the modules reach the
            // bitmap edges.
            hints.put(EncodeHintType.MARGIN,0);
            BitMatrix result = new com.google.zxing.MultiFormatWriter()
                    .encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int width = result.getWidth();
            int height = result.getHeight();
            // The array is row-major: pixel (x, y) sits at y * width + x, the same stride that
            // setPixels receives below.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y)
                            ? ContextCompat.getColor(context, android.R.color.black)
                            : ContextCompat.getColor(context, android.R.color.white);
                }
            }
            // ARGB_4444 stores two bytes per pixel, and the pure black and white written here
            // survive that reduced depth.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Creates a qr code with logo, the given content
     */
    public static Bitmap createQrCodeWithLogo(@NonNull Context context, @NonNull String content,@NonNull Bitmap logo) {
        try {
            int size = context.getResources().getDimensionPixelSize(R.dimen.margin_80);

            //配置参数
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN,0);

            BitMatrix result = new com.google.zxing.MultiFormatWriter()
                    .encode(content, BarcodeFormat.QR_CODE, size, size, hints);

            int width = result.getWidth();
            int height = result.getHeight();

            int halfW = width / 2;
            int halfH = height / 2;

            //缩放logo
            Matrix matrix = new Matrix();
            // Scales the logo so each side becomes size/5 pixels regardless of its aspect ratio;
            // e.g. at size 240 a 200x100 logo scales by 0.24 and 0.48 to 48x48.
            matrix.setScale(size/5.0f/logo.getWidth(),size/5.0f/logo.getHeight());
            Bitmap scalingLogo = Bitmap.createBitmap(logo,0,0,logo.getWidth(),logo.getHeight(),matrix,false);

            // The logo window extends size/10 on each side of the midpoint. E.g. size 240 with
            // halfW 120 gives margins of 24, and the window covers x from 97 to 143, which reads
            // logo columns 1 to 47.
            int marginW = size/10;
            int marginH = size/10;

            int[] pixels = new int[size * size];
            // Pixels inside the centre window take the scaled logo's pixels, shifted so the
            // window's corner maps to the logo's origin. All other pixels are opaque black or
            // white from the matrix.
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (x > halfW - marginW && x < halfW + marginW
                            && y > halfH - marginH && y < halfH + marginH) {
                        pixels[y * width + x] = scalingLogo.getPixel(x - halfW + marginW,
                                y - halfH + marginH);
                    } else {
                        if (result.get(x, y)) {
                            pixels[y * size + x] = 0xff000000;
                        } else {
                            pixels[y * size + x] = 0xffffffff;
                        }
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shrinks the bitmap by 2 * padding in each dimension and draws it at (padding, padding) on a
     * white canvas of the original size. E.g. 100x100 with padding 10 becomes an 80x80 image
     * inside a 10 px white border.
     */
    public static Bitmap addWhitePadding(Bitmap originalBitmap, int padding){
        if(originalBitmap == null){
            return null;
        }
        int w = originalBitmap.getWidth();
        int h = originalBitmap.getHeight();

        //w*dw/w= w- padding*2 ==> dw = w- padding*2
        // h*dh/h= h- padding*2 ==> dh = h- padding*2

        int padding2 = padding * 2;
        float dw = w - padding2;
        float dh = h - padding2;

        Matrix matrix = new Matrix();
        matrix.postScale(dw*1.0f/w, dh*1.0f/h);
        Bitmap scalingLogo = Bitmap.createBitmap(originalBitmap, 0, 0, w, h, matrix, true);
        Bitmap newB = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newB);
        cv.drawRGB(255, 255, 255);
        cv.drawBitmap(scalingLogo, padding, padding, null);
        return newB;
    }

    /**
     * Writes a JPEG at quality 90 and returns the file, or null when writing throws an
     * IOException.
     */
    public static File saveBitmapToFile(Context context, Bitmap bmp) {
        File file = FileFactory.createImageFile(context);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return file;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the smaller of the two axis ratios so the result fits both limits while keeping its
     * aspect ratio. E.g. 400x200 into 100x100 gives min(0.25, 0.5) = 0.25 and a 100x50 bitmap.
     * Ratios above 1 enlarge the bitmap.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        float ratio = Math.min(((float) maxWidth) / originWidth, ((float) maxHeight) / originHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        return Bitmap.createBitmap(bitmap, 0, 0, originWidth, originHeight, matrix, true);
    }
}
