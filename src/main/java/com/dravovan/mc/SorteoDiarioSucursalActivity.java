/*
 * Runs a daily prize draw for the branch user stored as "Usuario". On creation,
 * obtenerListaParticipantes fetches today's participants with Volley. Each button tap then starts
 * an obtenerGanador task, which shows a dialog, waits three seconds off the UI thread, then picks
 * a random participant, moves them from listaParticipantes to listaGanadores, announces them in an
 * alert and redraws the winners list. The click handler, the task and the lifecycle methods share
 * both lists and sorteoEnCurso. Once someone has won, the two lists are carried to the next
 * instance across a configuration change instead of being fetched again.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import com.dravovan.mc.util.Constantes;

public class SorteoDiarioSucursalActivity extends AppCompatActivity {
    private RequestQueue requestQueue;
    private SharedPreferences sharedPreferences;

    private ListView lstGanadores;
    private Button btnIniciarSorteo;

    /**
     * Starts empty so the button's size check works before the response arrives. A successful load
     * replaces the reference with the parsed list, which draws then shrink.
     */
    private List<SorteoDiarioSucursalProvider> listaParticipantes = new ArrayList<>();
    /**
     * Winners in draw order; the list view's adapter is rebuilt from this list after each draw.
     */
    private List<SorteoDiarioSucursalProvider> listaGanadores = new ArrayList<>();
    /** The draw whose pause is running, if any. */
    private obtenerGanador sorteoEnCurso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sorteo_diario_sucursal);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.actionbar_logo_largo);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // One queue per screen instance, passed to CheckInternet.detenerPedidos in onDestroy.
        requestQueue = Volley.newRequestQueue(this);
        sharedPreferences = getSharedPreferences("MC", Context.MODE_PRIVATE);

        lstGanadores = (ListView) findViewById(R.id.lstGanadoresSorteoDiarioSucursal);

        btnIniciarSorteo = (Button) findViewById(R.id.btnIniciarSorteoDiarioSucursal);
        btnIniciarSorteo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The draw only runs with at least one participant, because Random.nextInt throws
                // for a bound of 0, and only after the previous draw, which may take the last one.
                if(sorteoEnCurso != null && sorteoEnCurso.getStatus() != AsyncTask.Status.FINISHED) {
                    return;
                }
                // While the participants request is pending, or after it failed or every
                // participant has been drawn, the list is empty and the user gets the empty-list
                // alert instead of a draw.
                if(listaParticipantes.size()>0) {
                    sorteoEnCurso = new obtenerGanador();
                    sorteoEnCurso.execute();
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(SorteoDiarioSucursalActivity.this);
                    builder.setTitle("Lista vacia");
                    builder.setMessage("No hay mas participantes cargados en la lista del dia de hoy.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }


            }
        });

        // Loaded once per creation. Winners are removed locally, and the list is not fetched again
        // during the draw. A screen recreated after a draw keeps the previous one's lists instead.
        List[] sorteoAnterior = (List[]) getLastCustomNonConfigurationInstance();
        // This returns the array built by onRetainCustomNonConfigurationInstance in the previous
        // instance during a configuration change, with participants at index 0 and winners at
        // index 1, or null otherwise.
        if (sorteoAnterior == null) {
            obtenerListaParticipantes();
        } else {
            listaParticipantes = sorteoAnterior[0];
            listaGanadores = sorteoAnterior[1];
            // The new ListView starts empty, so the retained winners are bound again.
            lstGanadores.setAdapter(new SorteoDiarioSucursalAdapter(listaGanadores));
        }

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Until a winner is drawn the new screen can load the participants again.
        return listaGanadores.isEmpty() ? null : new List[]{listaParticipantes, listaGanadores};
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A draw still in its pause is dropped with its dialog: nobody has been drawn yet.
        if (sorteoEnCurso != null && sorteoEnCurso.getStatus() != AsyncTask.Status.FINISHED) {
            sorteoEnCurso.cancel(true);
            sorteoEnCurso.progressDialogCargarGanador.dismiss();
        }
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r;

        // The up button closes the screen; every other item is left to the superclass.
        if(item.getItemId() == android.R.id.home){
            finish();
            r = true;
        }else
            r = super.onOptionsItemSelected(item);

        return r;
    }

    private void obtenerGanadorViejo(){
        final ProgressDialog progressDialogCargarGanador = ProgressDialog.show(this, "Buscando ganador",
                "El ganador es ...");

        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constantes.URL_GET_GANADOR_SORTEO_DIARIO,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json", "Termino de cargar");
                        //Declaro un objeto de la clase JSONParse
                        JSONParse pj = new JSONParse(response);
                        //Hago el parse del response y luego verifico el resultado
                        pj.parseJSON(Constantes.TABLA_LISTA_SORTEO_DIARIO_SUCURSAL);

                        progressDialogCargarGanador.dismiss();

                        if (pj.success == Constantes.SUCCESS_OK) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SorteoDiarioSucursalActivity.this);
                            builder.setTitle("Ganador");
                            builder.setMessage(pj.nombreGanadorSorteoDiario + "\n" + pj.correoGanadorSorteoDiario);
                            builder.setCancelable(true);
                            builder.setPositiveButton("OK", null);
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                            listaGanadores.add(new SorteoDiarioSucursalProvider(pj.nombreGanadorSorteoDiario, pj.correoGanadorSorteoDiario));
                            lstGanadores.setAdapter(new SorteoDiarioSucursalAdapter(listaGanadores));

                        }

                        else{
                            Toast.makeText(getApplicationContext(), "No se encuentran datos cargados para dicha fecha", Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error");
                        progressDialogCargarGanador.dismiss();

                        CheckInternet checkInternet = new CheckInternet();

                        if(!checkInternet.isNetworkAvailable(SorteoDiarioSucursalActivity.this)){
                            checkInternet.mostrarMensajeErrorConexion(SorteoDiarioSucursalActivity.this, CheckInternet.ERR_CONEXION);
                        }else if(error.getMessage() == null){
                            checkInternet.mostrarMensajeErrorConexion(SorteoDiarioSucursalActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        }else{
                            Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("usuario", sharedPreferences.getString("Usuario", ""));

                return params;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Agrego la nueva request a la cola para procesar
        requestQueue.add(stringRequest);
    }


    /**
     * Posts the stored user and, on success, replaces the participant pool with the parsed list.
     * Any other result code keeps the current pool and shows a toast.
     */
    private void obtenerListaParticipantes(){
        final ProgressDialog progressDialogCargarParticipantes = ProgressDialog.show(this, "Obteniendo datos",
                "Obteniendo lista de participantes, por favor espere");

        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constantes.URL_GET_LISTA_CLIENTES_SORTEO_DIARIO,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json", "Termino de cargar");
                        //Declaro un objeto de la clase JSONParse
                        JSONParse pj = new JSONParse(response);
                        //Hago el parse del response y luego verifico el resultado
                        pj.parseJSON(Constantes.TABLA_LISTA_SORTEO_DIARIO_SUCURSAL);

                        progressDialogCargarParticipantes.dismiss();

                        if (pj.success == Constantes.SUCCESS_OK) {
                            // The parsed list object itself becomes the pool that draws remove
                            // from.
                            listaParticipantes = pj.listaParticipantesSorteoDiario;
                        }

                        else{
                            Toast.makeText(getApplicationContext(), "No se encuentran datos cargados para dicha fecha", Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error");
                        progressDialogCargarParticipantes.dismiss();

                        CheckInternet checkInternet = new CheckInternet();

                        // The same order of checks as the other requests: no network, then an
                        // error without a message treated as a slow connection, then a toast with
                        // the message.
                        if(!checkInternet.isNetworkAvailable(SorteoDiarioSucursalActivity.this)){
                            checkInternet.mostrarMensajeErrorConexion(SorteoDiarioSucursalActivity.this, CheckInternet.ERR_CONEXION);
                        }else if(error.getMessage() == null){
                            checkInternet.mostrarMensajeErrorConexion(SorteoDiarioSucursalActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        }else{
                            Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                params.put("usuario", sharedPreferences.getString("Usuario", ""));

                return params;
            }
        };

        // A 10 s timeout with 0 retries means a single attempt.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Agrego la nueva request a la cola para procesar
        requestQueue.add(stringRequest);

    }


    /**
     * Its dialog is shown on the UI thread in onPreExecute and dismissed in onPostExecute, or by
     * onDestroy when the task is cancelled first. Only onPostExecute touches the lists, so the
     * draw itself happens on the UI thread.
     */
    public class obtenerGanador extends AsyncTask<Void,Void,Void>{
        /**
         * Kept in a field so onDestroy can dismiss it if the activity goes away during the pause.
         */
        private ProgressDialog progressDialogCargarGanador = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialogCargarGanador = ProgressDialog.show(SorteoDiarioSucursalActivity.this, "El ganador es ...",
                    "Obteniendo ganador");

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The pause runs on the background thread, so the screen keeps drawing the dialog
                // meanwhile.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progressDialogCargarGanador.dismiss();

            Log.e("Lista", String.valueOf(listaParticipantes.size()));
            Random rand = new Random();
            // nextInt(size) returns 0 to size-1. For example, with 5 participants n is between 0
            // and 4, and after the removal 4 remain. The click guard ensures size is at least 1
            // and that no other draw is running.
            int  n = rand.nextInt(listaParticipantes.size());
            listaGanadores.add(listaParticipantes.get(n));

            AlertDialog.Builder builder = new AlertDialog.Builder(SorteoDiarioSucursalActivity.this);
            builder.setTitle("Ganador");
            builder.setMessage(listaParticipantes.get(n).getNombre() + "\n" + listaParticipantes.get(n).getCorreo());
            builder.setCancelable(true);
            builder.setPositiveButton("OK", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            // Removal comes after the name and email are read, because once the person is removed,
            // index n points at the next participant.
            listaParticipantes.remove(n);

            lstGanadores.setAdapter(new SorteoDiarioSucursalAdapter(listaGanadores));
        }
    }

    private void obtenerGanadorNuevo(){

        try {
            final ProgressDialog progressDialogCargarGanador = ProgressDialog.show(this, "Obteniendo ganador",
                    "El ganador es ...");

            Thread.sleep(3000);

            progressDialogCargarGanador.dismiss();

            AlertDialog.Builder builder = new AlertDialog.Builder(SorteoDiarioSucursalActivity.this);
            builder.setTitle("Ganador");
            builder.setMessage("Participante Ejemplo\nparticipante@correo.example");
            builder.setCancelable(true);
            builder.setPositiveButton("OK", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

}
