/*
 * Shows the monthly reports of the branch stored under the "Usuario" preference. The year and
 * month spinners choose the period, and getReporteMensualSucursal posts them to the reports URL
 * with Volley, parses the answer with JSONParse, and then either fills the list or clears it and
 * shows an alert. getAños starts the first load once the spinners hold the current year and month.
 * Later loads come from the filter button and from every resume after the first. Tapping a row
 * opens ShowImagesReporteMcActivity with that row's id and date, read from listaReportes.
 */
package com.dravovan.mc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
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
import java.util.List;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

public class ReportesSucursalActivity extends AppCompatActivity {

    private SharedPreferences sharedPreferences = null;
    private RequestQueue requestQueue = null;
    private Spinner spnAño;
    private Spinner spnMes;
    private ListView lstReportesSucursal = null;

    /**
     * The same list object given to the adapter on a successful load, so a tapped row's position
     * indexes it directly. A failed or empty load leaves it unchanged but removes the list view's
     * adapter, so there are then no rows to tap.
     */
    private List<ReportesSucursalProvider> listaReportes = null;

    /**
     * Stays false until the first onResume. The load started from onCreate through getAños already
     * covers that first resume, so only later resumes reload the list, for example returning from
     * the send-report screen.
     */
    private boolean activityCreado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reportes_sucursal);

        // The support action bar can be null, depending on the theme, so it is only configured
        // when present.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        // One queue per screen instance; onDestroy hands it to CheckInternet.detenerPedidos.
        requestQueue = Volley.newRequestQueue(this);
        sharedPreferences = getSharedPreferences("MC", Context.MODE_PRIVATE);

        spnAño = (Spinner) findViewById(R.id.spnAñoReportesSucursal);
        spnMes = (Spinner) findViewById(R.id.spnMesReportesSucursal);
        ImageButton btnFiltrar = (ImageButton) findViewById(R.id.btnFiltrarReportesSucursal);

        // The filter button reloads with whatever the spinners show at that moment.
        if (btnFiltrar != null) {
            btnFiltrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getReporteMensualSucursal();
                }
            });
        }

        lstReportesSucursal = (ListView) findViewById(R.id.lstReportesSucursal);
        lstReportesSucursal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), ShowImagesReporteMcActivity.class);
                Bundle bundle = new Bundle();
                // The position comes straight from the list view, which only has rows after a
                // successful load has set both its adapter and listaReportes from the same list.
                bundle.putString("id_reporte", listaReportes.get(position).getIdReporte());
                // The branch sent on is the stored "Usuario" preference, or an empty string if
                // none is stored.
                bundle.putString("sucursal", sharedPreferences.getString("Usuario",""));
                bundle.putString("fecha", listaReportes.get(position).getFecha());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        //Pongo los datos en los spinners
        SpinnerAdapter adapter = ArrayAdapter.createFromResource(this, R.array.spinner_mes, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        // The month adapter must be set before getAños runs, because getAños selects the current
        // month in it and then starts the load, which reads both spinners.
        spnMes.setAdapter(adapter);
        getAños();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(activityCreado){
            getReporteMensualSucursal();
        }
        else activityCreado = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem itemAgregar = menu.findItem(R.id.menu_agregar);
        itemAgregar.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // This case does not return. It falls through to the later checks, none of which match,
        // and ends with the superclass result.
        if (id == R.id.menu_agregar) {
            Intent intent = new Intent(this, EnviarReporteMcSucursalActivity.class);
            startActivity(intent);
        }


        if (id == R.id.menu_cerrar_sesion) {
            cerrarSesion();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void cerrarSesion() {
        LoginActivity.cerrarSesion(ReportesSucursalActivity.this, sharedPreferences);

        finish();
    }

    /**
     * Fills the year spinner from Constantes.AÑO_INICIAL_MC through the current year inclusive.
     * For example, a start year three years back gives four entries, with the current year last
     * and selected. Calendar.MONTH is zero-based (January is 0), so it is used directly as the
     * month spinner position. The first report load is started here, after both selections are in
     * place.
     */
    private void getAños(){
        Calendar fechaActual = Calendar.getInstance();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        for(int i=Constantes.AÑO_INICIAL_MC;i<=fechaActual.get(Calendar.YEAR);i++) {
            adapter.add(String.valueOf(i));
        }
        spnAño.setAdapter(adapter);
        spnAño.setSelection(adapter.getPosition(String.valueOf(fechaActual.get(Calendar.YEAR))));
        spnMes.setSelection(fechaActual.get(Calendar.MONTH));
        getReporteMensualSucursal();
    }


    /**
     * Each call shows a blocking progress dialog, which either listener dismisses, and queues a
     * new request. Because both listeners replace the list view's adapter, the last response to
     * arrive decides what is shown.
     */
    private void getReporteMensualSucursal() {
        Log.v("json", "Inicio el envio...");

        //Configuro la progressDialog
        final ProgressDialog progressDialogCargarReportes = ProgressDialog.show(this, "Cargando reportes",
                "Obteniendo datos, por favor espere.");

        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constantes.URL_GET_REPORTES_MC_SUCURSAL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("json", "Termino de cargar");
                        //Declaro un objeto de la clase JSONParse
                        JSONParse pj = new JSONParse(response);
                        //Hago el parse del response y luego verifico el resultado
                        pj.parseJSON(Constantes.TABLA_GET_REPORTE_SUCURSAL);

                        progressDialogCargarReportes.dismiss();

                        // There are three outcomes: success shows the rows, the no-data code shows
                        // an explanatory alert, and any other code shows an error alert that
                        // includes the code.
                        if (pj.success == Constantes.SUCCESS_OK) {
                            lstReportesSucursal.setAdapter(new ReportesSucursalAdapter(pj.listaReportesSucursal));

                            listaReportes = pj.listaReportesSucursal;
                        }

                        else if(pj.success == Constantes.SUCCESS_DATOS_BD_INEXISTENTES){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ReportesSucursalActivity.this);
                            builder.setTitle("Cargando reportes");
                            builder.setMessage("No hay reportes cargados para el mes seleccionado.");
                            builder.setCancelable(true);
                            builder.setPositiveButton("OK", null);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            // Clearing the adapter keeps rows from an earlier period from showing
                            // under the newly selected month.
                            lstReportesSucursal.setAdapter(null);
                        }

                        else{

                            AlertDialog.Builder builder = new AlertDialog.Builder(ReportesSucursalActivity.this);
                            builder.setTitle("Error al cargar reporte");
                            builder.setMessage("Hubo un error en el servidor al cargar las fotos del reporte.\nPor favor," +
                                    " vuelva a intentarlo.\nCode: " + pj.success);
                            builder.setCancelable(true);
                            builder.setPositiveButton("OK", null);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            lstReportesSucursal.setAdapter(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error: " + error.getMessage());
                        progressDialogCargarReportes.dismiss();

                        CheckInternet checkInternet = new CheckInternet();

                        // The checks run in order: no network gives the connection message, an
                        // error without a message gives the slow-connection message, and anything
                        // else shows its message in a toast.
                        if(!checkInternet.isNetworkAvailable(ReportesSucursalActivity.this)){
                            checkInternet.mostrarMensajeErrorConexion(ReportesSucursalActivity.this, CheckInternet.ERR_CONEXION);
                        }else if(error.getMessage() == null){
                            checkInternet.mostrarMensajeErrorConexion(ReportesSucursalActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        }else{
                            Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        // The list is emptied on every network error, for the same reason as in
                        // the no-data branch.
                        lstReportesSucursal.setAdapter(null);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The body carries the branch user, the selected year, and the month as the
                // spinner item's text from the spinner_mes array, not as a number.
                Map<String, String> params = new HashMap<String, String>();

                params.put("sucursal", sharedPreferences.getString("Usuario", ""));
                params.put("anio", spnAño.getSelectedItem().toString());
                params.put("mes", spnMes.getSelectedItem().toString());

                return params;
            }
        };

        // A 10 s timeout with 0 retries means a single attempt; the backoff multiplier has no
        // effect without retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Agrego la nueva request a la cola para procesar
        requestQueue.add(stringRequest);



    }
}
