// Stand-in for MPAndroidChart's PieEntry (3.0.0-beta1 API): one slice, its value (kept as y) and label.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    private final String label;

    public PieEntry(float value, String label) {
        super(0, value);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
