/*
 * Lets an administrator pick a year and a branch, fetch that branch's reports for the year from
 * the server with Volley, and show them in an expandable list with one group per month, which the
 * action-bar search can filter. Long-pressing a report opens a popup with three actions. Edit
 * loads the topic list, opens a prefilled dialog, validates it, sends the update, then a second
 * request about the report's images, and finally reloads the year. Delete asks for confirmation,
 * sends the deletion and removes the report from the lists in memory. View images opens another
 * activity with the report's id, branch and date. grupoSeleccionado and childSeleccionado, set by
 * the long-press, index into the full yearly list and are shared by all three actions. The filter
 * button does nothing until the branch list has loaded, and the edit dialog opens only after the
 * topics arrive.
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
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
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
 * Activity that also acts as the SearchView's query and close listener, so every change to the
 * search text is passed on to the list adapter's filter.
 */
public class ReportePorSucursalAdminActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Creación de variables y objetos de Volley.
     */
    private RequestQueue requestQueue = null;
    /**
     * Creación de variables para el reporte por sucursal.
     */
    private ProgressBar progressBar;
    /**
     * Year spinner, filled by getAños; its selected text is sent as the "anio" parameter when
     * reports are requested.
     */
    private Spinner spnAño;
    /**
     * Branch spinner, filled from the server by getListaSucursales; its selected text is sent as
     * "sucursal" in the report request.
     */
    private Spinner spnSucursal;
    private ArrayAdapter<String> adapterSucursales = null;
    /**
     * Expandable list with one group per month; a long-press on a child row opens the report
     * popup.
     */
    private ExpandableListView expListaSucursal = null;
    /**
     * Month index of the long-pressed report in listaReportesMcGrupos, where 0 is January. The
     * edit dialog, the save check, the image request and the delete handler all read this value.
     */
    private int grupoSeleccionado;
    /**
     * Position of the long-pressed report inside its month's full list. It is paired with
     * grupoSeleccionado and stays valid only until the list is rebuilt or an item is removed.
     */
    private int childSeleccionado;
    /**
     * Date label inside the edit dialog. It is kept as a field so the date-picker listener, which
     * lives outside the dialog code, can write the picked date into it.
     */
    private TextView lblFechaNueva = null;
    /**
     * One progress dialog shared by the topic load, the report fetch and the update. Each request
     * handler dismisses whichever dialog this field holds when it runs.
     */
    private ProgressDialog progressDialogCargarTematicas;
    /**
     * Topic picked from the list for the update request; left empty when a free-text topic is sent
     * instead.
     */
    private String tematicaSeleccionada = "";
    /**
     * Free-text topic for the update request; left empty when a listed topic is sent. The save
     * handler sets both fields together, so exactly one of them carries text.
     */
    private String otraTematicaSeleccionada = "";
    /**
     * Adapter over the monthly groups; stays null until the first successful report fetch, which
     * is why the search callbacks check it.
     */
    private ReportePorSucursalAdminAdapter listaReportesMcAdapter = null;
    /**
     * Topic names from the server, with "Otra" appended last as the entry that switches the dialog
     * to free text.
     */
    private ArrayList<String> listaTematicas = null;
    /**
     * Twelve monthly groups in calendar order, so a group's index equals Calendar.MONTH for that
     * month. The search does not change this list, which holds the whole year.
     */
    private ArrayList<ReportePorSucursalGruposAdminProvider> listaReportesMcGrupos = null;
    /**
     * Becomes true only after the branch spinner has an adapter; until then the filter button
     * ignores clicks, because the request reads the spinner's selection.
     */
    private boolean sucursalCargada = false;
    /**
     * Edit dialog kept as a field so the image-update handlers can close it after the save
     * completes.
     */
    private AlertDialog dialogModificarReporte = null;
    /**
     * Creación de variables para la fecha.
     */
    private int mYear;
    /**
     * Month of today, zero-based as Calendar.MONTH and DatePicker use it, so January is 0.
     */
    private int mMonth;
    private int mDay;
    /**
     * nDay, nMonth and nYear are the date to send, with the month 1-based: the report's own when
     * the edit dialog opens, then each accepted date pick. mYear, mMonth and mDay hold today and
     * act as the upper limit.
     */
    private String nDay;
    private String nMonth;
    private String nYear;
    /**
     * Id passed to showDialog so that onCreateDialog builds the date picker.
     */
    static final int DATE_DIALOG_ID = 0;

    /**
     * onCreate - Creación de la activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /**
         * Creación del aspecto y maquetado de la activity.
         */
        super.onCreate(savedInstanceState);
        // Layout must be set before any findViewById below, or each lookup would return null.
        setContentView(R.layout.activity_reporte_por_sucursal_admin);
        /**
         * Creación del action bar.
         */
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        /**
         * Creación del request queue para la cola de las llamadas al servidor.
         */
        requestQueue = Volley.newRequestQueue(this);
        /**
         * Creación de elementos de la interfaz.
         */
        progressBar = (ProgressBar) findViewById(R.id.progReportePorSucursalAdmin);
        // The long-press listener works out whether the press hit a child row and which report it
        // is, before the popup opens.
        expListaSucursal = (ExpandableListView) findViewById(R.id.expLstReporteSucursalAdmin);
        expListaSucursal.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                ExpandableListView listView = (ExpandableListView) parent;
                // Turns the flat row position into a packed group/child position; for a group row
                // the child part comes back as -1.
                long pos = listView.getExpandableListPosition(position);
                int itemType = ExpandableListView.getPackedPositionType(pos);
                grupoSeleccionado = ExpandableListView.getPackedPositionGroup(pos);
                childSeleccionado = ExpandableListView.getPackedPositionChild(pos);
                // Only report rows get the popup; a long-press on a month header records the
                // indices and then does nothing more.
                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    // The row is read from the adapter, which may be showing a filtered view, and
                    // the loop below turns it into indices in the full list.
                    final ReportePorSucursalAdminProvider reporteMc = (ReportePorSucursalAdminProvider) listaReportesMcAdapter.getChild(grupoSeleccionado, childSeleccionado);
                    // A search shows only some months, so the indices are those of the report in
                    // the full list of the year.
                    for (int i = 0; i < listaReportesMcGrupos.size(); i++) {
                        if (listaReportesMcGrupos.get(i).getListaMc().contains(reporteMc)) {
                            grupoSeleccionado = i;
                            childSeleccionado = listaReportesMcGrupos.get(i).getListaMc().indexOf(reporteMc);
                        }
                    }
                    PopupMenu popup = new PopupMenu(ReportePorSucursalAdminActivity.this, view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_reportes, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.popup_menu_modificar_reporte:
                                    // Today's date is stored before the dialog opens and serves as
                                    // the picker's start date and as the latest date it will
                                    // accept.
                                    final Calendar c = Calendar.getInstance();
                                    mYear = c.get(Calendar.YEAR);
                                    mMonth = c.get(Calendar.MONTH);
                                    mDay = c.get(Calendar.DAY_OF_MONTH);
                                    // The topic list is fetched first; modificarReporteMc runs
                                    // only from its success handler.
                                    getTematicas();
                                    break;
                                case R.id.popup_menu_eliminar_reporte:
                                    // Deletion goes through a confirmation dialog first, with the
                                    // id of the pressed report.
                                    mensajeEliminar(reporteMc.getIdReporte());
                                    break;
                                case R.id.popup_menu_ver_imagenes_reporte:
                                    // The images screen gets the id, branch and date of the report
                                    // in the full list at the remapped indices.
                                    Intent intent = new Intent(getApplicationContext(), ShowImagesReporteMcActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("id_reporte", listaReportesMcGrupos.get(grupoSeleccionado).getListaMc().get(childSeleccionado).getIdReporte());
                                    bundle.putString("sucursal",listaReportesMcGrupos.get(grupoSeleccionado).getListaMc().get(childSeleccionado).getSucursal());
                                    bundle.putString("fecha",listaReportesMcGrupos.get(grupoSeleccionado).getListaMc().get(childSeleccionado).getFecha());
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                }
                // Returning false leaves the long-press unconsumed, so the list's own long-press
                // handling still runs after the popup is shown.
                return false;
            }
        });
        spnAño = (Spinner) findViewById(R.id.spnAñoReportePorSucursalAdmin);
        spnSucursal = (Spinner) findViewById(R.id.spnSucursalReportePorSucursalAdmin);
        ImageButton btnFiltrar = (ImageButton) findViewById(R.id.btnFiltrarReportePorSucursalAdmin);
        if (btnFiltrar != null) {
            btnFiltrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a loaded branch list the spinner has no selection for the request,
                    // so the click is ignored and no dialog is shown.
                    if (sucursalCargada) {
                        // The progress dialog is stored in the shared field so
                        // getReportesSucursal's handlers can dismiss it.
                        progressDialogCargarTematicas = ProgressDialog.show(ReportePorSucursalAdminActivity.this, "Obteniendo reporte", "Obteniendo datos, por favor espere.");
                        getReportesSucursal();
                    }
                }
            });
        }
        // Starts empty so the long-press and search code see an empty list, not null, until a
        // report fetch fills it.
        listaReportesMcGrupos = new ArrayList<>();
        // Years are built locally and need no network; the branches come from the server, with the
        // progress bar visible until that answer or an error arrives.
        getAños();
        getListaSucursales();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the queue to CheckInternet.detenerPedidos when the activity is destroyed, so
        // requests tied to this screen are handed off there.
        CheckInternet.detenerPedidos(requestQueue);
    }

    /**
     * Shows the search item from the shared menu and registers this activity for query and close
     * events, so typing filters the report list.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        // Puebla la searchview.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setVisible(true);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Not iconified, so the search field is shown open instead of as a collapsed icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.requestFocus();
        return true;
    }

    /**
     * onOptionsItemSelected - Acciones del Dashboard en el ActionBar.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true for the two handled items; any other item is passed to the superclass, whose
        // answer is returned.
        boolean retval = true;
        switch (item.getItemId()) {
            //Botón atrás del action bar:
            case android.R.id.home:
                finish();
                break;
            //Opción de cerrar sesión en el Action bar:
            case R.id.menu_cerrar_sesion:
                cerrarSesion();
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    /**
     * Creación del Datepicker.
     */
    protected Dialog onCreateDialog(int id) {
        // Activity.showDialog builds the picker here the first time the id is used and reuses the
        // same dialog afterwards, so mYear, mMonth and mDay set its start date only at that first
        // creation.
        Dialog dialog = null;
        switch (id) {
            case DATE_DIALOG_ID:
                dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
                break;
        }
        return dialog;
    }

    /**
     * Listener del Datepicker.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                // A date is accepted only if it is not later than today, the date stored when
                // "modificar" was chosen. The nested test compares year, then month, then day.
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    // Example: if today is day 10 of month index 4, picking day 10 of that month
                    // passes because of >=, day 11 fails, and any day of month index 3 passes. A
                    // later year always fails.
                    if ((mYear > year) || ((mYear == year) && ((mMonth > monthOfYear) || ((mMonth == monthOfYear) && (mDay >= dayOfMonth))))) {
                        nDay = String.valueOf(dayOfMonth);
                        // DatePicker months start at 0, so one is added to get the calendar month
                        // sent to the server.
                        nMonth = String.valueOf(monthOfYear + 1);
                        nYear = String.valueOf(year);
                        // The label is dd/mm/yyyy with zero padding, so day 3 of month index 0
                        // shows as 03/01/year. The duplicate check in the save handler compares
                        // this exact text with each other report's getFecha().
                        lblFechaNueva.setText(new StringBuilder().append(dayOfMonth < 10 ? "0" : "").append(String.valueOf(dayOfMonth)).append("/").append(monthOfYear + 1 < 10 ? "0" : "").append(String.valueOf(monthOfYear + 1)).append("/").append(String.valueOf(year)));
                    } else {
                        // On a rejected date only this dialog is shown; nDay, nMonth, nYear and
                        // the label keep their previous values.
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReportePorSucursalAdminActivity.this);
                        builder.setTitle("Fecha incorrecta");
                        builder.setMessage("La fecha ingresada es incorrecta.");
                        builder.setCancelable(true);
                        builder.setPositiveButton("OK", null);
                        builder.create().show();
                    }
                }
            };

    /**
     * Fills the year spinner with each year from Constantes.AÑO_INICIAL_MC up to the current year,
     * inclusive, and preselects the current year.
     */
    private void getAños() {
        Calendar fechaActual = Calendar.getInstance();
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item);
        for (int i = Constantes.AÑO_INICIAL_MC; i <= fechaActual.get(Calendar.YEAR); i++) {
            adapter.add(String.valueOf(i));
        }
        spnAño.setAdapter(adapter);
        // The position is looked up by text because the list starts at AÑO_INICIAL_MC, not at 0;
        // the current year is always the last entry.
        spnAño.setSelection(adapter.getPosition(String.valueOf(fechaActual.get(Calendar.YEAR))));
    }

    /**
     * getTematicas - Se obtiene la lista de tematicas.
     */
    private void getTematicas() {
        // Shows a blocking progress dialog, posts an empty request for topics, and on success
        // appends "Otra" and opens the edit dialog.
        progressDialogCargarTematicas = ProgressDialog.show(this, "Cargando tematicas", "Cargando datos, por favor espere.");
        // A fresh empty list is set before the request; the success branch replaces it with the
        // parsed one.
        listaTematicas = new ArrayList<>();
        final String URL_OBTENER = Constantes.URL_GET_TEMATICAS;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_OBTENER, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("json", "Termino de cargar");
                JSONParse pj = new JSONParse(response);
                pj.parseJSON(Constantes.TABLA_LISTA_TEMATICAS);
                // The progress dialog is closed before the result is checked, so it goes away on
                // both the success and the failure path.
                progressDialogCargarTematicas.dismiss();
                if (pj.success == Constantes.SUCCESS_OK) {
                    listaTematicas = pj.listaTematicas;
                    // "Otra" goes last in the spinner; when it is selected the dialog shows the
                    // free-text field, and modificarReporteMc also picks it when the stored topic
                    // is not in the list.
                    listaTematicas.add("Otra");
                    // The edit dialog is built only here, once the topics exist, because its
                    // spinner adapter wraps listaTematicas.
                    modificarReporteMc();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReportePorSucursalAdminActivity.this);
                    builder.setTitle("Error servidor");
                    builder.setMessage("Error al obtener lista de tematicas.\n\nPor favor, vuelva a intentarlo.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error");
                // Three error cases: no network shows the connection message and closes the
                // activity; an error with no message shows the slow-connection message and stays;
                // any other error shows its message in a toast and closes the activity.
                progressDialogCargarTematicas.dismiss();
                CheckInternet internet = new CheckInternet();
                if (!internet.isNetworkAvailable(ReportePorSucursalAdminActivity.this)) {
                    internet.mostrarMensajeErrorConexion(ReportePorSucursalAdminActivity.this, CheckInternet.ERR_CONEXION);
                    finish();
                } else if (error.getMessage() == null) {
                    internet.mostrarMensajeErrorConexion(ReportePorSucursalAdminActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                } else {
                    Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The topic request sends no form fields.
                return new HashMap<>();
            }
        };
        /**
         * Creación del retryPolicy y del timeout de la llamada al servidor.
         */
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        /**
         * Agrega el request a la requestQueue.
         */
        requestQueue.add(stringRequest);
    }

    /**
     * Builds the edit dialog prefilled from the report at grupoSeleccionado/childSeleccionado and
     * replaces the Save button's click handling so that invalid input keeps the dialog open.
     */
    private void modificarReporteMc() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View alertViewModificarReporte = inflater.inflate(R.layout.dialog_modificar_reporte, null);
        // Stored in the field so onDateSet can update the label of the current dialog.
        lblFechaNueva = (TextView) alertViewModificarReporte.findViewById(R.id.lblFechaModificarReporteMcSucursal);
        ImageButton btnEditarFecha = (ImageButton) alertViewModificarReporte.findViewById(R.id.btnEditarFechaModificarReporteMcSucursal);
        btnEditarFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the date picker through the activity's managed dialog, built in
                // onCreateDialog.
                showDialog(DATE_DIALOG_ID);
            }
        });
        final Spinner spnTematica = (Spinner) alertViewModificarReporte.findViewById(R.id.spnTematicasModificarReporteMcSucursal);
        final EditText txtOtraTematica = (EditText) alertViewModificarReporte.findViewById(R.id.txtOtraTematicaModificarReporteMcSucursal);
        final EditText txtCantParticipantes = (EditText) alertViewModificarReporte.findViewById(R.id.txtCantParticipantesModificarReporteMcSucursal);
        ArrayAdapter spnAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listaTematicas);
        spnTematica.setAdapter(spnAdapter);
        spnTematica.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting "Otra" shows the free-text field; any other entry hides it and clears
                // its text. The save handler later uses this visibility to choose which topic
                // field to send.
                if (spnTematica.getSelectedItem().toString().contentEquals("Otra")) {
                    txtOtraTematica.setVisibility(View.VISIBLE);
                } else {
                    txtOtraTematica.setVisibility(View.GONE);
                    txtOtraTematica.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        //Se ponen los datos del reporte guardado.
        lblFechaNueva.setText(listaReportesMcGrupos.get(grupoSeleccionado).getListaMc().get(childSeleccionado).getFecha());
        // The stored date is split on "/" as day, month, year. parseInt removes zero padding, so
        // "07/03/yyyy" gives nDay "7" and nMonth "3", ready for the server format built in
        // actualizarReporte.
        String[] fecha = lblFechaNueva.getText().toString().split("/");
        nDay = String.valueOf(Integer.parseInt(fecha[0]));
        nMonth = String.valueOf(Integer.parseInt(fecha[1]));
        // The year is copied as text, without parsing.
        nYear = fecha[2];
        txtCantParticipantes.setText(listaReportesMcGrupos.get(grupoSeleccionado).getListaMc().get(childSeleccionado).getCantidadParticipantes());
        //Si la tematica guardada del reporte ya estaba en el listado se pone en el spinner.
        Boolean otraTematica = true;
        // Checks whether the stored topic exactly matches one of the listed topics, "Otra"
        // included.
        for (String tematica :
                listaTematicas) {
            if (tematica.contentEquals(listaReportesMcGrupos.get(grupoSeleccionado).getListaMc().get(childSeleccionado).getTematica())) {
                otraTematica = false;
                break;
            }
        }
        //Si la tematica guardada del reporte es nueva, se ponen en el spinner en "Otra" y se escribe la nueva tematica en el textview.
        if (otraTematica) {
            // A stored topic not in the list is shown as "Otra", with its text placed in the
            // free-text field.
            spnTematica.setSelection(spnAdapter.getPosition("Otra"));
            txtOtraTematica.setText(listaReportesMcGrupos.get(grupoSeleccionado).getListaMc().get(childSeleccionado).getTematica());
            txtOtraTematica.setVisibility(View.VISIBLE);
        } else {
            // A matching topic is selected by text; the free-text field stays hidden.
            spnTematica.setSelection(spnAdapter.getPosition(String.valueOf(listaReportesMcGrupos.get(grupoSeleccionado).getListaMc().get(childSeleccionado).getTematica())));
            txtOtraTematica.setVisibility(View.GONE);
        }
        //Se continua con la creación del dialog.
        builder.setView(alertViewModificarReporte);
        builder.setTitle("Modificar Reporte");
        // Passing null here and attaching the real listener in onShow means a click does not
        // dismiss the dialog by itself, so a failed check leaves the user's input in place.
        builder.setPositiveButton("Guardar", null);
        builder.setNegativeButton("Cancelar", null);
        dialogModificarReporte = builder.create();
        //Se agrega un listener personalizado para validar los campos ingresados.
        dialogModificarReporte.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog has been shown, so the
                // listener is attached here and not before show().
                Button guardar = dialogModificarReporte.getButton(AlertDialog.BUTTON_POSITIVE);
                guardar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Se verifica que el campo de texto de cantidad de participantes no este vacio.
                        if (TextUtils.isEmpty(txtCantParticipantes.getText().toString())) {
                            Toast.makeText(ReportePorSucursalAdminActivity.this, "La cantidad de participantes no puede estar vacia", Toast.LENGTH_SHORT).show();
                            //Se verifica que la tematica se encuentre en el spinner. De ser asi, en caso de que sea "Otra" se verifica que el campo de texto del otra tematica no este vacio.
                        } else if (spnTematica.getSelectedItem().toString().contentEquals("Otra") && TextUtils.isEmpty(txtOtraTematica.getText().toString())) {
                            Toast.makeText(ReportePorSucursalAdminActivity.this, "El campo otra tematica no puede estar vacio", Toast.LENGTH_SHORT).show();
                            //Todos los datos ya están verificados:
                        } else {
                            // Searches the whole year, including months hidden by a search, for
                            // another report whose date text equals the label.
                            Boolean reporteExistente = false;
                            //Verifica los reportes mensuales, todos los del año aunque haya una busqueda.
                            for (int i = 0; i < listaReportesMcGrupos.size() && !reporteExistente; i++) {
                                //Verifica todos los reportes de cada mes.
                                for (int j = 0; j < listaReportesMcGrupos.get(i).getListaMc().size(); j++) {
                                    //Si otro reporte tiene la fecha seleccionada termina ambos bucles.
                                    if ((i != grupoSeleccionado || j != childSeleccionado) && listaReportesMcGrupos.get(i).getListaMc().get(j).getFecha().contentEquals(lblFechaNueva.getText().toString())) {
                                        reporteExistente = true;
                                        break;
                                    }
                                }
                            }
                            if (reporteExistente) {
                                Toast.makeText(ReportePorSucursalAdminActivity.this, "Ya hay un reporte cargado con dicha fecha", Toast.LENGTH_SHORT).show();
                            } else {
                                //Se pudo verificar que es un reporte nuevo.
                                if (txtOtraTematica.getVisibility() == View.GONE) {
                                    tematicaSeleccionada = spnTematica.getSelectedItem().toString();
                                    otraTematicaSeleccionada = "";
                                } else {
                                    tematicaSeleccionada = "";
                                    otraTematicaSeleccionada = txtOtraTematica.getText().toString().trim();
                                }
                                //Se actualizan los datos ingresados.
                                actualizarReporte(listaReportesMcGrupos.get(grupoSeleccionado).getListaMc().get(childSeleccionado).getIdReporte(), listaReportesMcGrupos.get(grupoSeleccionado).getListaMc().get(childSeleccionado).getSucursal(), txtCantParticipantes.getText().toString());
                            }
                        }
                    }
                });
            }
        });
        // The dialog stays open until actualizarImagenesReporte dismisses it after a save; Cancel
        // closes it with no request.
        dialogModificarReporte.show();
    }

    /**
     * cerrarSesion - Cierra la sesión actual del usuario.
     */
    private void cerrarSesion() {
        // Session data lives in the "MC" shared preferences, which LoginActivity.cerrarSesion
        // receives before this screen closes.
        LoginActivity.cerrarSesion(this, getSharedPreferences("MC", Context.MODE_PRIVATE));
        finish();
    }

    /**
     * Posts an empty request for the branch names and, on success, fills the branch spinner and
     * unlocks the filter button.
     */
    private void getListaSucursales() {
        final String URL = Constantes.URL_GET_LISTA_SUCURSALES;
        /**
         * Creación del string request que es el encargado de hacer el llamado y recibir los datos del servidor.
         */
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("json", "Termino de cargar");
                JSONParse pj = new JSONParse(response);
                pj.parseJSON(Constantes.TABLA_LISTA_SUCURSALES);
                if (pj.success == Constantes.SUCCESS_OK) {
                    // The spinner adapter wraps the parsed branch list directly.
                    adapterSucursales = new ArrayAdapter<>(ReportePorSucursalAdminActivity.this, android.R.layout.simple_spinner_dropdown_item, pj.listaSucursales);
                    spnSucursal.setAdapter(adapterSucursales);
                    sucursalCargada = true;
                } else {
                    Toast.makeText(getApplicationContext(), "Error al obtener lista de usuarios", Toast.LENGTH_SHORT).show();
                }
                // The progress bar is hidden on both outcomes of a response; the error handler
                // hides it as well.
                progressBar.setVisibility(View.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error");
                CheckInternet internet = new CheckInternet();
                progressBar.setVisibility(View.GONE);
                if (!internet.isNetworkAvailable(ReportePorSucursalAdminActivity.this)) {
                    // No network shows the connection message and closes the screen, because no
                    // report can be fetched without branches.
                    internet.mostrarMensajeErrorConexion(ReportePorSucursalAdminActivity.this, CheckInternet.ERR_CONEXION);
                    finish();
                } else if (error.getMessage() == null) {
                    internet.mostrarMensajeErrorConexion(ReportePorSucursalAdminActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                } else {
                    Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }) {
            //Creación de los parámetros a enviar al servidor.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The branch request sends no form fields.
                return new HashMap<>();
            }
        };
        /**
         * Creación del retryPolicy y del timeout de la llamada al servidor.
         */
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(4000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        /**
         * Agrega el request a la requestQueue.
         */
        requestQueue.add(stringRequest);
    }

    /**
     * Posts the selected year and branch and, on success, rebuilds the twelve monthly groups,
     * attaches a new adapter and opens the current month's group.
     */
    private void getReportesSucursal() {
        final String URL = Constantes.URL_GET_REPORTE_MC_SUCURSALES_ANUAL;
        /**
         * Creación del string request que es el encargado de hacer el llamado y recibir los datos del servidor.
         */
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("json", "Termino de cargar");
                JSONParse pj = new JSONParse(response);
                pj.parseJSON(Constantes.TABLA_LISTA_REPORTE_MC_SUCURSAL_ANUAL);
                // Dismisses whatever dialog is in the shared field, which is the filter's dialog
                // or, after a save, the "Actualizando reporte" dialog that actualizarReporte left
                // open.
                progressDialogCargarTematicas.dismiss();
                if (pj.success == Constantes.SUCCESS_OK) {
                    // The same list object is cleared and refilled, so indices kept from an
                    // earlier long-press no longer point at the same reports.
                    listaReportesMcGrupos.clear();
                    // The months are added January to December, so each group's position equals
                    // its Calendar.MONTH value.
                    listaReportesMcGrupos.add(pj.eneroReporteMc);
                    listaReportesMcGrupos.add(pj.febreroReporteMc);
                    listaReportesMcGrupos.add(pj.marzoReporteMc);
                    listaReportesMcGrupos.add(pj.abrilReporteMc);
                    listaReportesMcGrupos.add(pj.mayoReporteMc);
                    listaReportesMcGrupos.add(pj.junioReporteMc);
                    listaReportesMcGrupos.add(pj.julioReporteMc);
                    listaReportesMcGrupos.add(pj.agostoReporteMc);
                    listaReportesMcGrupos.add(pj.septiembreReporteMc);
                    listaReportesMcGrupos.add(pj.octubreReporteMc);
                    listaReportesMcGrupos.add(pj.noviembreReporteMc);
                    listaReportesMcGrupos.add(pj.diciembreReporteMc);
                    // A new adapter is built on every successful fetch, and the search callbacks
                    // work on this new instance.
                    listaReportesMcAdapter = new ReportePorSucursalAdminAdapter(ReportePorSucursalAdminActivity.this, listaReportesMcGrupos);
                    expListaSucursal.setAdapter(listaReportesMcAdapter);
                    final Calendar fechaActual = Calendar.getInstance();
                    // Opens the group for the current month: when Calendar.MONTH is 2, group 2,
                    // the March reports, is expanded.
                    expListaSucursal.expandGroup(fechaActual.get(Calendar.MONTH));
                } else if (pj.success == Constantes.SUCCESS_ERROR_GETTING_DATA_BD) {
                    Toast.makeText(getApplicationContext(), "No hay datos cargados de dicha sucursal", Toast.LENGTH_SHORT).show();
                    // A null adapter empties the list, so reports from an earlier branch or year
                    // stay hidden.
                    expListaSucursal.setAdapter((ExpandableListAdapter) null);
                } else {
                    Toast.makeText(getApplicationContext(), "Error al obtener datos", Toast.LENGTH_SHORT).show();
                    expListaSucursal.setAdapter((ExpandableListAdapter) null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error: " + error.getMessage());
                progressDialogCargarTematicas.dismiss();
                CheckInternet internet = new CheckInternet();
                if (!internet.isNetworkAvailable(ReportePorSucursalAdminActivity.this)) {
                    internet.mostrarMensajeErrorConexion(ReportePorSucursalAdminActivity.this, CheckInternet.ERR_CONEXION);
                } else if (error.getMessage() == null) {
                    internet.mostrarMensajeErrorConexion(ReportePorSucursalAdminActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                } else {
                    Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // Every error outcome also empties the list.
                expListaSucursal.setAdapter((ExpandableListAdapter) null);
            }
        }) {
            //Creación de los parámetros a enviar al servidor.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the request body, so the spinners'
                // selections are read at send time, not when the request is created.
                params.put("anio", spnAño.getSelectedItem().toString());
                params.put("sucursal", spnSucursal.getSelectedItem().toString());
                return params;
            }
        };
        /**
         * Creación del retryPolicy y del timeout de la llamada al servidor.
         */
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        /**
         * Agrega el request a la requestQueue.
         */
        requestQueue.add(stringRequest);
    }

    /**
     * Sends the edited report and, if the server reports success, chains
     * actualizarImagenesReporte, which closes the edit dialog and reloads the year.
     */
    private void actualizarReporte(final String idReporte, final String sucursal, final String cantParticipantes) {
        // On the success path this dialog is not dismissed here; it stays up through the image
        // request and is dismissed by getReportesSucursal's handler through the shared field.
        progressDialogCargarTematicas = ProgressDialog.show(this, "Actualizando reporte", "Cargando datos, por favor espere.");
        final String URL_ACTUALIZAR = Constantes.URL_UPDATE_REPORTE_SUCURSAL;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_ACTUALIZAR, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("json", "Termino de cargar");
                JSONParse pj = new JSONParse(response);
                pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);
                if (pj.success == Constantes.SUCCESS_OK) {
                    // Only on success does the chain go on, so on failure the edit dialog stays
                    // open for another try.
                    actualizarImagenesReporte(idReporte, sucursal);
                } else {
                    // The failure branch closes the progress dialog itself, because no reload
                    // follows to do it.
                    progressDialogCargarTematicas.dismiss();
                    Toast.makeText(getApplicationContext(), "Fallo la carga de datos. Por favor, vuelva a intentarlo.", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error: " + error.getMessage());
                progressDialogCargarTematicas.dismiss();
                CheckInternet internet = new CheckInternet();
                if (!internet.isNetworkAvailable(ReportePorSucursalAdminActivity.this)) {
                    internet.mostrarMensajeErrorConexion(ReportePorSucursalAdminActivity.this, CheckInternet.ERR_CONEXION);
                } else if (error.getMessage() == null) {
                    internet.mostrarMensajeErrorConexion(ReportePorSucursalAdminActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                } else {
                    Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Id and branch come from the report at the stored indices; the edited fields come
                // from the dialog and the fields set by the save handler.
                params.put("id_reporte", idReporte);
                params.put("sucursal", sucursal);
                // The server gets the date as month/day/year with no zero padding, e.g. day 7 of
                // month 3 is sent as 3/7/year. The label shows dd/mm/yyyy instead. The three parts
                // are the report's own date or the one picked.
                params.put("fecha", nMonth + "/" + nDay + "/" + nYear);
                params.put("cantidad_participantes", cantParticipantes);
                params.put("tematica", tematicaSeleccionada);
                params.put("otra_tematica", otraTematicaSeleccionada);
                return params;
            }
        };
        /**
         * Creación del retryPolicy y del timeout de la llamada al servidor.
         */
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        /**
         * Agrega el request a la requestQueue.
         */
        requestQueue.add(stringRequest);
    }

    /**
     * Posts the report id and branch after an update; the response, error or not, closes the edit
     * dialog and reloads the year's reports.
     */
    private void actualizarImagenesReporte(String idReporte, String sucursal) {
        final String URL_ACTUALIZAR = Constantes.URL_UPDATE_PATHFOTOS_REPORTE_SUCURSAL;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_ACTUALIZAR, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("json", "Termino de cargar");
                JSONParse pj = new JSONParse(response);
                // The parsed result is not checked; the same follow-up runs for every response.
                pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);
                // Closes the edit dialog before the reload, whose handler later dismisses the
                // shared progress dialog.
                dialogModificarReporte.dismiss();
                getReportesSucursal();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed image request still closes the dialog and reloads, so the list shows
                // what the server holds after the first update.
                dialogModificarReporte.dismiss();
                getReportesSucursal();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("id_reporte", idReporte);
                params.put("sucursal", sucursal);
                return params;
            }
        };
        /**
         * Creación del retryPolicy y del timeout de la llamada al servidor.
         */
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        /**
         * Agrega el request a la requestQueue.
         */
        requestQueue.add(stringRequest);
    }

    /**
     * Metodo para expandir todos los grupos.
     */
    private void expandAll() {
        // Expands every group the adapter currently reports, which after a search may be only the
        // months with matches.
        int count = listaReportesMcAdapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            expListaSucursal.expandGroup(i);
        }
    }

    @Override
    public boolean onClose() {
        // Before any successful fetch there is no adapter, so closing the search changes nothing.
        if (listaReportesMcAdapter != null) {
            // An empty query is passed to the filter and every group is expanded again; false lets
            // the SearchView run its own close handling.
            listaReportesMcAdapter.filtrarListado("");
            expandAll();
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (listaReportesMcAdapter != null) {
            listaReportesMcAdapter.filtrarListado(query);
            expandAll();
        }
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // The filter runs on every keystroke and each group is expanded afterwards, so matches
        // never stay hidden inside a collapsed month.
        if (listaReportesMcAdapter != null) {
            listaReportesMcAdapter.filtrarListado(query);
            expandAll();
        }
        return false;
    }

    /**
     * Confirmation is required before deletion; the dialog cannot be closed by back or outside
     * touches, only with its two buttons.
     */
    private void mensajeEliminar(final String idReporte) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Eliminar reporte");
        dialog.setMessage("¿Seguro desea eliminar el reporte seleccionado?");
        dialog.setCancelable(false);
        dialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                eliminarReporte(idReporte);
            }
        });
        dialog.setNegativeButton("Cancelar", null);
        dialog.show();
    }
    /**
     * Deletes the report on the server and, on success, removes it from the full yearly list and
     * from every group the adapter shows, with no reload.
     */
    private void eliminarReporte(final String idReporte) {
        // A local progress dialog is used here, not the shared field, so it cannot be confused
        // with other requests' dialogs.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Eliminando reporte", "Eliminando reporte, por favor espere.");
        final String URL_ELIMINAR = Constantes.URL_DELETE_REPORTE_SUCURSAL;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, URL_ELIMINAR, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("json", "Termino de cargar");
                JSONParse pj = new JSONParse(response);
                pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);
                progressDialog.dismiss();
                if (pj.success == Constantes.SUCCESS_OK) {
                    // Removal by index from the full list uses the indices from the long-press;
                    // the removed object is then removed by identity from the adapter's groups.
                    ReportePorSucursalAdminProvider reporteMc = listaReportesMcGrupos.get(grupoSeleccionado).getListaMc().remove(childSeleccionado);
                    // Under a search the month shown holds its own list of the matching reports.
                    for (int i = 0; i < listaReportesMcAdapter.getGroupCount(); i++) {
                        ((ReportePorSucursalGruposAdminProvider) listaReportesMcAdapter.getGroup(i)).getListaMc().remove(reporteMc);
                    }
                    // Both notifications are sent so the expandable list redraws with the report
                    // gone.
                    listaReportesMcAdapter.notifyDataSetChanged();
                    listaReportesMcAdapter.notifyDataSetInvalidated();
                    Toast.makeText(getApplicationContext(), "Reporte eliminado correctamente", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Error al eliminar reporte", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error");
                progressDialog.dismiss();
                CheckInternet internet = new CheckInternet();
                if (!internet.isNetworkAvailable(ReportePorSucursalAdminActivity.this)) {
                    internet.mostrarMensajeErrorConexion(ReportePorSucursalAdminActivity.this, CheckInternet.ERR_CONEXION);
                } else if (error.getMessage() == null) {
                    internet.mostrarMensajeErrorConexion(ReportePorSucursalAdminActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                } else {
                    Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The delete request sends only the report id.
                params.put("id_reporte", idReporte);
                return params;
            }
        };
        /**
         * Creación del retryPolicy y del timeout de la llamada al servidor.
         */
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        /**
         * Agrega el request a la requestQueue.
         */
        requestQueue.add(stringRequest);
    }
}
