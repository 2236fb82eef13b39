/*
 * Creates one shared instance each of five standard Android animation interpolators once, in the
 * static initializer, so callers reuse the same objects instead of allocating new ones.
 */
package com.dranevex.topsnackbar.interpolator;

import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

public class Interpolators {
    public static final Interpolator fastOutSlowIn;
    /**
     * These four fields are package-private, so only fastOutSlowIn can be read from outside this
     * package.
     */
    static final Interpolator fastOutLinearIn;
    static final Interpolator linearOutSlowIn;
    static final Interpolator linear;
    static final Interpolator decelerate;

    public Interpolators() {
    }

    static {
        fastOutSlowIn = new FastOutSlowInInterpolator();
        linear = new LinearInterpolator();
        fastOutLinearIn = new FastOutLinearInInterpolator();
        linearOutSlowIn = new LinearOutSlowInInterpolator();
        decelerate = new DecelerateInterpolator();
    }
}
