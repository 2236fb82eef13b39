/*
 * Abstract support Fragment adding no members, a common supertype for subclasses.
 */
package com.dranevex.zhiwang.fragment;

import android.support.v4.app.Fragment;

public abstract  class BaseWelComeFragment extends Fragment {
}
