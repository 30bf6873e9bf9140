/*
 * Lets the user assign two "universos" to each week of a month and year, either storing a whole
 * new month or changing one stored week passed in through the launching extras. onCreate binds the
 * views, fills the year list, preselects next month and requests the universe list over POST with
 * Volley. When that list arrives, cargarAdapters attaches it to every week spinner, restores the
 * stored week's values in edit mode and calls mostrarLayouts, which decides which week rows are
 * visible. The save item validates the visible rows, then either sends one change request or
 * chains add requests week by week, each sent from the previous one's success callback. The extras
 * field selects the mode, and row visibility is the state that validation and the add chain read.
 */
package com.dravovan.mc.nuevo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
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
import com.dravovan.mc.LoginActivity;
import com.dravovan.mc.R;
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.NewJsonParse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

/**
 * The mode is fixed once in onCreate from the intent extras: null means add every week of a month,
 * non-null means edit only the week given by BUNDLE_SEMANA with month and year locked.
 */
public class NewAgregarAgendaActivity extends AppCompatActivity {
    /**
     * mesAdapter and añoAdapter are used for getPosition lookups of stored text in mostrarLayouts,
     * so both must be set before that method runs.
     */
    private ArrayAdapter mesAdapter;
    private ArrayAdapter añoAdapter;
    /**
     * Built in cargarAdapters only after the universe list arrives; until then the week spinners
     * have no adapter.
     */
    private ArrayAdapter universos1Adapter;
    private ArrayAdapter universos2Adapter;

    /**
     * One row per week of the month; their visibility is what universosCorrectos and agregarAgenda
     * read to know which weeks exist.
     */
    private LinearLayout layoutSem1;
    private LinearLayout layoutSem2;
    private LinearLayout layoutSem3;
    private LinearLayout layoutSem4;
    private LinearLayout layoutSem5;
    private LinearLayout layoutSem6;

    /**
     * The U1 spinners hold each week's first universe and the U2 spinners its second; S1 to S6 is
     * the week number.
     */
    private Spinner spnMes;
    private Spinner spnAño;
    private Spinner spnU1S1;
    private Spinner spnU1S2;
    private Spinner spnU1S3;
    private Spinner spnU1S4;
    private Spinner spnU1S5 = null;
    private Spinner spnU1S6 = null;
    private Spinner spnU2S1;
    private Spinner spnU2S2;
    private Spinner spnU2S3;
    private Spinner spnU2S4;
    private Spinner spnU2S5 = null;
    private Spinner spnU2S6 = null;

    /**
     * Backing lists for the two universe adapters; index 0 holds the hint text and the rest mirror
     * the server list in the same order in both lists.
     */
    private ArrayList<String> listaUniversos1 = new ArrayList<>();
    private ArrayList<String> listaUniversos2 = new ArrayList<>();

    /**
     * Intent extras; null in add mode, otherwise holds the month, year, week and two universes of
     * the entry being edited.
     */
    private Bundle extras = null;
    /**
     * A field rather than a local because one dialog spans the whole chain of add requests; it is
     * opened in guardarAgenda and dismissed only when the chain ends or fails.
     */
    private ProgressDialog progressDialogAgregarAgenda = null;

    private RequestQueue requestQueue;

    /**
     * Keys callers put in the extras: month and year as the same text the spinners show, week as
     * an int from 1 to 6, and each universe as its list text.
     */
    public final static String BUNDLE_MES = "bundle_mes";
    public final static String BUNDLE_AÑO = "bundle_año";
    public final static String BUNDLE_SEMANA = "bundle_semana";
    public final static String BUNDLE_UNIVERSO1 = "bundle_universo1";
    public final static String BUNDLE_UNIVERSO2 = "bundle_universo2";

    /**
     * Passing null extras opens the screen in add mode.
     */
    public static void startActivity(Context context, Bundle extras){
        Intent intent = new Intent(context, NewAgregarAgendaActivity.class);
        if (extras != null)
            intent.putExtras(extras);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_agregar_agenda);

