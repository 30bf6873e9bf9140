package com.dravovan.mc;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats the numbers drawn on the report charts, with the pattern chosen once per chart kind in
 * the constructor: whole counts for the bar and line charts, and percentages with one decimal for
 * the pie.
 */
public class ReporteGraficoValueFormatter implements ValueFormatter {
    /** decimalformat for formatting */
    protected DecimalFormat mFormat;
    public static final int GRAFICO_BARRA = 0;
    public static final int GRAFICO_CIRCULAR = 1;
    public static final int GRAFICO_LINEAL = 2;
    private int graficoSeleccionado;

    public ReporteGraficoValueFormatter(int grafico) {
        graficoSeleccionado = grafico;
        // Separators are fixed here so values print the same whatever the device locale, e.g. 1234
        // prints as "1.234".
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');

        switch (grafico) {
            case GRAFICO_BARRA:
                this.mFormat = new DecimalFormat("###,###,##0", symbols);
                break;
            case GRAFICO_CIRCULAR:
                // The % suffix multiplies by 100, so a pie share of 0.25 prints as "25,0%".
                this.mFormat = new DecimalFormat("###,###,##0.0%", symbols);
                break;
            case GRAFICO_LINEAL:
                this.mFormat = new DecimalFormat("###,###,##0", symbols);
                break;
        }
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex,ViewPortHandler viewPortHandler) {
        //Si es un grafico de tortas y el valor de la categoria es 0, no se muestra el valor.
        if (value == 0 && graficoSeleccionado == GRAFICO_CIRCULAR) {
            return "";
        } else {
            return mFormat.format(value);
        }
    }
}
