// Stand-in for MPAndroidChart's ColorTemplate: a ready set of colours and a parser for "#RRGGBB".
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {

    public static final int[] MATERIAL_COLORS = {
            0xFF3F51B5, 0xFF4CAF50, 0xFFFFC107, 0xFFF44336
    };

    public static int rgb(String hex) {
        return Color.parseColor(hex);
    }
}
