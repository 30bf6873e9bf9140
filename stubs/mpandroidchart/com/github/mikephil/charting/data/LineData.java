// Stand-in for MPAndroidChart's LineData (3.0.0-beta1 API): the line series of a LineChart.
package com.github.mikephil.charting.data;

public class LineData extends ChartData<LineDataSet> {

    public LineData(LineDataSet... dataSets) {
        super(dataSets);
    }
}
