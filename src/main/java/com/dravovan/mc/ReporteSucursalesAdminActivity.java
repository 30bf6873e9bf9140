/*
 * Shows an administrator a monthly summary per branch, fetched from the server. onCreate fills the
 * month spinner from a resource and the year spinner through getAños. Once the years are loaded,
 * the filter button calls getReporteMCSucursales. That method posts the selected month and year
 * with Volley and parses the reply with JSONParse. It then either shows the title row and a
 * ReporteSucursalesAdminAdapter over the parsed list, or clears the list; errors are sorted by
 * network state and message. One request queue serves the screen and is passed to CheckInternet in
 * onDestroy.
 */
package com.dravovan.mc;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

public class ReporteSucursalesAdminActivity extends AppCompatActivity {

    private ListView lstSucursales;
    private Spinner spnAño, spnMes;
    /**
     * Set only at the end of getAños; until then the filter button does nothing, since the request
     * reads the year spinner.
     */
    private boolean añosCargados = false;

    private RequestQueue requestQueue;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporte_sucursales_admin);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        //Solicitamos al sistema que instancie y nos devuelva un objeto RequestQueue
        requestQueue = Volley.newRequestQueue(this);

        sharedPreferences = getSharedPreferences("MC", MODE_PRIVATE);

        ImageButton btnFiltrar;

        btnFiltrar = (ImageButton)findViewById(R.id.btnFiltrarReporteSucursalesAdmin);
        lstSucursales = (ListView)findViewById(R.id.lstReporteSucursalesAdmin);
        spnAño = (Spinner)findViewById(R.id.spnAñoReporteSucursalesAdmin);
        spnMes = (Spinner)findViewById(R.id.spnMesReporteSucursalesAdmin);

        SpinnerAdapter adapter = ArrayAdapter.createFromResource(this, R.array.spinner_mes, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spnMes.setAdapter(adapter);

        // The year spinner is filled before the button is wired, so añosCargados is already true
        // by the time any click can arrive.
        getAños();

        if (btnFiltrar != null) {
            btnFiltrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(añosCargados)
                        getReporteMCSucursales();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_cerrar_sesion) {
            cerrarSesion();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void cerrarSesion() {
        LoginActivity.cerrarSesion(ReporteSucursalesAdminActivity.this, sharedPreferences);
        finish();
    }

    private void getReporteMCSucursales(){
        // The dialog is shown before the request is queued, and each listener dismisses it, so it
        // closes on success and on error alike.
        final ProgressDialog progressDialogCargarReporteMc = ProgressDialog.show(ReporteSucursalesAdminActivity.this, "Obteniendo datos", "Descargando datos, por favor espere.");

        final StringRequest request = new StringRequest(Request.Method.POST,
                Constantes.URL_GET_REPORTE_MC_SUCURSALES_MENSUAL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json", "Termino de cargar");

                        JSONParse pj = new JSONParse(response);
                        // pj.success and pj.listaReporteMc are read only after this parse, so it
                        // must come first.
                        pj.parseJSON(Constantes.TABLA_LISTA_REPORTE_MC_SUCURSAL_MENSUAL);

                        progressDialogCargarReporteMc.dismiss();

                        // Any other status clears the list and shows a no-data toast, so the
                        // previous filter's rows do not stay on screen.
                        if (pj.success == Constantes.SUCCESS_OK) {
                            LinearLayout titulo = (LinearLayout)findViewById(R.id.layoutTituloReporteSucursalesAdmin);
                            if(titulo != null)
                                titulo.setVisibility(View.VISIBLE);

                            ReporteSucursalesAdminAdapter adapter = new ReporteSucursalesAdminAdapter(pj.listaReporteMc);
                            lstSucursales.setAdapter(adapter);
                        }else{
                            lstSucursales.setAdapter(null);
                            Toast.makeText(getApplicationContext(), "No hay datos cargados para dicha fecha", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error");
                        progressDialogCargarReporteMc.dismiss();

                        CheckInternet internet = new CheckInternet();
                        // Cases are checked in order: no network at all, then an error with no
                        // message, which is reported as a slow connection, then any other error,
                        // whose message is shown in a toast.
                        if(!internet.isNetworkAvailable(ReporteSucursalesAdminActivity.this))
                            internet.mostrarMensajeErrorConexion(ReporteSucursalesAdminActivity.this, CheckInternet.ERR_CONEXION);
                        else if((error.getMessage())==null)
                            internet.mostrarMensajeErrorConexion(ReporteSucursalesAdminActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        else
                            Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();

                        // Cleared on every error, so rows from an earlier month are never left
                        // showing as the result of this request.
                        lstSucursales.setAdapter(null);
                    }
                }
        ) {
            //Enviamos los parametros con los que vamos a trabajar
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the POST body, so "mes" and "anio" carry
                // the spinner texts selected at that moment.
                Map<String, String> parameters = new HashMap<String, String>();

                parameters.put("mes", spnMes.getSelectedItem().toString());
                parameters.put("anio", spnAño.getSelectedItem().toString());

                return parameters;
            }
        };

        // A 10000 ms timeout with zero retries: a slow server fails once after ten seconds and the
        // request is not sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Agregamos el objeto request a la cola de peticiones(requestQueue)
        requestQueue.add(request);
    }

    /**
     * Builds the years from Constantes.AÑO_INICIAL_MC up to the current year inclusive, then
     * selects the current year. Example: with a start year two below the current one, the spinner
     * holds three entries and the last is selected. If the start year were after the current year,
     * the adapter would be empty and getPosition would return -1.
     */
    private void getAños() {
        Calendar fechaActual = Calendar.getInstance();

        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(this, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);

        for(int i = Constantes.AÑO_INICIAL_MC; i<= fechaActual.get(Calendar.YEAR); i++)
            adapter.add(String.valueOf(i));

        spnAño.setAdapter(adapter);
        spnAño.setSelection(adapter.getPosition(String.valueOf(fechaActual.get(Calendar.YEAR))));
        // Marked ready only after the adapter and its selection are in place.
        añosCargados = true;
    }
}
