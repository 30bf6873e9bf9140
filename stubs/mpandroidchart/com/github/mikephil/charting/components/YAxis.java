// Stand-in for MPAndroidChart's YAxis: a value axis; keeps only what AxisBase keeps.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
