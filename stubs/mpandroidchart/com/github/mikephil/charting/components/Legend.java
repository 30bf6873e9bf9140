// Stand-in for MPAndroidChart's Legend (3.0.0-beta1 API): keeps its place, layout, form and labels.
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

public class Legend extends ComponentBase {

    /**
     * Only two positions exist here; the library's LegendPosition also has RIGHT_OF_CHART and
     * others.
     */
    public enum LegendPosition {
        BELOW_CHART_LEFT, ABOVE_CHART_RIGHT
    }

    public enum LegendOrientation {
        HORIZONTAL, VERTICAL
    }

    public enum LegendForm {
        SQUARE, CIRCLE
    }

    protected LegendPosition position = LegendPosition.BELOW_CHART_LEFT;
    protected LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    protected LegendForm form = LegendForm.SQUARE;
    protected List<String> computedLabels = new ArrayList<>();

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setOrientation(LegendOrientation orientation) {
        this.orientation = orientation;
    }

    public void setForm(LegendForm form) {
        this.form = form;
    }

    public void setComputedLabels(List<String> labels) {
        this.computedLabels = labels;
    }
}
