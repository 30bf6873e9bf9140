// Stand-in for MPAndroidChart's BarData (3.0.0-beta1 API): the bar series of a BarChart and their bar width.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {

    protected float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(dataSets);
    }

    public void setBarWidth(float width) {
        this.barWidth = width;
    }
}
