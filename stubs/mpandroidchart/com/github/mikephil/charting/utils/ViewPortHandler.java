// Stand-in for MPAndroidChart's ViewPortHandler: the chart's drawing area. The placeholder drawing needs
// nothing from it; a chart only hands its own to the value formatters.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
