/*
 * Shows a bottom sheet with three choices for changing the avatar: take a photo, pick a picture,
 * or cancel. Each button is handled by the dialog's own onClick. It first dismisses the sheet,
 * then forwards the choice to an optional OnAvatarChangeListener.
 */
package com.dranevex.zhiwang.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;
import android.widget.Button;

import com.dranevex.zhiwang.R;

/**
 * 修改头像的对话框
 *
 */
public class AvatarChangeDialog extends BottomSheetDialog implements View.OnClickListener {

    private Button pickPictureButton;
    private Button takePhotoButton;
    private Button cancelButton;
    /**
     * This may stay null. Clicks then only close the sheet.
     */
    private OnAvatarChangeListener avatarChangeListener;

    public AvatarChangeDialog(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        setContentView(R.layout.dialog_avatar_change);

        takePhotoButton = findViewById(R.id.change_avatar_take_a_photo);
        pickPictureButton = findViewById(R.id.change_avatar_pick_a_picture);
        cancelButton = findViewById(R.id.change_avatar_cancel);

        // All three buttons share one handler, which tells them apart by view id.
        takePhotoButton.setOnClickListener(this);
        pickPictureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setAvatarChangeListener(OnAvatarChangeListener avatarChangeListener) {
        this.avatarChangeListener = avatarChangeListener;
    }

    @Override
    public void onClick(View v) {
        // The sheet is dismissed before the listener runs. This happens on every click, including
        // ids that match no case.
        dismiss();

        switch (v.getId()) {
            // Take-photo calls onTakePhotoClick, pick-picture calls onPickPictureClick, and
            // cancel calls onCancelClick. The mapping is by button id.
            case R.id.change_avatar_take_a_photo:
                if (avatarChangeListener != null) {
                    avatarChangeListener.onTakePhotoClick();
                }
                break;
            case R.id.change_avatar_pick_a_picture:
                if (avatarChangeListener != null) {
                    avatarChangeListener.onPickPictureClick();
                }
                break;
            case R.id.change_avatar_cancel:
                if (avatarChangeListener != null) {
                    avatarChangeListener.onCancelClick();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callbacks run after the sheet has already been dismissed.
     */
    public interface OnAvatarChangeListener {
        /**
         * 拍照上传
         */
        void onTakePhotoClick();

        /**
         * 从相册上传
         */
        void onPickPictureClick();

        /**
         * 取消
         */
        void onCancelClick();

    }
}