        // The up arrow shows a cancel icon and, through onOptionsItemSelected, closes the screen
        // without saving.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_cancel);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        // One queue per activity; the list, add and change requests all go through it, and it is
        // handed to CheckInternet.detenerPedidos in onDestroy.
        requestQueue = Volley.newRequestQueue(this);

        Intent intent = getIntent();
        extras = intent.getExtras();

        spnAño = (Spinner) findViewById(R.id.spnAñoNewAgregarAgendaActivity);
        spnMes = (Spinner) findViewById(R.id.spnMesNewAgregarAgendaActivity);

        // Changing year or month re-runs mostrarLayouts so the sixth week row follows the chosen
        // month; in edit mode the same call forces the stored month and year back.
        spnAño.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                mostrarLayouts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){

            }
        });

        spnMes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                mostrarLayouts();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent){

            }
        });

        // The layouts are looked up after the listeners are set; this works because Spinner
        // reports selections after layout, once onCreate has returned.
        layoutSem1 = (LinearLayout) findViewById(R.id.layoutSemana1NewAgregarAgendaActivity);
        layoutSem2 = (LinearLayout) findViewById(R.id.layoutSemana2NewAgregarAgendaActivity);
        layoutSem3 = (LinearLayout) findViewById(R.id.layoutSemana3NewAgregarAgendaActivity);
        layoutSem4 = (LinearLayout) findViewById(R.id.layoutSemana4NewAgregarAgendaActivity);
        layoutSem5 = (LinearLayout) findViewById(R.id.layoutSemana5NewAgregarAgendaActivity);
        layoutSem6 = (LinearLayout) findViewById(R.id.layoutSemana6NewAgregarAgendaActivity);

        spnU1S1 = (Spinner) findViewById(R.id.spnU1S1NewAgregarAgendaActivity);
        spnU1S2 = (Spinner) findViewById(R.id.spnU1S2NewAgregarAgendaActivity);
        spnU1S3 = (Spinner) findViewById(R.id.spnU1S3NewAgregarAgendaActivity);
        spnU1S4 = (Spinner) findViewById(R.id.spnU1S4NewAgregarAgendaActivity);
        spnU1S5 = (Spinner) findViewById(R.id.spnU1S5NewAgregarAgendaActivity);
        spnU1S6 = (Spinner) findViewById(R.id.spnU1S6NewAgregarAgendaActivity);
        spnU2S1 = (Spinner) findViewById(R.id.spnU2S1NewAgregarAgendaActivity);
        spnU2S2 = (Spinner) findViewById(R.id.spnU2S2NewAgregarAgendaActivity);
        spnU2S3 = (Spinner) findViewById(R.id.spnU2S3NewAgregarAgendaActivity);
        spnU2S4 = (Spinner) findViewById(R.id.spnU2S4NewAgregarAgendaActivity);
        spnU2S5 = (Spinner) findViewById(R.id.spnU2S5NewAgregarAgendaActivity);
        spnU2S6 = (Spinner) findViewById(R.id.spnU2S6NewAgregarAgendaActivity);

        // The month positions 0 to 11 serve both as Calendar month indexes in existeSextaSemana
        // and, plus one, as the month sent to the server.
        mesAdapter = ArrayAdapter.createFromResource(NewAgregarAgendaActivity.this, R.array.spinner_mes, R.layout.support_simple_spinner_dropdown_item);
        spnMes.setAdapter(mesAdapter);

        // getAños must come after the month adapter is set, because it also selects the month.
        getAños();
        getUniversos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.new_main, menu);
        // The save item is made visible here so this screen shows it in the shared menu.
        menu.findItem(R.id.new_menu_guardar).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean response = true;
        int id = item.getItemId();

        // Home closes without saving, save validates and sends, and close session logs out; any
        // other item goes to the superclass.
        if (id == android.R.id.home)
            finish();
        else if (id == R.id.new_menu_guardar)
            guardarAgenda();
        else if (id == R.id.new_menu_cerrar_sesion)
            cerrarSesion();
        else
            response = super.onOptionsItemSelected(item);

        return response;
    }

    private void cerrarSesion(){
        // Logs out through LoginActivity with the "MC" preferences, then closes this screen.
        LoginActivity.cerrarSesion(NewAgregarAgendaActivity.this, getSharedPreferences("MC", Context.MODE_PRIVATE));
        finish();
    }

    private void getAños(){
        Calendar fechaActual = Calendar.getInstance();

        añoAdapter = new ArrayAdapter(NewAgregarAgendaActivity.this, R.layout.support_simple_spinner_dropdown_item);
        // The range runs from Constantes.AÑO_INICIAL_NEW_MC through next year inclusive; next year
        // must be present so that in December the preselected January of next year is found by
        // getPosition.
        for (int i=Constantes.AÑO_INICIAL_NEW_MC; i <= fechaActual.get(Calendar.YEAR)+1; i++){
            añoAdapter.add(String.valueOf(i));
        }

        spnAño.setAdapter(añoAdapter);
        // Preselects the month after the current one; in December that is January of next year.
        fechaActual.add(Calendar.MONTH, 1);
        spnAño.setSelection(añoAdapter.getPosition(String.valueOf(fechaActual.get(Calendar.YEAR))));
        // Month positions equal Calendar month indexes.
        spnMes.setSelection(fechaActual.get(Calendar.MONTH));
    }

    private void getUniversos(){
        // Shown while the list loads and dismissed in both the success and error callbacks.
        final ProgressDialog progressDialog = ProgressDialog.show(NewAgregarAgendaActivity.this, "Cargando universos", "Obteniendo datos, por favor espere.");

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.URL_GET_UNIVERSOS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response){
                        progressDialog.dismiss();
                        NewJsonParse newJsonParse = new NewJsonParse(response);
                        // The parser fills success and listaUniversos for the universe table; only
                        // SUCCESS_OK refills the spinners.
                        newJsonParse.parseJSON(Constantes.TABLA_LISTA_UNIVERSOS);

                        if (newJsonParse.success == Constantes.SUCCESS_OK){
                            // Cleared first so a repeated response does not append duplicate
                            // entries.
                            listaUniversos1.clear();
                            listaUniversos2.clear();

                            // La primera posición es el texto de ayuda de cada spinner
                            for(int i=-1; i < newJsonParse.listaUniversos.size(); i++){
                                if (i == -1){
                                    listaUniversos1.add("Universo 1");
                                    listaUniversos2.add("Universo 2");
                                } else {
                                    listaUniversos1.add(newJsonParse.listaUniversos.get(i));
                                    listaUniversos2.add(newJsonParse.listaUniversos.get(i));
                                }
                            }

                            // Adapters are attached only on success; on failure the week spinners
                            // stay empty and validation reports missing data.
                            cargarAdapters();
                        } else
                            Toast.makeText(NewAgregarAgendaActivity.this, "No se encontraron datos. Volve a intentarlo mas tarde.", Toast.LENGTH_LONG).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No network shows the connection error, an error with a null message is
                        // treated as a slow connection, and any other error shows its message.
                        Log.v("json", "Error: " + error.getMessage());
                        progressDialog.dismiss();
                        CheckInternet checkInternet = new CheckInternet();
                        if (!checkInternet.isNetworkAvailable(NewAgregarAgendaActivity.this))
                            checkInternet.mostrarMensajeErrorConexion(NewAgregarAgendaActivity.this, CheckInternet.ERR_CONEXION);
                        else if (error.getMessage() == null)
                            checkInternet.mostrarMensajeErrorConexion(NewAgregarAgendaActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        else
                            Toast.makeText(NewAgregarAgendaActivity.this, "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                )
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The list request sends a POST with no body fields.
                return new HashMap<>();
            }
        };

        // Ten second timeout and zero retries, so Volley sends the POST once and any timeout goes
        // straight to the error callback.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }

    /**
     * Called from both spinner listeners and from the end of cargarAdapters. In edit mode it locks
     * month and year to the stored values and makes only the stored week's row visible, changing
     * no other row. In add mode rows 1 to 5 are always shown and row 6 only for months whose last
     * day reaches a sixth calendar week.
     */
    private void mostrarLayouts(){
        if (extras != null){
            spnMes.setEnabled(false);
            spnAño.setEnabled(false);
            // The stored month and year are looked up by their text, so the extras must match the
            // spinner labels exactly.
            spnMes.setSelection(mesAdapter.getPosition(extras.getString(BUNDLE_MES)));
            spnAño.setSelection(añoAdapter.getPosition(extras.getString(BUNDLE_AÑO)));

            // A missing week key reads as 0 and matches no case, so no row is made visible.
            switch (extras.getInt(BUNDLE_SEMANA)){
                case 1:
                    layoutSem1.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    layoutSem2.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    layoutSem3.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    layoutSem4.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    layoutSem5.setVisibility(View.VISIBLE);
                    break;
                case 6:
                    layoutSem6.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            layoutSem1.setVisibility(View.VISIBLE);
            layoutSem2.setVisibility(View.VISIBLE);
            layoutSem3.setVisibility(View.VISIBLE);
            layoutSem4.setVisibility(View.VISIBLE);
            layoutSem5.setVisibility(View.VISIBLE);
            // The month position is passed as the Calendar month index and the selected year text
            // is parsed as the year.
            if (existeSextaSemana(spnMes.getSelectedItemPosition(), Integer.parseInt(spnAño.getSelectedItem().toString())))
                layoutSem6.setVisibility(View.VISIBLE);
            else
                layoutSem6.setVisibility(View.GONE);
        }
    }

    // Indica si el último día del mes cae después de la quinta semana del mes
    private boolean existeSextaSemana(int mes, int año){
        // Calendar.getInstance uses the default locale, so WEEK_OF_MONTH follows its first day of
        // the week; with Sunday-first weeks, a 31-day month starting on Saturday has day 1 in week
        // 1, days 2 to 8 in week 2 and so on, so days 30 and 31 fall in week 6 and the result is
        // true.
        Calendar ultimoDia = Calendar.getInstance();

        // Cases 0 to 11 cover every month; only the day set as last differs.
        switch (mes){
            case 0:
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            case 11:
                ultimoDia.set(año, mes, 31);
                break;
            case 1:
                // Gregorian leap year rule: 2000 is divisible by 400 and gets 29 days, 1900 is
                // divisible by 100 but not 400 and gets 28, and any other year divisible by 4 gets
                // 29.
                if (((año % 100 == 0) && (año % 400 == 0)) || ((año % 100 != 0) && (año % 4 == 0)))
                    ultimoDia.set(año, mes, 29);
                else
                    ultimoDia.set(año, mes, 28);
                break;
            case 3:
            case 5:
            case 8:
            case 10:
                ultimoDia.set(año, mes, 30);
                break;
        }

        return (ultimoDia.get(Calendar.WEEK_OF_MONTH) > 5);
    }

    /**
     * Builds two adapters whose position 0 is the hint: it cannot be picked from the dropdown and
     * is drawn grey. Each adapter is shared by the six spinners of its column, so all weeks offer
     * the same choices.
     */
    private void cargarAdapters(){
        universos1Adapter = new ArrayAdapter<String>(NewAgregarAgendaActivity.this, android.R.layout.simple_spinner_dropdown_item, listaUniversos1){
            @Override
            public boolean isEnabled(int position){
                // Disabling position 0 keeps the hint from being chosen, which is why
                // universosCorrectos treats position 0 as nothing selected.
                return position != 0;
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Must be false for the dropdown to ask isEnabled for each row.
                return false;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = convertView;
                // Rows are reused when convertView is given and inflated from spinner_row
                // otherwise; that layout must contain R.id.spinnerTarget.
                if (view == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = layoutInflater.inflate(R.layout.spinner_row, null);
                }
                TextView textView = (TextView) view.findViewById(R.id.spinnerTarget);
                textView.setText(listaUniversos1.get(position));

                // The color is set on every call because a reused row may still carry the hint's
                // grey.
                switch (position){
                    case 0:
                        textView.setTextColor(Color.GRAY); // Hint
                        break;
                    default:
                        textView.setTextColor(Color.BLACK); // Resto
                }

                return view;
            }
        };

        // Same behavior as the first adapter, backed by the second list.
        universos2Adapter = new ArrayAdapter<String>(NewAgregarAgendaActivity.this, android.R.layout.simple_spinner_dropdown_item, listaUniversos2){
            @Override
            public boolean isEnabled(int position){
                return position != 0;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = layoutInflater.inflate(R.layout.spinner_row, null);
                }
                TextView textView = (TextView) view.findViewById(R.id.spinnerTarget);
                textView.setText(listaUniversos2.get(position));

                switch (position){
                    case 0:
                        textView.setTextColor(Color.GRAY); // Hint
                        break;
                    default:
                        textView.setTextColor(Color.BLACK); // Resto
                }

                return view;
            }
        };

        // Attaching an adapter makes each spinner show position 0, the hint, until the user or the
        // edit restore picks an entry.
        spnU1S1.setAdapter(universos1Adapter);
        spnU1S2.setAdapter(universos1Adapter);
        spnU1S3.setAdapter(universos1Adapter);
        spnU1S4.setAdapter(universos1Adapter);
        spnU1S5.setAdapter(universos1Adapter);
        spnU1S6.setAdapter(universos1Adapter);

        spnU2S1.setAdapter(universos2Adapter);
        spnU2S2.setAdapter(universos2Adapter);
        spnU2S3.setAdapter(universos2Adapter);
        spnU2S4.setAdapter(universos2Adapter);
        spnU2S5.setAdapter(universos2Adapter);
        spnU2S6.setAdapter(universos2Adapter);

        // The stored universes can only be restored here, once the adapters hold the list; the
        // text must match a list entry for getPosition to find it.
        if (extras != null) {
            switch (extras.getInt(BUNDLE_SEMANA)) {
                case 1:
                    spnU1S1.setSelection(universos1Adapter.getPosition(extras.getString(BUNDLE_UNIVERSO1)));
                    spnU2S1.setSelection(universos2Adapter.getPosition(extras.getString(BUNDLE_UNIVERSO2)));
                    break;
                case 2:
                    spnU1S2.setSelection(universos1Adapter.getPosition(extras.getString(BUNDLE_UNIVERSO1)));
                    spnU2S2.setSelection(universos2Adapter.getPosition(extras.getString(BUNDLE_UNIVERSO2)));
                    break;
                case 3:
                    spnU1S3.setSelection(universos1Adapter.getPosition(extras.getString(BUNDLE_UNIVERSO1)));
                    spnU2S3.setSelection(universos2Adapter.getPosition(extras.getString(BUNDLE_UNIVERSO2)));
                    break;
                case 4:
                    spnU1S4.setSelection(universos1Adapter.getPosition(extras.getString(BUNDLE_UNIVERSO1)));
                    spnU2S4.setSelection(universos2Adapter.getPosition(extras.getString(BUNDLE_UNIVERSO2)));
                    break;
                case 5:
                    spnU1S5.setSelection(universos1Adapter.getPosition(extras.getString(BUNDLE_UNIVERSO1)));
                    spnU2S5.setSelection(universos2Adapter.getPosition(extras.getString(BUNDLE_UNIVERSO2)));
                    break;
                case 6:
                    spnU1S6.setSelection(universos1Adapter.getPosition(extras.getString(BUNDLE_UNIVERSO1)));
                    spnU2S6.setSelection(universos2Adapter.getPosition(extras.getString(BUNDLE_UNIVERSO2)));
                    break;
            }
        }

        // Re-applies row visibility and, in edit mode, the locked month and year after the
        // adapters are attached.
        mostrarLayouts();
    }

    /**
     * Position 0 is the hint and counts as missing, as does no position at all (the universes
     * have not arrived), and a week's two universes must differ.
     * Every visible week is checked in order, 1 to 6, and the first one that fails shows its
     * message and ends the check. In edit mode only the stored week is visible, so that week is the
     * one checked. With no week visible the result is true.
     */
    private boolean universosCorrectos(){
        // Each visible week's block sets the result to false before its checks, so only a week
        // that passes both checks lets the next visible week be checked.
        boolean response = true;

        if (layoutSem1.getVisibility() == View.VISIBLE) {
            response = false;
            if (spnU1S1.getSelectedItemPosition() <= 0 || spnU2S1.getSelectedItemPosition() <= 0)
                Toast.makeText(NewAgregarAgendaActivity.this, "Faltan datos para la primer semana", Toast.LENGTH_SHORT).show();
            else if (spnU1S1.getSelectedItem().toString().equals(spnU2S1.getSelectedItem().toString()))
                Toast.makeText(NewAgregarAgendaActivity.this, "Los universos para la primer semana no pueden ser iguales", Toast.LENGTH_SHORT).show();
            else
                response = true;
        }
        if (response && layoutSem2.getVisibility() == View.VISIBLE){
            response = false;
            if (spnU1S2.getSelectedItemPosition() <= 0 || spnU2S2.getSelectedItemPosition() <= 0)
                Toast.makeText(NewAgregarAgendaActivity.this, "Faltan datos para la segunda semana", Toast.LENGTH_SHORT).show();
            else if (spnU1S2.getSelectedItem().toString().equals(spnU2S2.getSelectedItem().toString()))
                Toast.makeText(NewAgregarAgendaActivity.this, "Los universos para la segunda semana no pueden ser iguales", Toast.LENGTH_SHORT).show();
            else
                response = true;
        }
        if (response && layoutSem3.getVisibility() == View.VISIBLE){
            response = false;
            if (spnU1S3.getSelectedItemPosition() <= 0 || spnU2S3.getSelectedItemPosition() <= 0)
                Toast.makeText(NewAgregarAgendaActivity.this, "Faltan datos para la tercer semana", Toast.LENGTH_SHORT).show();
            else if (spnU1S3.getSelectedItem().toString().equals(spnU2S3.getSelectedItem().toString()))
                Toast.makeText(NewAgregarAgendaActivity.this, "Los universos para la tercer semana no pueden ser iguales", Toast.LENGTH_SHORT).show();
            else
                response = true;
        }
        if (response && layoutSem4.getVisibility() == View.VISIBLE){
            response = false;
            if (spnU1S4.getSelectedItemPosition() <= 0 || spnU2S4.getSelectedItemPosition() <= 0)
                Toast.makeText(NewAgregarAgendaActivity.this, "Faltan datos para la cuarta semana", Toast.LENGTH_SHORT).show();
            else if (spnU1S4.getSelectedItem().toString().equals(spnU2S4.getSelectedItem().toString()))
                Toast.makeText(NewAgregarAgendaActivity.this, "Los universos para la cuarta semana no pueden ser iguales", Toast.LENGTH_SHORT).show();
            else
                response = true;
        }
        if (response && layoutSem5.getVisibility() == View.VISIBLE){
            response = false;
            if (spnU1S5.getSelectedItemPosition() <= 0 || spnU2S5.getSelectedItemPosition() <= 0)
                Toast.makeText(NewAgregarAgendaActivity.this, "Faltan datos para la quinta semana", Toast.LENGTH_SHORT).show();
            else if (spnU1S5.getSelectedItem().toString().equals(spnU2S5.getSelectedItem().toString()))
                Toast.makeText(NewAgregarAgendaActivity.this, "Los universos para la quinta semana no pueden ser iguales", Toast.LENGTH_SHORT).show();
            else
                response = true;
        }
        if (response && layoutSem6.getVisibility() == View.VISIBLE){
            response = false;
            if (spnU1S6.getSelectedItemPosition() <= 0 || spnU2S6.getSelectedItemPosition() <= 0)
                Toast.makeText(NewAgregarAgendaActivity.this, "Faltan datos para la sexta semana", Toast.LENGTH_SHORT).show();
            else if (spnU1S6.getSelectedItem().toString().equals(spnU2S6.getSelectedItem().toString()))
                Toast.makeText(NewAgregarAgendaActivity.this, "Los universos para la sexta semana no pueden ser iguales", Toast.LENGTH_SHORT).show();
            else
                response = true;
        }

        return response;
    }

    /**
     * Nothing is sent unless validation passes. Edit mode sends one change request for the stored
     * week, which shows its own dialog; add mode opens the shared dialog and starts the add chain
     * at week 1.
     */
    private void guardarAgenda(){
        if (universosCorrectos()){
            if (extras != null){
                switch (extras.getInt(BUNDLE_SEMANA)) {
                    case 1:
                        modificararAgenda("1", spnU1S1.getSelectedItem().toString(), spnU2S1.getSelectedItem().toString());
                        break;
                    case 2:
                        modificararAgenda("2", spnU1S2.getSelectedItem().toString(), spnU2S2.getSelectedItem().toString());
                        break;
                    case 3:
                        modificararAgenda("3", spnU1S3.getSelectedItem().toString(), spnU2S3.getSelectedItem().toString());
                        break;
                    case 4:
                        modificararAgenda("4", spnU1S4.getSelectedItem().toString(), spnU2S4.getSelectedItem().toString());
                        break;
                    case 5:
                        modificararAgenda("5", spnU1S5.getSelectedItem().toString(), spnU2S5.getSelectedItem().toString());
                        break;
                    case 6:
                        modificararAgenda("6", spnU1S6.getSelectedItem().toString(), spnU2S6.getSelectedItem().toString());
                        break;
                }
            } else{
                progressDialogAgregarAgenda = ProgressDialog.show(NewAgregarAgendaActivity.this,"Guardando agenda", "Guardando datos, por favor espere.");
                // Only week 1 is read now; each later week's spinners are read when the previous
                // week's response arrives.
                agregarAgenda("1", spnU1S1.getSelectedItem().toString(), spnU2S1.getSelectedItem().toString());
            }
        }
    }

    /**
     * Sends one week and, on SUCCESS_OK, sends the next from the callback: weeks 1 to 4 lead to
     * weeks 2 to 5, week 5 leads to week 6 only when row 6 is visible, and week 6, or week 5
     * without row 6, ends the chain by dismissing the dialog and closing the screen.
     */
    private void agregarAgenda(final String semana, final String universo1, final String universo2){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.URL_ADD_AGENDA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        NewJsonParse jsonParse = new NewJsonParse(response);
                        jsonParse.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);
                        if (jsonParse.success == Constantes.SUCCESS_OK){
                            // The week arrives as text and is parsed again here to pick the next
                            // week.
                            if (Integer.parseInt(semana) < 5){
                                switch (Integer.parseInt(semana)){
                                    case 1:
                                        agregarAgenda("2",spnU1S2.getSelectedItem().toString(),spnU2S2.getSelectedItem().toString());
                                        break;
                                    case 2:
                                        agregarAgenda("3",spnU1S3.getSelectedItem().toString(),spnU2S3.getSelectedItem().toString());
                                        break;
                                    case 3:
                                        agregarAgenda("4",spnU1S4.getSelectedItem().toString(),spnU2S4.getSelectedItem().toString());
                                        break;
                                    case 4:
                                        agregarAgenda("5",spnU1S5.getSelectedItem().toString(),spnU2S5.getSelectedItem().toString());
                                        break;
                                }
                            } else {
                                if ((semana.equals("5")) && (layoutSem6.getVisibility() == View.VISIBLE)){
                                    agregarAgenda("6", spnU1S6.getSelectedItem().toString(), spnU2S6.getSelectedItem().toString());
                                } else {
                                    progressDialogAgregarAgenda.dismiss();
                                    Toast.makeText(NewAgregarAgendaActivity.this, "La agenda se cargo correctamente", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            }
                        }  else if (jsonParse.success == Constantes.SUCCESS_DATOS_YA_CARGADOS) {
                            progressDialogAgregarAgenda.dismiss();
                            Toast.makeText(NewAgregarAgendaActivity.this, "La agenda para el mes de " + spnMes.getSelectedItem().toString() + " ya se encontraba cargada", Toast.LENGTH_SHORT).show();
                        } else {
                            progressDialogAgregarAgenda.dismiss();
                            Toast.makeText(NewAgregarAgendaActivity.this, "No se pudieron guardar los datos. Volve a intentarlo mas tarde.", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error: " + error.getMessage());
                        // A network error also stops the chain; the shared dialog is dismissed
                        // here, since no later request will dismiss it.
                        progressDialogAgregarAgenda.dismiss();
                        CheckInternet checkInternet = new CheckInternet();
                        if (!checkInternet.isNetworkAvailable(NewAgregarAgendaActivity.this))
                            checkInternet.mostrarMensajeErrorConexion(NewAgregarAgendaActivity.this, CheckInternet.ERR_CONEXION);
                        else if (error.getMessage() == null)
                            checkInternet.mostrarMensajeErrorConexion(NewAgregarAgendaActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        else
                            Toast.makeText(NewAgregarAgendaActivity.this, "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                // Volley calls getParams when it builds the body, so month and year are read from
                // the spinners at send time; the month is the position plus one, giving 1 to 12.
                params.put("mes",String.valueOf(spnMes.getSelectedItemPosition()+1));
                params.put("año",spnAño.getSelectedItem().toString());
                params.put("semana", semana);
                params.put("universo1", universo1);
                params.put("universo2", universo2);

                return params;
            }
        };

        // The same single-attempt policy as the list request applies to each week's POST.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);

    }

    /**
     * Sends one week with its own dialog and the same fields as the add request, to the change
     * address; success shows a message and closes the screen, and any other status keeps it open
     * for another try.
     */
    private void modificararAgenda(final String semana, final String universo1, final String universo2){
        final ProgressDialog progressDialog = ProgressDialog.show(NewAgregarAgendaActivity.this, "Guardando agenda", "Guardando datos, por favor espere.");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.URL_CHANGE_AGENDA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response){
                        progressDialog.dismiss();
                        NewJsonParse newJsonParse = new NewJsonParse(response);
                        newJsonParse.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);
                        if (newJsonParse.success == Constantes.SUCCESS_OK) {
                            Toast.makeText(NewAgregarAgendaActivity.this, "La agenda se modifico correctamente", Toast.LENGTH_SHORT).show();
                            finish();
                        } else
                            Toast.makeText(NewAgregarAgendaActivity.this, "No se pudieron guardar los datos. Volve a intentarlo mas tarde.", Toast.LENGTH_SHORT).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Log.v("json", "Error: " + error.getMessage());
                        progressDialog.dismiss();
                        CheckInternet checkInternet = new CheckInternet();
                        if (!checkInternet.isNetworkAvailable(NewAgregarAgendaActivity.this))
                            checkInternet.mostrarMensajeErrorConexion(NewAgregarAgendaActivity.this, CheckInternet.ERR_CONEXION);
                        else if (error.getMessage() == null)
                            checkInternet.mostrarMensajeErrorConexion(NewAgregarAgendaActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        else
                            Toast.makeText(NewAgregarAgendaActivity.this, "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                // As in agregarAgenda, the month is sent as its position plus one; in edit mode
                // month and year are locked to the stored values.
                params.put("mes",String.valueOf(spnMes.getSelectedItemPosition()+1));
                params.put("año",spnAño.getSelectedItem().toString());
                params.put("semana", semana);
                params.put("universo1", universo1);
                params.put("universo2", universo2);

                return params;
            }
        };

        // One attempt with a ten second timeout; a failure is reported by the error callback
        // above.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }
}
