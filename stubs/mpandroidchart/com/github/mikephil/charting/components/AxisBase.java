// Stand-in for MPAndroidChart's AxisBase: keeps the settings and label formatter an axis is given.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

public abstract class AxisBase extends ComponentBase {

    protected boolean drawGridLines = true;
    protected boolean drawLabels = true;
    protected AxisValueFormatter valueFormatter;

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public void setValueFormatter(AxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }
}
