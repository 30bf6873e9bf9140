package com.dravovan.mc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.dravovan.mc.util.CheckInternet;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

/**
 * Shows three charts for the selected year and month. Data comes from two chained POST requests,
 * annual first and then monthly, and the charts are drawn only after the monthly answer reports
 * success.
 */
public class ReporteGraficoActivity extends AppCompatActivity {
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
    /**
     * Values stored in graficoSeleccionado. 0 matches none of them, so descargarGrafico would then
     * show the save error toast.
     */
    private static final int BAR_CHART_GRAFICO = 1;
    private static final int PIE_CHART_GRAFICO = 2;
    private static final int LINE_CHART_GRAFICO = 3;
    private BarChart barChartMcRealizados;
    private LineChart lineChartCantMails;
    private PieChart pieChartPartSucursales;
    private ImageButton btnDescargarMcRealizados;
    private ImageButton btnDescargarPartSucursales;
    private ImageButton btnDescargarCantMails;
    /**
     * Set by a download button before the permission check, because the actual save may run later
     * in onRequestPermissionsResult and needs to know which chart was chosen.
     */
    private int graficoSeleccionado = 0;
    // Declaration of the request queue
    private RequestQueue requestQueue;
    private ProgressDialog progressDialogCargarReporteMc;
    private Spinner spnAño;
    private Spinner spnMes;
    private List<ReporteGraficoAnualProvider> listaReporteGraficoAnual;
    private String noRealizaronMc;
    private String noCumpObj;
    private String cumpObj;
    public static final String NO_REALIZARON_MC = "No realizaron MC";
    public static final String NO_CUMP_OBJ = "No cumplieron objetivo";
    public static final String CUMP_OBJ = "Cumplieron objetivo";
    /**
     * Becomes true once getAños has filled spnAño. The requests read spnAño.getSelectedItem() and
     * would fail on an empty spinner.
     */
    private boolean añosCargados = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporte_grafico);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        // Initialization of the request queue
        requestQueue = Volley.newRequestQueue(this);

        barChartMcRealizados = (BarChart) findViewById(R.id.barChartMcRealizados);
        lineChartCantMails = (LineChart) findViewById(R.id.lineChartCantMails);
        pieChartPartSucursales = (PieChart) findViewById(R.id.pieChartPartSucursales);
        btnDescargarMcRealizados = (ImageButton) findViewById(R.id.btnDescargarGraficoMcRealizados);
        btnDescargarPartSucursales = (ImageButton) findViewById(R.id.btnDescargarGraficoPartSucursales);
        btnDescargarCantMails = (ImageButton) findViewById(R.id.btnDescargarGraficoCantMails);

        spnMes = (Spinner) findViewById(R.id.spnMesReporteGrafico);
        spnAño = (Spinner) findViewById(R.id.spnAñoReporteGrafico);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.spinner_mes, R.layout.support_simple_spinner_dropdown_item);
        spnMes.setAdapter(adapter);
        // Must run before the getDatosAnual call at the end of onCreate, since the request
        // parameters read the selected year and month from these spinners.
        getAños();

        btnDescargarMcRealizados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                graficoSeleccionado = BAR_CHART_GRAFICO;
                // The request code links this click to the WRITE branch of
                // onRequestPermissionsResult.
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
            }
        });

        btnDescargarPartSucursales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                graficoSeleccionado = PIE_CHART_GRAFICO;
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
            }
        });

        btnDescargarCantMails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                graficoSeleccionado = LINE_CHART_GRAFICO;
                checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
            }
        });

        ImageButton btnFiltrar = (ImageButton) findViewById(R.id.btnFiltrarReporteGrafico);
        if (btnFiltrar != null) {
            btnFiltrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The filter reloads both the annual and monthly data with the current spinner
                    // selection. It does nothing until the years have been loaded.
                    if (añosCargados) {
                        //Mensaje de espera mientras se cargan los datos.
                        progressDialogCargarReporteMc = ProgressDialog.show(ReporteGraficoActivity.this, "Obteniendo datos", "Cargando datos, por favor espere.");
                        //Llamada a la función para obtener los datos.
                        getDatosAnual();
                    }
                }
            });
        }
        //Mensaje de espera mientras se cargan los datos.
        progressDialogCargarReporteMc = ProgressDialog.show(ReporteGraficoActivity.this, "Obteniendo datos", "Cargando datos, por favor espere.");
        //Llamada a la función para obtener los datos.
        getDatosAnual();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        boolean retorno = true;

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_cerrar_sesion) {
            cerrarSesion();
        } else {
            retorno = super.onOptionsItemSelected(item);
        }

        return retorno;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        AlertDialog.Builder builder;
        AlertDialog alertDialog;

        switch (requestCode) {
            // Only the write permission is handled. For any other request code no dialog is shown.
            case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result is empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    descargarGrafico();
                } else {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("Habilitar Permiso");
                    builder.setMessage("Para poder descargar la imagen seleccionada, es necesario que habilite el permiso.\n" +
                            "\nPor favor, habilitelo y vuelva a intentarlo.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", null);
                    alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * Saves the chart chosen in graficoSeleccionado as an image in the Mc folder under Downloads.
     * The file name carries the selected year, and for the pie chart also the month. A chart with
     * no data gives the empty message instead of a save attempt.
     */
    private void descargarGrafico() {
        String pathDescargasMc = "/Mc";
        File folderDescargas;
        boolean fotoDescargada = false;
        boolean datosVacios = false;

        //Creación carpeta para descargas de MC
        folderDescargas = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + pathDescargasMc);
        // The mkdir result is not checked. A failure shows up only when saveToPath returns false.
        if (!folderDescargas.isDirectory()) {
            folderDescargas.mkdir();
        }

        //Se determina el grafico a descargar.
        switch (graficoSeleccionado) {
            case BAR_CHART_GRAFICO:
                if (!barChartMcRealizados.isEmpty()) {
                    // saveToPath takes a path below the external storage root, so "/Download/Mc"
                    // names the same folder created above.
                    fotoDescargada = barChartMcRealizados.saveToPath("MC-Realizados-" + spnAño.getSelectedItem().toString(), "/" + Environment.DIRECTORY_DOWNLOADS + pathDescargasMc);
                } else {
                    datosVacios = true;
                }
                break;
            case PIE_CHART_GRAFICO:
                if (!pieChartPartSucursales.isEmpty()) {
                    fotoDescargada = pieChartPartSucursales.saveToPath("Part-Sucursales-" + spnMes.getSelectedItem().toString() + "-" + spnAño.getSelectedItem().toString(), "/" + Environment.DIRECTORY_DOWNLOADS + pathDescargasMc);
                } else {
                    datosVacios = true;
                }
                break;
            case LINE_CHART_GRAFICO:
                if (!lineChartCantMails.isEmpty()) {
                    fotoDescargada = lineChartCantMails.saveToPath("Cant-Mails-" + spnAño.getSelectedItem().toString(), "/" + Environment.DIRECTORY_DOWNLOADS + pathDescargasMc);
                } else {
                    datosVacios = true;
                }
                break;
        }

        //Se muestra el resultado de la descarga del grafico.
        if (datosVacios) {
            Toast.makeText(this, "La tabla se encuentra vacia", Toast.LENGTH_SHORT).show();
        } else {
            if (fotoDescargada) {
                Toast.makeText(this, "Se guardo el grafico en la carpeta de Mc", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Error al guardar el grafico. Intentelo nuevamente.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * If the permission is already granted, the download runs at once. Otherwise the system asks
     * the user and the answer arrives in onRequestPermissionsResult under the same code.
     */
    private void checkPermission(String strPermission, int codePermission) {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), strPermission) == PackageManager.PERMISSION_GRANTED) {
            switch (codePermission) {
                case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                    descargarGrafico();
                    break;
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{strPermission}, codePermission);
        }
    }

    private void cerrarSesion() {
        SharedPreferences sharedPreferences = getSharedPreferences("MC", Context.MODE_PRIVATE);
        LoginActivity.cerrarSesion(ReporteGraficoActivity.this, sharedPreferences);
        finish();
    }

    /**
     * Fills the year spinner with one entry per year from añoInicial to the current year,
     * inclusive, and preselects the current year. It also preselects the current month.
     */
    private void getAños() {
        Calendar cal = Calendar.getInstance();
        final int añoInicial = Constantes.AÑO_INICIAL_MC;
        final int añoActual = cal.get(Calendar.YEAR);
        ArrayAdapter<String> adapterIten = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item);

        for (int año = añoInicial; año <= añoActual; año++) {
            adapterIten.add(String.valueOf(año));
        }
        spnAño.setAdapter(adapterIten);
        spnAño.setSelection(adapterIten.getPosition(String.valueOf(añoActual)));
        // Calendar.MONTH is zero-based, so January is 0. It is used directly as the position in
        // the month spinner.
        spnMes.setSelection(Calendar.getInstance().get(Calendar.MONTH));
        añosCargados = true;
    }

    /**
     * Builds one bar per month from listaReporteGraficoAnual. The list must be non-null and sorted
     * by month, with months written as "1" to "12" and no leading zero.
     */
    public static void initBarChart(BarChart barChart, List<ReporteGraficoAnualProvider> listaReporteGraficoAnual) {
        List<BarEntry> barEntries = new ArrayList<>();

        //Se recorren todos los meses para setear los valores del gráfico de barra.
        for (int i = 0, index = 0; i < 12; i++) {
            if (index >= listaReporteGraficoAnual.size()) {
                // Setting i to 20 ends the loop once the list is used up. Months after the last
                // one returned get no bar at all, not a zero bar.
                i = 20;
            } else {
                if (listaReporteGraficoAnual.get(index).getMes().contentEquals(String.valueOf(i + 1))) {
                    //Se agrega el mes a la columna y se le agrega el valor correspondiente.
                    barEntries.add(new BarEntry(Float.parseFloat(listaReporteGraficoAnual.get(index).getMes()) - 1, Float.parseFloat(listaReporteGraficoAnual.get(index).getCantMc())));
                    index++;
                } else {
                    //Si no hay datos cargados se toma la misma posición del gráfico para el mes (i) y se le da valor 0.
                    barEntries.add(new BarEntry(i, 0));
                }
            }
        }

        BarDataSet barDataSet = new BarDataSet(barEntries, "MC por Mes");
        barDataSet.setColors(ColorTemplate.MATERIAL_COLORS);
        barChart.getLegend().setEnabled(false);

        //Inicialización del eje X
        XAxis xAxis = barChart.getXAxis();
        xAxis.setLabelRotationAngle(315);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(ContextCompat.getColor(barChart.getContext(), R.color.colorGrisTexto));
        final String[] mes = new String[]{"ENE", "FEB", "MAR", "ABR", "MAY", "JUN", "JUL", "AGO", "SEP", "OCT", "NOV", "DIC"};
        AxisValueFormatter formatter = new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The x value is cast straight to an index into mes. Values outside 0..11 would
                // throw.
                return mes[(int) value];
            }

            // we don't draw numbers, so no decimal digits needed
            @Override
            public int getDecimalDigits() {
                return 0;
            }
        };
        xAxis.setValueFormatter(formatter);
        barChart.getAxisRight().setDrawLabels(false);

        BarData barData = new BarData(barDataSet);
        // Bars sit one unit apart, so a width of 0.9 leaves a small gap between them.
        barData.setBarWidth(0.9f);
        barData.setValueFormatter(new ReporteGraficoValueFormatter(ReporteGraficoValueFormatter.GRAFICO_BARRA));
        barChart.setData(barData);
        barChart.setFitBars(true);
        barChart.setDescription("MC por Mes");
        barChart.setDescriptionTextSize(10);
        barChart.setDescriptionColor(ContextCompat.getColor(barChart.getContext(), R.color.colorGrisTexto));
        barChart.animateXY(500, 1000);
        barChart.invalidate();
    }

    /**
     * Shows each category's share of the total. Each slice is its count divided by the sum of the
     * three, for example 2, 3 and 5 give 0.5, 0.3 and 0.2. The percent format then prints these as
     * "50,0%", "30,0%" and "20,0%".
     */
    public static void initPieChart(PieChart pieChart, String noRealizaronMc, String noCumpObj, String cumpObj) {
        List<String> strLegend = new ArrayList<>();
        strLegend.add(NO_REALIZARON_MC);
        strLegend.add(NO_CUMP_OBJ);
        strLegend.add(CUMP_OBJ);

        List<PieEntry> entries = new ArrayList<>();
        // The three fields are the strings from the monthly response and must parse as numbers. If
        // all three are zero, the total is zero and every share becomes NaN.
        float cantTotalMc = Float.parseFloat(noRealizaronMc) + Float.parseFloat(noCumpObj) + Float.parseFloat(cumpObj);

        //Se agrega al gráfico los valores de participación de cada categoria.
        entries.add(new PieEntry(Float.parseFloat(cumpObj) / cantTotalMc, strLegend.get(strLegend.indexOf(CUMP_OBJ))));
        entries.add(new PieEntry(Float.parseFloat(noCumpObj) / cantTotalMc, strLegend.get(strLegend.indexOf(NO_CUMP_OBJ))));
        entries.add(new PieEntry(Float.parseFloat(noRealizaronMc) / cantTotalMc, strLegend.get(strLegend.indexOf(NO_REALIZARON_MC))));

        PieDataSet pieDataSet = new PieDataSet(entries, "");
        pieDataSet.setColors(ColorTemplate.MATERIAL_COLORS);

        Legend legend = pieChart.getLegend();
        legend.setTextColor(Color.BLACK);
        legend.setPosition(Legend.LegendPosition.ABOVE_CHART_RIGHT);
        legend.setOrientation(Legend.LegendOrientation.VERTICAL);
        // Legend labels are set explicitly because the data set label is empty and entry labels
        // are hidden below.
        legend.setComputedLabels(strLegend);
        legend.setForm(Legend.LegendForm.CIRCLE);

        PieData pieData = new PieData(pieDataSet);
        pieData.setValueFormatter(new ReporteGraficoValueFormatter(ReporteGraficoValueFormatter.GRAFICO_CIRCULAR));
        pieData.setValueTextColor(ContextCompat.getColor(pieChart.getContext(), R.color.colorGrisTexto));
        pieData.setValueTextSize(14);


        pieChart.setData(pieData);
        pieChart.setDescription("Participacion Sucursales");
        // Category names appear only in the legend, not on the slices.
        pieChart.setDrawEntryLabels(false);
        pieChart.setDescriptionColor(ContextCompat.getColor(pieChart.getContext(), R.color.colorGrisTexto));
        pieChart.setDrawHoleEnabled(true);
        pieChart.animateXY(500, 1000);
        pieChart.invalidate();
    }

    /**
     * Same month walk as initBarChart, but using cantMails. The same ordering, format and
     * early-stop rules apply.
     */
    public static void initLineChart(LineChart lineChart, List<ReporteGraficoAnualProvider> listaReporteGraficoAnual, String año) {
        List<Entry> entries = new ArrayList<>();

        //Se recorren todos los meses para setear los valores del gráfico de línea.
        for (int i = 0, index = 0; i < 12; i++) {
            if (index >= listaReporteGraficoAnual.size()) {
                i = 20;
            } else {
                if (listaReporteGraficoAnual.get(index).getMes().contentEquals(String.valueOf(i + 1))) {
                    //Se agrega el punto en el gráfico con el mes(i) y se le agrega el valor correspondiente.
                    entries.add(new Entry(Float.parseFloat(listaReporteGraficoAnual.get(index).getMes()) - 1, Float.parseFloat(listaReporteGraficoAnual.get(index).getCantMails())));
                    index++;
                } else {
                    //Si no hay datos cargados se toma la misma posición del gráfico para el mes (i) y se le da valor 0.
                    entries.add(new Entry(i, 0));
                }
            }
        }

        // The line is labelled with the given year, the one selected in the spinner.
        LineDataSet lineDataSet = new LineDataSet(entries, año);
        lineDataSet.setColor(ColorTemplate.rgb("#3F51B5"));
        lineDataSet.setCircleColor(ColorTemplate.rgb("#3F51B5"));
        lineDataSet.setDrawFilled(true);

        Legend legend = lineChart.getLegend();
        legend.setEnabled(true);
        legend.setTextColor(Color.BLACK);
        legend.setForm(Legend.LegendForm.CIRCLE);

        //Inicialización del eje X
        XAxis xAxis = lineChart.getXAxis();
        xAxis.setLabelRotationAngle(315);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setTextColor(ContextCompat.getColor(lineChart.getContext(), R.color.colorGrisTexto));
        final String[] mes = new String[]{"ENE", "FEB", "MAR", "ABR", "MAY", "JUN", "JUL", "AGO", "SEP", "OCT", "NOV", "DIC"};
        AxisValueFormatter formatter = new AxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return mes[(int) value];
            }

            // we don't draw numbers, so no decimal digits needed
            @Override
            public int getDecimalDigits() {
                return 0;
            }
        };
        xAxis.setValueFormatter(formatter);
        lineChart.getAxisRight().setDrawLabels(false);

        LineData lineData = new LineData(lineDataSet);
        lineData.setValueFormatter(new ReporteGraficoValueFormatter(ReporteGraficoValueFormatter.GRAFICO_LINEAL));

        lineChart.setData(lineData);
        lineChart.setDescription("Cant mails por Mes");
        lineChart.setDescriptionTextSize(10);
        lineChart.setDescriptionColor(ContextCompat.getColor(lineChart.getContext(), R.color.colorGrisTexto));
        lineChart.invalidate();
    }

    private void vaciarDatos() {
        barChartMcRealizados.clear();
        lineChartCantMails.clear();
        pieChartPartSucursales.clear();
    }

    /**
     * First of two chained requests. On any response, including success != 1, it goes on to
     * getDatosMensual. In that case the year has no monthly rows, so the list is emptied.
     */
    private void getDatosAnual() {
        //Creación del string request, el 1er parametro es el $_POST
        StringRequest stringRequestGraficoAnual = new StringRequest(Request.Method.POST, Constantes.URL_GET_REPORTE_GRAFICO_ANUAL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json", "Termino de cargar");
                        //Se convierte el json que se almaceno en el string "response" a la clase "JSONParse"
                        JSONParse pj = new JSONParse(response);
                        //Parceo los datos en el hilo principal
                        pj.parseJSON(Constantes.TABLA_GET_REPORTE_GRAFICO_ANUAL);

                        //Se almacenan los datos en las lista correspondiente.
                        if (pj.success == Constantes.SUCCESS_OK) {
                            listaReporteGraficoAnual = pj.listaReporteGraficoAnual;
                        } else {
                            listaReporteGraficoAnual = new ArrayList<>();
                        }

                        //Llamada a la función para obtener los datos mensuales.
                        getDatosMensual();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error");

                        // On error the monthly request is never sent, so the dialog must be closed
                        // here.
                        progressDialogCargarReporteMc.dismiss();
                        CheckInternet ping = new CheckInternet();

                        //Se verifica si existe conexión a la red.
                        if (!ping.isNetworkAvailable(ReporteGraficoActivity.this)) {
                            ping.mostrarMensajeErrorConexion(ReporteGraficoActivity.this, CheckInternet.ERR_CONEXION);
                        } else {
                            //Si existe conexión a la red pero no a la BD y el error es un servidor lento o inaccesible
                            if (error.getMessage() == null) {
                                ping.mostrarMensajeErrorConexion(ReporteGraficoActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                            } else {
                                //Si existe conexión de red, perete a la BD, pero ocurre otro error
                                Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        //Se limpian las variables.
                        vaciarDatos();
                    }
                }) {
            //Con el EndPoint este hace el collector de las variables del request
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Este HasMap se llena con los datos para enviar por post
                HashMap<String, String> parameters = new HashMap();
                //Se colocan los nombre de cada dato $_POST y se almacenan los datos de cada elemento.
                parameters.put("anio", spnAño.getSelectedItem().toString());
                //Se retorna el resultado como un objeto map
                return parameters;
            }
        };
        //Politicas de reinteno
        stringRequestGraficoAnual.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequestGraficoAnual);
    }

    /**
     * Second request, sent only after the annual answer. It loads the three pie chart counts and
     * then draws all three charts, so the bar and line charts rely on listaReporteGraficoAnual
     * already being set.
     */
    private void getDatosMensual() {
        //Creación del string request, el 1er parametro es el $_POST
        StringRequest stringRequestGraficoMensual = new StringRequest(Request.Method.POST, Constantes.URL_GET_REPORTE_GRAFICO_MENSUAL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json", "Termino de cargar");
                        //Se convierte el json que se almaceno en el string "response" a la clase "JSONParse"
                        JSONParse pj = new JSONParse(response);
                        //Parceo los datos en el hilo principal
                        pj.parseJSON(Constantes.TABLA_GET_REPORTE_GRAFICO_MENSUAL);

                        //Se cierra el progress dialog.
                        progressDialogCargarReporteMc.dismiss();

                        //Se almacenan los datos en las variables correspondientes.
                        if (pj.success == Constantes.SUCCESS_OK) {
                            // These stay as strings and are parsed with Float.parseFloat in
                            // initPieChart.
                            noRealizaronMc = pj.noRealizaronMc;
                            noCumpObj = pj.noCumpObj;
                            cumpObj = pj.cumpObj;

                            //Se inicializan los 3 gráficos.
                            initBarChart(barChartMcRealizados, listaReporteGraficoAnual);
                            initPieChart(pieChartPartSucursales, noRealizaronMc, noCumpObj, cumpObj);
                            initLineChart(lineChartCantMails, listaReporteGraficoAnual, spnAño.getSelectedItem().toString());
                        } else {
                            Toast.makeText(getApplicationContext(), "No hay datos cargados para la fecha seleccionada", Toast.LENGTH_SHORT).show();
                            vaciarDatos();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error");

                        progressDialogCargarReporteMc.dismiss();
                        CheckInternet ping = new CheckInternet();

                        //Se verifica si existe conexión a la red.
                        if (!ping.isNetworkAvailable(ReporteGraficoActivity.this)) {
                            ping.mostrarMensajeErrorConexion(ReporteGraficoActivity.this, CheckInternet.ERR_CONEXION);
                        } else {
                            //Si existe conexión a la red pero no a la BD y el error es un servidor lento o inaccesible
                            if (error.getMessage() == null) {
                                ping.mostrarMensajeErrorConexion(ReporteGraficoActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                            } else {
                                //Si existe conexión de red, perete a la BD, pero ocurre otro error
                                Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }

                        //Se limpian las variables.
                        vaciarDatos();
                    }
                }) {
            //Con el EndPoint este hace el collector de las variables del request
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                //Este HasMap se llena con los datos para enviar por post
                HashMap<String, String> parameters = new HashMap();
                //Se colocan los nombre de cada dato $_POST y se almacenan los datos de cada elemento.
                parameters.put("anio", spnAño.getSelectedItem().toString());
                // Sends the month spinner's display text exactly as it appears in the list.
                parameters.put("mes", spnMes.getSelectedItem().toString());
                //Se retorna el resultado como un objeto map
                return parameters;
            }
        };
        //Politicas de reinteno
        stringRequestGraficoMensual.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Se agrega el Request a la lista
        requestQueue.add(stringRequestGraficoMensual);
    }
}
