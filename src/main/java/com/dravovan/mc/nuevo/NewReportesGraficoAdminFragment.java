package com.dravovan.mc.nuevo;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dravovan.mc.R;
import com.dravovan.mc.ReporteGraficoActivity;
import com.dravovan.mc.ReporteGraficoAnualProvider;
import com.dravovan.mc.ReporteGraficoValueFormatter;
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.Constantes;
import com.dravovan.mc.util.JSONParse;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.AxisValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The three charts of ReporteGraficoActivity for the selected year and month, in the new layout.
 * Data comes from two chained requests, annual first and then monthly; the charts are drawn after
 * the monthly answer reports success.
 */
public class NewReportesGraficoAdminFragment extends Fragment {
    private RequestQueue requestQueue;
    private ProgressDialog progressDialog;
    private BarChart barChartMcRealizados;
    private LineChart lineChartCantMails;
    private PieChart pieChartPartSucursales;
    private Spinner spnMes;
    private Spinner spnAño;
    private List<ReporteGraficoAnualProvider> listaReporteGraficoAnual = new ArrayList<>();
    private String noRealizaronMc;
    private String noCumpObj;
    private String cumpObj;

    public static Fragment newInstance() {
        return new NewReportesGraficoAdminFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_reporte_grafico, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requestQueue = Volley.newRequestQueue(getActivity());
        barChartMcRealizados=(BarChart) view.findViewById(R.id.barChartMcRealizados);
        lineChartCantMails=(LineChart) view.findViewById(R.id.lineChartCantMails);
        pieChartPartSucursales=(PieChart) view.findViewById(R.id.pieChartPartSucursales);
        spnMes=(Spinner) view.findViewById(R.id.spnMesReporteGrafico);
        spnAño=(Spinner) view.findViewById(R.id.spnAñoReporteGrafico);

        // Saving a chart as an image is not offered here, so the layout's save buttons are hidden.
        view.findViewById(R.id.btnDescargarGraficoMcRealizados).setVisibility(View.GONE);
        view.findViewById(R.id.btnDescargarGraficoPartSucursales).setVisibility(View.GONE);
        view.findViewById(R.id.btnDescargarGraficoCantMails).setVisibility(View.GONE);

        ArrayAdapter adpMes = ArrayAdapter.createFromResource(getActivity(), R.array.spinner_mes, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spnMes.setAdapter(adpMes);
        getAños();

        ImageButton btnFiltrar=(ImageButton) view.findViewById(R.id.btnFiltrarReporteGrafico);
        if (btnFiltrar != null) {
            btnFiltrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cargarDatos();
                }
            });
        }
        cargarDatos();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.new_main, menu);

        MenuItem itemMenuUsuarios=menu.findItem(R.id.new_menu_usuarios);
        itemMenuUsuarios.setVisible(true);
        MenuItem itemMenuCambiarLayout=menu.findItem(R.id.new_menu_cambiar_layout);
        itemMenuCambiarLayout.setTitle("Layout anterior");
        itemMenuCambiarLayout.setVisible(true);
    }

    /**
     * Fills the year spinner from 2018 up to the current year and selects the current year and
     * month.
     */
    private void getAños() {
        Calendar fechaActual=Calendar.getInstance();
        ArrayAdapter<String> adpAño = new ArrayAdapter<String>(getActivity(), android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        for (int i=Constantes.AÑO_INICIAL_NEW_MC;i<=fechaActual.get(Calendar.YEAR);i++) {
            adpAño.add(String.valueOf(i));
        }
        spnAño.setAdapter(adpAño);
        spnAño.setSelection(adpAño.getPosition(String.valueOf(fechaActual.get(Calendar.YEAR))));
        spnMes.setSelection(fechaActual.get(Calendar.MONTH));
    }

    private void cargarDatos() {
        // Dismissed by the monthly answer or by either error listener.
        progressDialog=ProgressDialog.show(getActivity(),"Obteniendo datos","Cargando datos, por favor espere.");
        getDatosAnual();
    }

    /**
     * First of the two chained requests. Any answer goes on to getDatosMensual; on success != 1
     * the list from the previous load is kept.
     */
    private void getDatosAnual() {
        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_GET_REPORTE_GRAFICO_ANUAL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONParse pj=new JSONParse(response);
                pj.parseJSON(19);
                if (pj.success==1) {
                    listaReporteGraficoAnual=pj.listaReporteGraficoAnual;
                }
                getDatosMensual();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mostrarError(error);
            }
        }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params=new HashMap<String, String>();
                params.put("anio", spnAño.getSelectedItem().toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Second request. It loads the three pie chart counts and then draws all three charts.
     */
    private void getDatosMensual() {
        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_GET_REPORTE_GRAFICO_MENSUAL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONParse pj=new JSONParse(response);
                pj.parseJSON(20);
                progressDialog.dismiss();
                if (pj.success==1) {
                    noRealizaronMc=pj.noRealizaronMc;
                    noCumpObj=pj.noCumpObj;
                    cumpObj=pj.cumpObj;

                    initBarChart(barChartMcRealizados);
                    initPieChart(pieChartPartSucursales);
                    initLineChart(lineChartCantMails);
                } else {
                    Toast.makeText(getActivity(), "No hay datos cargados para la fecha seleccionada", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mostrarError(error);
            }
        }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params=new HashMap<String, String>();
                params.put("anio", spnAño.getSelectedItem().toString());
                // The month is sent as the spinner's displayed text, as ReporteGraficoActivity does.
                params.put("mes", spnMes.getSelectedItem().toString());
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1.0f));
        requestQueue.add(request);
    }

    private void mostrarError(VolleyError error) {
        Log.v("json", "Error: " + error.getMessage());
        progressDialog.dismiss();

        CheckInternet checkInternet=new CheckInternet();
        if (!checkInternet.isNetworkAvailable(getActivity())) {
            checkInternet.mostrarMensajeErrorConexion(getActivity(),1);
        } else if (error.getMessage()==null) {
            checkInternet.mostrarMensajeErrorConexion(getActivity(),2);
        } else {
            Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One bar per month from listaReporteGraficoAnual, which must be sorted by month ("1" to
     * "12"). Months after the last one returned get no bar.
     */
    private void initBarChart(BarChart barChart) {
        List<BarEntry> barEntries = new ArrayList<>();
        for (int i = 0, index = 0; i < 12; i++) {
            if (index >= listaReporteGraficoAnual.size()) {
                i = 20;
            } else {
                if (listaReporteGraficoAnual.get(index).getMes().contentEquals(String.valueOf(i + 1))) {
                    barEntries.add(new BarEntry(Float.parseFloat(listaReporteGraficoAnual.get(index).getMes()) - 1, Float.parseFloat(listaReporteGraficoAnual.get(index).getCantMc())));
                    index++;
                } else {
                    barEntries.add(new BarEntry(i, 0));
                }
            }
        }

        BarDataSet barDataSet = new BarDataSet(barEntries, "MC por Mes");
        barDataSet.setColors(ColorTemplate.MATERIAL_COLORS);
        barChart.getLegend().setEnabled(false);

        XAxis xAxis = barChart.getXAxis();
        xAxis.setLabelRotationAngle(315);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorGrisTexto));
        xAxis.setValueFormatter(formatterMeses());
        barChart.getAxisRight().setDrawLabels(false);

        BarData barData = new BarData(barDataSet);
        barData.setBarWidth(0.9f);
        barData.setValueFormatter(new ReporteGraficoValueFormatter(ReporteGraficoValueFormatter.GRAFICO_BARRA));
        barChart.setData(barData);
        barChart.setFitBars(true);
        barChart.setDescription("MC por Mes");
        barChart.setDescriptionTextSize(10);
        barChart.setDescriptionColor(ContextCompat.getColor(getActivity(), R.color.colorGrisTexto));
        barChart.animateXY(500, 1000);
        barChart.invalidate();
    }

    /**
     * Each category's share of the sum of the three counts, shown as a percentage.
     */
    private void initPieChart(PieChart pieChart) {
        List<String> strLegend = new ArrayList<>();
        strLegend.add(ReporteGraficoActivity.NO_REALIZARON_MC);
        strLegend.add(ReporteGraficoActivity.NO_CUMP_OBJ);
        strLegend.add(ReporteGraficoActivity.CUMP_OBJ);

        List<PieEntry> entries = new ArrayList<>();
        float cantTotalMc = Float.parseFloat(noRealizaronMc) + Float.parseFloat(noCumpObj) + Float.parseFloat(cumpObj);
        entries.add(new PieEntry(Float.parseFloat(cumpObj) / cantTotalMc, ReporteGraficoActivity.CUMP_OBJ));
        entries.add(new PieEntry(Float.parseFloat(noCumpObj) / cantTotalMc, ReporteGraficoActivity.NO_CUMP_OBJ));
        entries.add(new PieEntry(Float.parseFloat(noRealizaronMc) / cantTotalMc, ReporteGraficoActivity.NO_REALIZARON_MC));

        PieDataSet pieDataSet = new PieDataSet(entries, "");
        pieDataSet.setColors(ColorTemplate.MATERIAL_COLORS);

        Legend legend = pieChart.getLegend();
        legend.setTextColor(Color.BLACK);
        legend.setPosition(Legend.LegendPosition.ABOVE_CHART_RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        // The data set label is empty and entry labels are hidden, so the legend labels are set here.
        legend.setComputedLabels(strLegend);
        legend.setForm(Legend.LegendForm.CIRCLE);

        PieData pieData = new PieData(pieDataSet);
        pieData.setValueFormatter(new ReporteGraficoValueFormatter(ReporteGraficoValueFormatter.GRAFICO_CIRCULAR));
        pieData.setValueTextColor(ContextCompat.getColor(getActivity(), R.color.colorGrisTexto));
        pieData.setValueTextSize(14);

        pieChart.setData(pieData);
        pieChart.setDescription("Participacion Sucursales");
        pieChart.setDrawEntryLabels(false);
        pieChart.setDescriptionColor(ContextCompat.getColor(getActivity(), R.color.colorGrisTexto));
        pieChart.setDrawHoleEnabled(true);
        pieChart.animateXY(500, 1000);
        pieChart.invalidate();
    }

    /**
     * Same month walk as initBarChart, with the mail counts. The line is labelled with the
     * selected year.
     */
    private void initLineChart(LineChart lineChart) {
        List<Entry> entries = new ArrayList<>();
        for (int i = 0, index = 0; i < 12; i++) {
            if (index >= listaReporteGraficoAnual.size()) {
                i = 20;
            } else {
                if (listaReporteGraficoAnual.get(index).getMes().contentEquals(String.valueOf(i + 1))) {
                    entries.add(new Entry(Float.parseFloat(listaReporteGraficoAnual.get(index).getMes()) - 1, Float.parseFloat(listaReporteGraficoAnual.get(index).getCantMails())));
                    index++;
                } else {
                    entries.add(new Entry(i, 0));
                }
            }
        }

        LineDataSet lineDataSet = new LineDataSet(entries, spnAño.getSelectedItem().toString());
        lineDataSet.setColor(ColorTemplate.rgb("#3F51B5"));
        lineDataSet.setCircleColor(ColorTemplate.rgb("#3F51B5"));
        lineDataSet.setDrawFilled(true);

        Legend legend = lineChart.getLegend();
        legend.setEnabled(true);
        legend.setTextColor(Color.BLACK);
        legend.setForm(Legend.LegendForm.CIRCLE);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setLabelRotationAngle(315);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorGrisTexto));
        xAxis.setValueFormatter(formatterMeses());
        lineChart.getAxisRight().setDrawLabels(false);

        LineData lineData = new LineData(lineDataSet);
        lineData.setValueFormatter(new ReporteGraficoValueFormatter(ReporteGraficoValueFormatter.GRAFICO_LINEAL));

        lineChart.setData(lineData);
        lineChart.setDescription("Cant mails por Mes");
        lineChart.setDescriptionTextSize(10);
        lineChart.setDescriptionColor(ContextCompat.getColor(getActivity(), R.color.colorGrisTexto));
        lineChart.invalidate();
    }

    /**
     * X axis labels ENE to DIC; the x value is the month index 0 to 11.
     */
    private AxisValueFormatter formatterMeses() {
        final String[] mes = new String[]{"ENE", "FEB", "MAR", "ABR", "MAY", "JUN", "JUL", "AGO", "SEP", "OCT", "NOV", "DIC"};
        return new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return mes[(int) value];
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        };
    }
}
