// Stand-in for MPAndroidChart's PieChart (3.0.0-beta1 API): keeps data, draws a plain placeholder.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

/**
 * The library's PieChart extends PieRadarChartBase; this stub extends Chart directly.
 */
public class PieChart extends Chart<PieData> {

    protected boolean drawEntryLabels = true;
    protected boolean drawHole = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawEntryLabels(boolean enabled) {
        this.drawEntryLabels = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.drawHole = enabled;
    }
}
