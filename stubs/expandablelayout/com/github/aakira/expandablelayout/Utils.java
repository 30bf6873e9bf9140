// Stand-in for aakira expandable-layout's Utils: builds the interpolator named by a constant.
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class Utils {

    public static final int LINEAR_INTERPOLATOR = 8;

    /** LINEAR_INTERPOLATOR gives a linear interpolator; any other value the default accelerate-decelerate one. */
    public static TimeInterpolator createInterpolator(int interpolatorType) {
        if (interpolatorType == LINEAR_INTERPOLATOR) {
            return new LinearInterpolator();
        }
        return new AccelerateDecelerateInterpolator();
    }
}
