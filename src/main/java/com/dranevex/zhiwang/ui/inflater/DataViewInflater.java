/*
 * Contract for building a view from a context, a parent and one data item.
 */
package com.dranevex.zhiwang.ui.inflater;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface DataViewInflater<T> {
    View inflateView(Context context, ViewGroup parent, T data);
}
