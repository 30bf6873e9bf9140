// Stand-in for MPAndroidChart's LineDataSet (3.0.0-beta1 API): the points of one line, with its circle colour and fill.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

    protected int circleColor = 0xFF9E9E9E;
    protected boolean drawFilled;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setCircleColor(int color) {
        this.circleColor = color;
    }

    public void setDrawFilled(boolean filled) {
        this.drawFilled = filled;
    }
}
