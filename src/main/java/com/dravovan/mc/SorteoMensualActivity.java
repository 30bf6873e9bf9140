/*
 * Runs the monthly draw screen: the user picks a year and a month from two spinners, and pressing
 * the draw button checks that the chosen month has already ended before POSTing the year, the
 * month and a redraw flag to the monthly-winner endpoint with Volley. A successful reply fills and
 * reveals labels for a first and a second winner and enables the "draw again" menu item, which
 * repeats the same request with the flag set to true. The request queue is created in onCreate and
 * handed to CheckInternet.detenerPedidos in onDestroy.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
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

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

public class SorteoMensualActivity extends AppCompatActivity {

    private TextView lblGanador, lblNombreGanador, lblCorreoGanador, lblSucursalGanador;
    private TextView lblSegundoGanador, lblNombreSegundoGanador, lblCorreoSegundoGanador, lblSucursalSegundoGanador;
    private Spinner spnAño, spnMes;
    private Button btnSortear;
    /**
     * Menu item that repeats the draw; it stays disabled from menu creation until a response
     * carrying winners arrives.
     */
    private MenuItem itemVolverSortear;

    /**
     * Created in onCreate; every request of this screen goes through it.
     */
    private RequestQueue requestQueue = null;

    /**
     * Captured once when the activity is built, so the date checks compare against that moment and
     * not against the time of the click.
     */
    private Calendar fechaActual = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sorteo_mensual);

        //Configurar la toolbar
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        //Instanciar el requestQueue
        requestQueue = Volley.newRequestQueue(this);

        //Asociar los elementos de la interfaz
        btnSortear = (Button) findViewById(R.id.btnSortearSorteoAdmin);

        lblGanador = (TextView) findViewById(R.id.lblGanadorSorteoAdmin);
        lblNombreGanador = (TextView) findViewById(R.id.lblNombreGanadorSorteoAdmin);
        lblCorreoGanador = (TextView) findViewById(R.id.lblCorreoGanadorSorteoAdmin);
        lblSucursalGanador = (TextView) findViewById(R.id.lblSucursalGanadorSorteoAdmin);

        lblSegundoGanador = (TextView) findViewById(R.id.lblSegundoGanadorSorteoAdmin);
        lblNombreSegundoGanador = (TextView) findViewById(R.id.lblNombreSegundoGanadorSorteoAdmin);
        lblCorreoSegundoGanador = (TextView) findViewById(R.id.lblCorreoSegundoGanadorSorteoAdmin);
        lblSucursalSegundoGanador = (TextView) findViewById(R.id.lblSucursalSegundoGanadorSorteoAdmin);

        spnAño = (Spinner) findViewById(R.id.spnAñoSorteoAdmin);
        spnMes = (Spinner) findViewById(R.id.spnMesSorteoAdmin);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.spinner_año,
                R.layout.support_simple_spinner_dropdown_item);
        spnAño.setAdapter(adapter);
        // The computed years replace the fixed list, so the current year is offered and selected.
        getAños();

        adapter = ArrayAdapter.createFromResource(this,
                R.array.spinner_mes,
                R.layout.support_simple_spinner_dropdown_item);
        spnMes.setAdapter(adapter);

        //Listeners
        btnSortear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Si el año seleccionado es anterior al año actual, se obtiene al ganador
                if(Integer.parseInt(spnAño.getSelectedItem().toString()) < fechaActual.get(Calendar.YEAR)){
                    getGanadoresSorteoMensual(false);
                }
                else if (Integer.parseInt(spnAño.getSelectedItem().toString()) == fechaActual.get(Calendar.YEAR)){
                    // The spinner position is compared with Calendar.MONTH, which counts from 0
                    // for January. Example: in March MONTH is 2, so positions 0 and 1 fetch
                    // winners, position 2 gets the current-month notice, and positions from 3 on
                    // are rejected as a wrong date.
                    if (spnMes.getSelectedItemPosition() < fechaActual.get(Calendar.MONTH)){
                        getGanadoresSorteoMensual(false);
                    }
                    else if (spnMes.getSelectedItemPosition() == fechaActual.get(Calendar.MONTH)){
                        AlertDialog.Builder builder=new AlertDialog.Builder(SorteoMensualActivity.this);

                        builder.setTitle("Mes actual");
                        builder.setMessage("El mes seleccionado corresponde al actual, se podra obtener al ganador una vez finalizado el mismo.");
                        builder.setCancelable(true);

                        builder.setPositiveButton("OK", null);

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    else{
                        AlertDialog.Builder builder=new AlertDialog.Builder(SorteoMensualActivity.this);

                        builder.setTitle("Fecha incorrecta");
                        builder.setMessage("Verifique la fecha seleccionada y vuelva a intentarlo.");
                        builder.setCancelable(true);

                        builder.setPositiveButton("OK", null);

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
                else {
                    AlertDialog.Builder builder=new AlertDialog.Builder(SorteoMensualActivity.this);

                    builder.setTitle("Fecha incorrecta");
                    builder.setMessage("Verifique la fecha seleccionada y vuelva a intentarlo.");
                    builder.setCancelable(true);

                    builder.setPositiveButton("OK", null);

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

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
        // The redraw item starts disabled but visible; it is enabled only after
        // getGanadoresSorteoMensual has shown winners.
        itemVolverSortear = menu.findItem(R.id.menu_volver_sortear).setEnabled(false);
        itemVolverSortear.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the three items handled here and leaves any other item to the
        // superclass result.
        boolean selecionado = true;
        int id = item.getItemId();

        if(id == android.R.id.home){
            finish();
        }
        else if (id == R.id.menu_volver_sortear){
            // Asks the server for a new draw of the month currently selected in the spinners,
            // sending nuevo_sorteo as true.
            getGanadoresSorteoMensual(true);
        }
        else if (id == R.id.menu_cerrar_sesion){
            cerrarSesion();
        }
        else selecionado = super.onOptionsItemSelected(item);

        return selecionado;
    }

    private void cerrarSesion(){
        // Session data lives in the private "MC" preferences; LoginActivity.cerrarSesion receives
        // them and this screen then closes.
        SharedPreferences sharedPreferences = getSharedPreferences("MC", MODE_PRIVATE);
        LoginActivity.cerrarSesion(this, sharedPreferences);
        finish();
    }

    /**
     * Shows a modal progress dialog, builds a POST request whose two listeners each dismiss that
     * dialog, and queues it; the reply is handled later on the main thread, so nothing after the
     * add call can rely on it. nuevoSorteo false asks for the month's winners, true for a fresh
     * draw.
     */
    private void getGanadoresSorteoMensual(final Boolean nuevoSorteo){
        final ProgressDialog progressDialogCargarGanador = ProgressDialog.show(this,
                "Buscando ganadores", "Los posibles ganadores son ...");
        //Crear un StringRequest para ir a buscar los datos
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.URL_GET_GANADOR_SORTEO_MENSUAL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json", "Termino de cargar");
                        JSONParse pj = new JSONParse(response);
                        pj.parseJSON(Constantes.TABLA_LISTA_SORTEO_MENSUAL);
                        // The dialog is closed before the result is checked, so it goes away
                        // whether or not the reply reports success.
                        progressDialogCargarGanador.dismiss();
                        if (pj.success == Constantes.SUCCESS_OK) {
                            // Rows 0 and 1 are the first and second winner, and columns 0, 1 and 2
                            // hold name, email and branch; a success reply without winners leaves
                            // the labels and the redraw item as they were.
                            if (pj.ganadoresSorteoMensual != null){
                                lblNombreGanador.setText(pj.ganadoresSorteoMensual[0][0].toString());
                                lblCorreoGanador.setText(pj.ganadoresSorteoMensual[0][1].toString());
                                lblSucursalGanador.setText(pj.ganadoresSorteoMensual[0][2].toString());

                                lblNombreSegundoGanador.setText(pj.ganadoresSorteoMensual[1][0].toString());
                                lblCorreoSegundoGanador.setText(pj.ganadoresSorteoMensual[1][1].toString());
                                lblSucursalSegundoGanador.setText(pj.ganadoresSorteoMensual[1][2].toString());

                                mostrarLabels();
                                // Enabling the item here allows a redraw of the same month.
                                itemVolverSortear.setEnabled(true);
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Error al obtener ganadores", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error");
                        progressDialogCargarGanador.dismiss();
                        CheckInternet checkInternet = new CheckInternet();
                        // Errors are sorted in order: no network first, then an error without a
                        // message, which is shown as the slow-connection notice, and otherwise the
                        // error's own message in a toast.
                        if (!checkInternet.isNetworkAvailable(SorteoMensualActivity.this)){
                            checkInternet.mostrarMensajeErrorConexion(SorteoMensualActivity.this, CheckInternet.ERR_CONEXION);
                        }
                        else if (error.getMessage() == null){
                            checkInternet.mostrarMensajeErrorConexion(SorteoMensualActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters  = new HashMap<>();
                parameters.put("anio", spnAño.getSelectedItem().toString());
                parameters.put("mes", spnMes.getSelectedItem().toString());
                parameters.put("nuevo_sorteo", String.valueOf(nuevoSorteo));
                return parameters;
            }
        };

        //Tiempo de espera de 10 segundos, sin reintentos
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }

    /**
     * The winner labels are revealed only here, after both winners' texts have been set.
     */
    private void mostrarLabels(){
        lblGanador.setVisibility(View.VISIBLE);
        lblNombreGanador.setVisibility(View.VISIBLE);
        lblCorreoGanador.setVisibility(View.VISIBLE);
        lblSucursalGanador.setVisibility(View.VISIBLE);

        lblSegundoGanador.setVisibility(View.VISIBLE);
        lblNombreSegundoGanador.setVisibility(View.VISIBLE);
        lblCorreoSegundoGanador.setVisibility(View.VISIBLE);
        lblSucursalSegundoGanador.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the year list from Constantes.AÑO_INICIAL_MC up to the current year inclusive,
     * selects the current year and enables the draw button. Example: with a starting year two
     * below the current one, three years are listed and the last is selected.
     */
    private void getAños(){
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item);

        for (int i = Constantes.AÑO_INICIAL_MC; i<=fechaActual.get(Calendar.YEAR); i++){
            adapter.add(String.valueOf(i));
        }

        spnAño.setAdapter(adapter);
        spnAño.setSelection(adapter.getPosition(String.valueOf(fechaActual.get(Calendar.YEAR))));
        btnSortear.setEnabled(true);
    }

}
