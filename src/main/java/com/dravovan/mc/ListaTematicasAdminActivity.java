/*
 * Admin screen that shows a year of monthly topic entries in an expandable list with one group per
 * month, and lets the admin add, delete and search entries. getAños fills the year spinner, and
 * the selection it sets triggers getListaTematicaAnual. That call POSTs the year, parses the reply
 * with JSONParse and builds twelve month groups for ListaTematicasAdminAdapter. Adding runs
 * through the menu, a date picker, getTematicas (which loads the topic catalogue), a dialog and
 * addTematicaMensual. Deleting starts from a long-press in the adapter, goes through
 * mensajeEliminar to eliminarTematicaMensual, and then reloads the year. All requests share one
 * Volley queue, and the search view filters the adapter in place.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

/**
 * Registered as the search view's query and close listener in onCreateOptionsMenu, so the three
 * callbacks at the end of the class drive filtering.
 */
public class ListaTematicasAdminActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Created once in onCreate and shared by every request of this screen; onDestroy passes it to
     * CheckInternet.detenerPedidos.
     */
    private RequestQueue requestQueue = null;
    /**
     * Preferences file "MC", read here only for the "Rol" value that decides which admin menu
     * items appear.
     */
    private SharedPreferences sharedPreferences = null;
    /**
     * Holds the month groups; its adapter is replaced on every successful yearly load.
     */
    private ExpandableListView expListaTematicasMensual;
    /**
     * Year selector; its selected text is sent as the "fecha" parameter of the yearly load, so it
     * must have a selection before getListaTematicaAnual runs.
     */
    private Spinner spnAño;
    /**
     * Topic catalogue from getTematicas, rebuilt on each successful call and used only by the add
     * dialog's spinner.
     */
    private ArrayAdapter<String> adapterTematicas = null;

    //Para el selector de fecha.
    static final int DATE_DIALOG_ID = 0;
    /**
     * Start as today's date; onDateSet overwrites them with the picked date. mMonth is 0-based
     * (Calendar.MONTH), so it doubles as the index of the month group that is expanded after a
     * load.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    /**
     * String form of the picked date, with the month already made 1-based. They are null until a
     * date has been picked, and both the dialog label and the add request read them.
     */
    private String diaNuevo = null;
    private String mesNuevo = null;
    private String añoNuevo = null;

    /**
     * Assigned in getAños before it is set on the spinner, so the spinner's selection callback
     * sees it as non-null.
     */
    private ArrayAdapter<String> adapterAños = null;

    /**
     * Null until the first successful yearly load; the search callbacks check for null before
     * filtering.
     */
    private ListaTematicasAdminAdapter listaTematicasAdapter = null;

    private SwipeRefreshLayout refreshLayout = null;

    /**
     * Marks that the first onResume has passed, so only later resumes reload the list.
     */
    private boolean activityCreado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_tematicas_admin);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        // One queue for the activity; every request below is added to it.
        requestQueue = Volley.newRequestQueue(this);
        sharedPreferences = getSharedPreferences("MC",MODE_PRIVATE);

        expListaTematicasMensual = (ExpandableListView) findViewById(R.id.expLstTematicasAdmin);

        spnAño = (Spinner) findViewById(R.id.spnAñoTematicaAdmin);
        // Any year selection, including the one getAños sets programmatically, reloads the list
        // for that year.
        spnAño.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Prevents a load before the year list exists; once getAños has run, adapterAños
                // is always set.
                if(adapterAños != null) {
                    getListaTematicaAnual();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Today's date seeds both the date picker and the month group expanded after the first
        // load.
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayoutTematicas);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark,R.color.colorPrimaryDark,R.color.colorPrimaryDark);
        // The pull gesture starts a reload. The swipe indicator is hidden after a fixed 2500 ms
        // whether or not the request has finished; the ProgressDialog tracks the request itself.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getListaTematicaAnual();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 2500);
            }
        });

        // Filling the spinner and setting its selection makes the spinner report a selection,
        // which triggers the first yearly load.
        getAños();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first onResume follows onCreate, whose spinner selection already starts a load, so
        // it only sets the flag. Later resumes, such as returning from
        // ActualizarListaTematicasActivity, reload the list so that edits made there appear.
        if(activityCreado) {
            getListaTematicaAnual();
        }
        else {
            activityCreado = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on destroy so requests still queued for this activity are handed to CheckInternet.
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Usando el Menu., Agregamos items a la barra de acción si esta presente.
        getMenuInflater().inflate(R.menu.main, menu);

        // Add and catalogue items appear only when the stored role is exactly "ADMIN"; a missing
        // key falls back to "" and leaves them hidden.
        if (sharedPreferences.getString("Rol", "").contentEquals("ADMIN")) {
            menu.findItem(R.id.menu_lista_tematicas).setVisible(true);
            menu.findItem(R.id.menu_agregar).setVisible(true);
        }

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setVisible(true);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search field stays expanded, and this activity receives both its text changes and
        // its close event.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.requestFocus();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //Navegación de Acitivity en ActionBar.
        boolean menuSeleccionado = true;

        int id = item.getItemId();

        //Cuando llamamos al acitivity parent es llamada
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_agregar) {
            // Opens the managed date dialog built in onCreateDialog; picking a date starts the add
            // flow.
            showDialog(DATE_DIALOG_ID);
        }
        else if (id == R.id.menu_lista_tematicas) {
            Intent i = new Intent(this, ActualizarListaTematicasActivity.class);
            startActivity(i);
        }
        else if (id == R.id.menu_cerrar_sesion) {
            cerrarSesion();
        }
        else {
            menuSeleccionado = super.onOptionsItemSelected(item);
        }

        return menuSeleccionado;
    }

    private void cerrarSesion() {
        // LoginActivity handles the session and preferences, and this screen then closes.
        LoginActivity.cerrarSesion(this,this.sharedPreferences);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DATE_DIALOG_ID:
                // The picker opens on mYear/mMonth/mDay, which is today's date until a date has
                // been picked.
                dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener =  new DatePickerDialog.OnDateSetListener() {
        // monthOfYear is 0-based, so mesNuevo adds 1. For example, picking 5 March 2019 gives
        // mMonth 2, diaNuevo "5", mesNuevo "3" and añoNuevo "2019". The catalogue is then fetched
        // so the add dialog can offer topics.
        public void onDateSet(DatePicker view, int year,int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;

            diaNuevo = String.valueOf(mDay);
            mesNuevo = String.valueOf(mMonth + 1);
            añoNuevo = String.valueOf(mYear);

            getTematicas();
        }
    };

    /**
     * Lists every year from Constantes.AÑO_INICIAL_MC to the current year inclusive and selects
     * the current one. For example, a start year of 2016 in 2019 gives four entries, with index 3
     * selected.
     */
    private void getAños() {
        Calendar fechaActual = Calendar.getInstance();

        adapterAños = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item);
        for (int i = Constantes.AÑO_INICIAL_MC; i <= fechaActual.get(Calendar.YEAR); i++) {
            adapterAños.add(String.valueOf(i));
        }
        spnAño.setAdapter(adapterAños);
        spnAño.setSelection(adapterAños.getPosition(String.valueOf(fechaActual.get(Calendar.YEAR))));
    }

    /**
     * Loads the topic catalogue with an empty POST and, only on success, opens the add dialog with
     * it. Each call rebuilds adapterTematicas.
     */
    private void getTematicas() {
        final ProgressDialog progressDialogCargarTematicas = ProgressDialog.show(this, "Cargando tematicas","Cargando datos, por favor espere.");

        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_GET_TEMATICAS, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Log.v("json","Termino de cargar");

                JSONParse pj = new JSONParse(result);
                pj.parseJSON(Constantes.TABLA_LISTA_TEMATICAS);

                // The progress dialog is dismissed on both the success and the error path, so it
                // never stays open after the reply.
                progressDialogCargarTematicas.dismiss();

                if (pj.success == Constantes.SUCCESS_OK) {
                    adapterTematicas = new ArrayAdapter<String>(ListaTematicasAdminActivity.this, android.R.layout.simple_spinner_dropdown_item, pj.listaTematicas);

                    agregarTematicaAdmin();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Error al obtener datos", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error");

                progressDialogCargarTematicas.dismiss();

                CheckInternet internet = new CheckInternet();
                //Si no se encuentra conectado a internet.
                if (!internet.isNetworkAvailable(ListaTematicasAdminActivity.this)) {
                    internet.mostrarMensajeErrorConexion(ListaTematicasAdminActivity.this, CheckInternet.ERR_CONEXION);
                }
                else if(error.getMessage() == null) {
                    internet.mostrarMensajeErrorConexion(ListaTematicasAdminActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                }
                else {
                    Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return new HashMap<>();
            }
        };
        // A 10-second timeout with zero retries, so a failed POST is never sent twice. The add and
        // delete requests use the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Loads the schedule for the year selected in spnAño and replaces the list adapter with a new
     * one. Search filtering from before the load is therefore dropped.
     */
    private void getListaTematicaAnual() {
        final ProgressDialog progressDialogCargarTematicas = ProgressDialog.show(this, "Cargando tematicas","Cargando datos, por favor espere.");

        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_GET_TEMATICAS_MENSUAL_ADMIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Log.v("json","Termino de cargar");

                JSONParse pj = new JSONParse(result);
                pj.parseJSON(Constantes.TABLA_LISTA_TEMATICAS_MENSUAL);

                progressDialogCargarTematicas.dismiss();

                if (pj.success == Constantes.SUCCESS_OK) {
                    // Months are added from January to December, so group index i matches
                    // Calendar.MONTH i. That order is what lets expandGroup(mMonth) open the right
                    // month.
                    ArrayList<ListaTematicasGruposAdminProvider> listaTematicasGrupos = new ArrayList<>();

                    listaTematicasGrupos.add(pj.enero);
                    listaTematicasGrupos.add(pj.febrero);
                    listaTematicasGrupos.add(pj.marzo);
                    listaTematicasGrupos.add(pj.abril);
                    listaTematicasGrupos.add(pj.mayo);
                    listaTematicasGrupos.add(pj.junio);
                    listaTematicasGrupos.add(pj.julio);
                    listaTematicasGrupos.add(pj.agosto);
                    listaTematicasGrupos.add(pj.septiembre);
                    listaTematicasGrupos.add(pj.octubre);
                    listaTematicasGrupos.add(pj.noviembre);
                    listaTematicasGrupos.add(pj.diciembre);

                    listaTematicasAdapter = new ListaTematicasAdminAdapter(ListaTematicasAdminActivity.this,listaTematicasGrupos);
                    expListaTematicasMensual.setAdapter(listaTematicasAdapter);

                    // Opens only the current month, or the last picked month. For example, after
                    // picking 5 March, mMonth is 2 and the March group opens.
                    expListaTematicasMensual.expandGroup(mMonth);
                }
                else {
                    Toast.makeText(getApplicationContext(), "Error al obtener datos", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error: " + error.getMessage());

                progressDialogCargarTematicas.dismiss();

                CheckInternet internet = new CheckInternet();
                //Si no se encuentra conectado a internet.
                if (!internet.isNetworkAvailable(ListaTematicasAdminActivity.this)) {
                    internet.mostrarMensajeErrorConexion(ListaTematicasAdminActivity.this, CheckInternet.ERR_CONEXION);
                }
                else if(error.getMessage() == null) {
                    internet.mostrarMensajeErrorConexion(ListaTematicasAdminActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                }
                else {
                    Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();

                // Sends the spinner's year text, such as "2019", under the key "fecha".
                parameters.put("fecha", spnAño.getSelectedItem().toString());
                return parameters;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Builds the add dialog from the picked date and the loaded catalogue. The positive button is
     * given a null listener here and wired in onShow, because the button only exists once the
     * dialog is shown.
     */
    private void agregarTematicaAdmin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View alertViewAgregarTematica = getLayoutInflater().inflate(R.layout.dialog_agregar_lista_tematica_mensual, null);

        TextView lblFechaAgregarTematica = (TextView) alertViewAgregarTematica.findViewById(R.id.lblFechaAgregarTematicaMensualAdmin);
        final Spinner spnTematicaAgregarTematica = (Spinner) alertViewAgregarTematica.findViewById(R.id.spnTematicaAgregarTematicaMensualAdmin);

        // The label shows the picked date day first, for example "5/3/2019" for 5 March 2019.
        lblFechaAgregarTematica.setText(diaNuevo + "/" + mesNuevo + "/" + añoNuevo);

        spnTematicaAgregarTematica.setAdapter(adapterTematicas);

        builder.setView(alertViewAgregarTematica);
        builder.setTitle("Agregar tematica:");

        builder.setPositiveButton("Agregar", null);
        builder.setNegativeButton("Cancelar", null);

        final AlertDialog dialogAgregarTematica = builder.create();

        dialogAgregarTematica.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button agregar = dialogAgregarTematica.getButton(AlertDialog.BUTTON_POSITIVE);
                agregar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The request sends month/day/year, so the same date goes out as
                        // "3/5/2019". With an empty catalogue the spinner holds no selection and
                        // nothing is sent.
                        if (spnTematicaAgregarTematica.getSelectedItem() != null) {
                            addTematicaMensual(mesNuevo + "/" + diaNuevo + "/" + añoNuevo,spnTematicaAgregarTematica.getSelectedItem().toString());
                        }

                        // The dialog closes on "Agregar" whether or not a request was sent.
                        dialogAgregarTematica.dismiss();
                    }
                });
            }
        });

        dialogAgregarTematica.show();
    }

    /**
     * POSTs one new entry with the given date and topic text. On success the list is not reloaded;
     * the toast asks the user to refresh instead.
     */
    private void addTematicaMensual(final String fecha,final String tematica) {
        final ProgressDialog progressDialogAgregarTematica = ProgressDialog.show(this, "Agregando tematica","Verificando datos, por favor espere.");

        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_ADD_TEMATICA_MENSUAL, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                Log.v("json","Termino de cargar");

                JSONParse pj = new JSONParse(result);
                pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);

                progressDialogAgregarTematica.dismiss();

                if (pj.success == Constantes.SUCCESS_OK) {
                    Toast.makeText(getApplicationContext(), "Los datos se cargaron correctamente. Actualice la lista para visualizarlos", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Error al cargar los datos", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error");

                progressDialogAgregarTematica.dismiss();

                CheckInternet internet = new CheckInternet();
                //Si no se encuentra conectado a internet.
                if (!internet.isNetworkAvailable(ListaTematicasAdminActivity.this)) {
                    internet.mostrarMensajeErrorConexion(ListaTematicasAdminActivity.this, CheckInternet.ERR_CONEXION);
                }
                else if(error.getMessage() == null) {
                    internet.mostrarMensajeErrorConexion(ListaTematicasAdminActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                }
                else {
                    Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();

                parameters.put("fecha", fecha);
                parameters.put("tematica", tematica);


                return parameters;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Public so the adapter can call it from its long-press menu; no delete request is sent until
     * the user confirms. The dialog cannot be dismissed by tapping outside it.
     */
    public void mensajeEliminar(final String idLista) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Eliminar tematica");
        dialog.setMessage("¿Seguro desea eliminar la tematica seleccionada?");
        dialog.setCancelable(false);
        dialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                eliminarTematicaMensual(idLista);
            }
        });
        dialog.setNegativeButton("Cancelar", null);
        dialog.show();
    }

    /**
     * Deletes one entry of the schedule on the server and, on success, loads the year again.
     */
    private void eliminarTematicaMensual(final String idLista) {
        final ProgressDialog progressDialogEliminar = ProgressDialog.show(this, "Eliminando tematica","Eliminando datos, por favor espere.");

        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_DELETE_TEMATICAS_MENSUAL_ADMIN, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                JSONParse pj = new JSONParse(result);
                pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);

                progressDialogEliminar.dismiss();

                if (pj.success == Constantes.SUCCESS_OK) {
                    Toast.makeText(getApplicationContext(), "La tematica se elimino correctamente", Toast.LENGTH_SHORT).show();
                    // After a delete the whole year is reloaded, so the removed entry disappears
                    // and filtering is reset.
                    getListaTematicaAnual();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Error al eliminar la tematica", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialogEliminar.dismiss();

                CheckInternet internet = new CheckInternet();
                if (!internet.isNetworkAvailable(ListaTematicasAdminActivity.this)) {
                    internet.mostrarMensajeErrorConexion(ListaTematicasAdminActivity.this, CheckInternet.ERR_CONEXION);
                }
                else if(error.getMessage() == null) {
                    internet.mostrarMensajeErrorConexion(ListaTematicasAdminActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                }
                else {
                    Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                // The entry's idLista from the adapter is sent under
                // Constantes.KEY_ID_TEMATICA_MENSUAL.
                parameters.put(Constantes.KEY_ID_TEMATICA_MENSUAL, idLista);
                return parameters;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Expands every group the adapter currently holds. After filtering, group positions no longer
     * match months, so expandGroup(mMonth) would not fit here.
     */
    private void expandAll() {
        int count = listaTematicasAdapter.getGroupCount();
        for(int i = 0; i < count; i++) {
            expListaTematicasMensual.expandGroup(i);
        }
    }

    @Override
    public boolean onClose() {
        if(listaTematicasAdapter != null) {
            listaTematicasAdapter.filtrarListado("");
            expandAll();
        }

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if(listaTematicasAdapter != null) {
            listaTematicasAdapter.filtrarListado(query);
            expandAll();
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if(listaTematicasAdapter != null) {
            listaTematicasAdapter.filtrarListado(newText);
            expandAll();
        }

        return false;
    }
}
