package com.tencent.tauth;

/** Stand-in for the QQ SDK's result listener (the QQ SDK is not available here). */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
