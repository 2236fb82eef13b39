/*
 * Shows one bitmap in a dialog that is 85% of the screen width and four-thirds as tall. A tap on
 * the image, a tap outside it or the back key all close it.
 */
package com.dranevex.zhiwang.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranevex.zhiwang.R;

public class CommonImageDialog extends Dialog {

    private ImageView imageView;

    public CommonImageDialog(Context context) {
        this(context, R.style.ThemeDialogCustom);
    }

    public CommonImageDialog(Context context, int theme) {
        super(context, theme);

        View root = LayoutInflater.from(context).inflate(R.layout.dialog_bank_safety, null);
        imageView = (ImageView) root.findViewById(R.id.img_bank_safety);

        setContentView(root);
        // Read after setContentView, which gives the root view layout params; inflating with a
        // null parent leaves it none.
        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        layoutParams.width = (int) (0.85f * context.getResources().getDisplayMetrics().widthPixels);
        // Example: a 1080-pixel-wide screen gives a 918 by 1224 box.
        layoutParams.height = (int) (layoutParams.width * 4f / 3f);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        root.setOnClickListener(v -> {
            dismiss();

        });
    }

    /**
     * Can be called any time after construction, because the image view is bound in the
     * constructor.
     */
    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }
}
