// Stand-in for MPAndroidChart's PieData (3.0.0-beta1 API): the one slice series of a PieChart.
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {

    public PieData(PieDataSet dataSet) {
        super(dataSet);
    }
}
