/*
 * Shows three charts for a chosen year and month: a bar chart and a line chart fed by the year's
 * rows, and a pie chart fed by three monthly counts. cargarDatos opens a progress dialog and sends
 * the annual request, and only the annual answer sends the monthly request, so the annual list is
 * filled before the monthly answer draws. The drawing itself is done by static methods of
 * ReporteGraficoActivity. A failed request, or a monthly answer without success, closes the dialog
 * and clears all three charts.
 */
package com.dravovan.mc.nuevo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.Constantes;
import com.dravovan.mc.util.JSONParse;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;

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
    /**
     * Created in onViewCreated, so each new view gets a new queue; it is handed to
     * CheckInternet.detenerPedidos when that view is destroyed.
     */
    private RequestQueue requestQueue;
    /**
     * Shared by cargarDatos, the monthly answer and mostrarError: each load replaces it with a new
     * dialog, and whichever callback ends the chain dismisses it.
     */
    private ProgressDialog progressDialog;
    private BarChart barChartMcRealizados;
    private LineChart lineChartCantMails;
    private PieChart pieChartPartSucursales;
    private Spinner spnMes;
    private Spinner spnAño;
    /**
     * Set by the annual answer (a new empty list when success is not OK) and read by the monthly
     * answer for the bar and line charts.
     */
    private List<ReporteGraficoAnualProvider> listaReporteGraficoAnual = new ArrayList<>();
    /**
     * The three pie chart values, copied as strings from a successful monthly answer and passed
     * unchanged to initPieChart.
     */
    private String noRealizaronMc;
    private String noCumpObj;
    private String cumpObj;

    public static Fragment newInstance() {
        return new NewReportesGraficoAdminFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the activity_reporte_grafico layout, so every id looked up in onViewCreated
        // belongs to that layout.
        return inflater.inflate(R.layout.activity_reporte_grafico, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called.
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

        // The month adapter must be set before getAños, which selects a position in it.
        ArrayAdapter adpMes = ArrayAdapter.createFromResource(getActivity(), R.array.spinner_mes, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spnMes.setAdapter(adpMes);
        getAños();

        ImageButton btnFiltrar=(ImageButton) view.findViewById(R.id.btnFiltrarReporteGrafico);
        // findViewById gives null when the inflated layout has no view with that id, so the
        // listener is set only when the button exists.
        if (btnFiltrar != null) {
            btnFiltrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cargarDatos();
                }
            });
        }
        // Loads the current year and month as soon as the view is ready, without waiting for the
        // filter button.
        cargarDatos();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops the items already in the menu before inflating new_main, so only this set of items
        // shows.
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
        // The loop ends at the current year, so that year is the last entry and getPosition below
        // finds it whenever the start constant is not later than it.
        for (int i=Constantes.AÑO_INICIAL_NEW_MC;i<=fechaActual.get(Calendar.YEAR);i++) {
            adpAño.add(String.valueOf(i));
        }
        spnAño.setAdapter(adpAño);
        spnAño.setSelection(adpAño.getPosition(String.valueOf(fechaActual.get(Calendar.YEAR))));
        // Calendar.MONTH is zero-based, so in March this selects position 2, the third entry of
        // spinner_mes.
        spnMes.setSelection(fechaActual.get(Calendar.MONTH));
    }

    private void cargarDatos() {
        // Dismissed by the monthly answer or by either error listener.
        progressDialog=ProgressDialog.show(getActivity(),"Obteniendo datos","Cargando datos, por favor espere.");
        getDatosAnual();
    }

    /**
     * First of the two chained requests. Any answer goes on to getDatosMensual; on success != 1
     * the year has no monthly rows, so the list is emptied.
     */
    private void getDatosAnual() {
        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_GET_REPORTE_GRAFICO_ANUAL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONParse pj=new JSONParse(response);
                pj.parseJSON(Constantes.TABLA_GET_REPORTE_GRAFICO_ANUAL);
                if (pj.success==Constantes.SUCCESS_OK) {
                    // The parser's list is kept as is; the monthly answer later reads it for both
                    // the bar and the line chart.
                    listaReporteGraficoAnual=pj.listaReporteGraficoAnual;
                } else {
                    listaReporteGraficoAnual=new ArrayList<>();
                }
                getDatosMensual();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An annual error ends the chain: the monthly request is never sent, and
                // mostrarError clears the charts.
                mostrarError(error);
            }
        }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params=new HashMap<String, String>();
                params.put("anio", spnAño.getSelectedItem().toString());
                return params;
            }
        };
        // 10000 ms timeout and zero retries: one attempt only, and after ten seconds without an
        // answer the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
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
                pj.parseJSON(Constantes.TABLA_GET_REPORTE_GRAFICO_MENSUAL);
                // Dismissed before success is checked, so the dialog closes on either outcome.
                progressDialog.dismiss();
                if (pj.success==Constantes.SUCCESS_OK) {
                    noRealizaronMc=pj.noRealizaronMc;
                    noCumpObj=pj.noCumpObj;
                    cumpObj=pj.cumpObj;

                    // Bar and line charts come from the annual list and the pie chart from the
                    // monthly counts; the line chart also gets the selected year as text.
                    ReporteGraficoActivity.initBarChart(barChartMcRealizados, listaReporteGraficoAnual);
                    ReporteGraficoActivity.initPieChart(pieChartPartSucursales, noRealizaronMc, noCumpObj, cumpObj);
                    ReporteGraficoActivity.initLineChart(lineChartCantMails, listaReporteGraficoAnual, spnAño.getSelectedItem().toString());
                } else {
                    Toast.makeText(getActivity(), "No hay datos cargados para la fecha seleccionada", Toast.LENGTH_SHORT).show();
                    // Clears all three charts, including the annual data, because drawing happens
                    // only when the monthly answer reports success.
                    vaciarDatos();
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
        // Same single ten-second attempt as the annual request.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    private void mostrarError(VolleyError error) {
        Log.v("json", "Error: " + error.getMessage());
        progressDialog.dismiss();

        CheckInternet checkInternet=new CheckInternet();
        // Three cases, checked in order: no network at all; a network but an error without a
        // message; and an error whose message is shown in a toast.
        if (!checkInternet.isNetworkAvailable(getActivity())) {
            checkInternet.mostrarMensajeErrorConexion(getActivity(),CheckInternet.ERR_CONEXION);
        } else if (error.getMessage()==null) {
            checkInternet.mostrarMensajeErrorConexion(getActivity(),CheckInternet.ERR_CONEXION_LENTA);
        } else {
            Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
        }
        // Runs for every error of either request, so after a failure the charts keep no figures
        // from an earlier selection.
        vaciarDatos();
    }

    /**
     * Empties the three charts; called after any request error and after a monthly answer without
     * success.
     */
    private void vaciarDatos() {
        barChartMcRealizados.clear();
        lineChartCantMails.clear();
        pieChartPartSucursales.clear();
    }
}
