/*
 * Shows the current month's topics grouped by week: onCreate fetches them from the monthly-topics
 * endpoint with a parameterless POST, and a successful reply sets the month label, attaches a
 * TematicasMesSucursalAdapter built over the shared gruposTematicas array, stores four or five
 * weekly groups in it and expands each group. The SharedPreferences read in onCreate are kept for
 * logging out from the menu, and the request queue is handed to CheckInternet.detenerPedidos when
 * the activity is destroyed.
 */
package com.dravovan.mc;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.TextView;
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

import java.util.HashMap;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

public class TematicasMesSucursalActivity extends AppCompatActivity {

    private SharedPreferences sharedPreferences;

    private ExpandableListView expListaTematicasMensualSucursal;
    private TextView lblMesActual;

    private RequestQueue requestQueue;

    /**
     * Week groups keyed by index from 0; the adapter is given this same array, and the response
     * handler writes the weeks into it.
     */
    SparseArray<TematicasMesSucursalProvider> gruposTematicas = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tematicas_mes_sucursal);

        //Configurar la toolbar
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        //Instanciar el requestQueue
        requestQueue = Volley.newRequestQueue(this);
        // Kept in a field so cerrarSesion can pass the same private "MC" preferences to
        // LoginActivity.
        sharedPreferences = getSharedPreferences("MC", MODE_PRIVATE);

        //Asociar el layout con el java
        expListaTematicasMensualSucursal = (ExpandableListView) findViewById(R.id.expLstTematicasMesSucursal);
        lblMesActual = (TextView) findViewById(R.id.lblMesTematicasMesSucursal);

        // The fetch starts as soon as the views are bound; no topics are shown until the reply
        // arrives.
        getTematicasMensual();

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
        boolean selecionado = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_cerrar_sesion) {
            cerrarSesion();
        } else selecionado = super.onOptionsItemSelected(item);
        // Home and logout are consumed here with true; other items get the superclass result.
        return selecionado;
    }

    private void cerrarSesion(){
        LoginActivity.cerrarSesion(this, sharedPreferences);
        finish();
    }

    /**
     * Converts a length in density-independent pixels to physical pixels by multiplying by the
     * display density and rounding to the nearest integer through the added 0.5 before truncation.
     * Example: 3 at density 1.5 gives 4.5 + 0.5 = 5.0, so 5; 10 at density 2.0 gives 20.5,
     * truncated to 20.
     */
    public int GetPixelFromDips(float pixels) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (pixels * scale + 0.5f);
    }

    /**
     * Fills gruposTematicas with five fixed weeks under keys 0 to 4, each holding two dates and
     * the matching topic at the same index of the fecha and tematica lists.
     */
    public void cargarDatos(){
        TematicasMesSucursalProvider grupo0 = new TematicasMesSucursalProvider("1\u00ba Semana");
        grupo0.fecha.add("01/03/2016"); grupo0.tematica.add("Drones");
        grupo0.fecha.add("03/03/2016"); grupo0.tematica.add("Playstation 4");
        gruposTematicas.append(0, grupo0);

        TematicasMesSucursalProvider grupo1 = new TematicasMesSucursalProvider("2\u00ba Semana");
        grupo1.fecha.add("08/03/2016"); grupo1.tematica.add("Windows 10");
        grupo1.fecha.add("10/03/2016"); grupo1.tematica.add("Android");
        gruposTematicas.append(1, grupo1);

        TematicasMesSucursalProvider grupo2 = new TematicasMesSucursalProvider("3\u00ba Semana");
        grupo2.fecha.add("15/03/2016"); grupo2.tematica.add("Star Wars");
        grupo2.fecha.add("17/03/2016"); grupo2.tematica.add("Guitar Hero");
        gruposTematicas.append(2, grupo2);

        TematicasMesSucursalProvider grupo3 = new TematicasMesSucursalProvider("4\u00ba Semana");
        grupo3.fecha.add("22/03/2016"); grupo3.tematica.add("Antivirus");
        grupo3.fecha.add("24/03/2016"); grupo3.tematica.add("Skype");
        gruposTematicas.append(3, grupo3);

        TematicasMesSucursalProvider grupo4 = new TematicasMesSucursalProvider("5\u00ba Semana");
        grupo4.fecha.add("29/03/2016"); grupo4.tematica.add("Samsung S6 Edge");
        grupo4.fecha.add("31/03/2016"); grupo4.tematica.add("Realidad Virtual");
        gruposTematicas.append(4, grupo4);
    }

    /**
     * Shows a progress dialog and queues one POST; both listeners dismiss the dialog, and the
     * screen's content is built only inside onResponse.
     */
    public void getTematicasMensual(){
        final ProgressDialog progressDialogCargarTematicas = ProgressDialog.show(this,
                "Cargando tematicas", "Cargando datos, por favor espere.");
        //Crear un StringRequest para ir a buscar las tematicas del mes
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.URL_GET_TEMATICAS_MENSUAL_SUCURSAL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json", "Termino de cargar");
                        JSONParse pj = new JSONParse(response);
                        pj.parseJSON(Constantes.TABLA_LISTA_TEMATICAS_MENSUAL_SUCURSAL);
                        // The progress dialog is closed before the success check, so it also goes
                        // away on an error reply.
                        progressDialogCargarTematicas.dismiss();
                        if (pj.success == Constantes.SUCCESS_OK) {
                            lblMesActual.setText(pj.mesTematicaMensualSucursal);

                            // The adapter receives the gruposTematicas instance itself, and the
                            // weeks are written into that instance right after.
                            TematicasMesSucursalAdapter tematicasMesSucursalAdapter = new TematicasMesSucursalAdapter(TematicasMesSucursalActivity.this, gruposTematicas);
                            expListaTematicasMensualSucursal.setAdapter(tematicasMesSucursalAdapter);

                            // SparseArray.append with a key not above the largest existing one
                            // acts like put, so a second reply replaces the earlier weeks instead
                            // of adding duplicates.
                            gruposTematicas.append(0, pj.semana1);
                            gruposTematicas.append(1, pj.semana2);
                            gruposTematicas.append(2, pj.semana3);
                            gruposTematicas.append(3, pj.semana4);

                            // Only when the reply flags a fifth week does key 4 get a group;
                            // otherwise four groups are stored.
                            if (pj.quintaSemanaMes){
                                gruposTematicas.append(4, pj.semana5);
                            }

                            // Each group the adapter reports is expanded, so every week's topics
                            // are visible without tapping.
                            for (int i = 0; i < tematicasMesSucursalAdapter.getGroupCount(); i++){
                                expListaTematicasMensualSucursal.expandGroup(i);
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "Error al obtener datos", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error");
                        progressDialogCargarTematicas.dismiss();
                        CheckInternet checkInternet = new CheckInternet();
                        // Same error order as the monthly draw: no network, then a message-less
                        // error shown as the slow-connection notice, then a toast with the error
                        // text.
                        if (!checkInternet.isNetworkAvailable(TematicasMesSucursalActivity.this)){
                            checkInternet.mostrarMensajeErrorConexion(TematicasMesSucursalActivity.this, CheckInternet.ERR_CONEXION);
                        }
                        else if (error.getMessage() == null){
                            checkInternet.mostrarMensajeErrorConexion(TematicasMesSucursalActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The endpoint is called with no form parameters.
                return new HashMap<>();
            }
        };

        //Tiempo de espera de 10 segundos, sin reintentos
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }
}
