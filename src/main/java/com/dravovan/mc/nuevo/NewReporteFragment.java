/*
 * Runs the screen where a user picks a report date, a universe and a theme from the weekly agenda,
 * sees a mail count and posts a report. onViewCreated wires the views and loads the agenda for
 * today. A successful agenda response fills the universe list and the full theme list, then chains
 * into the mail-count request, whose callbacks close the progress dialog opened before the chain
 * began. Choosing a universe filters the themes. A date from the picker is checked against today
 * and reloads the agenda. Sending checks both selections, posts them, and on success or duplicate
 * resets the form through vaciarDatos.
 */
package com.dravovan.mc.nuevo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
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
import com.dravovan.mc.R;
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.DatePickerFragment;
import com.dravovan.mc.util.NewJsonParse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

public class NewReporteFragment extends Fragment {

    private TextView lblFecha, lblCantMails;
    private Spinner spnFranjaHoraria, spnUniversos, spnTemas;
    /**
     * Holds the fragment itself for the date-picker listener, where this refers to the anonymous
     * listener and not the fragment.
     */
    private Fragment fContext = null;
    private SharedPreferences sharedPreferences;
    /**
     * Universe names with the placeholder at index 0, rebuilt on each successful agenda load and
     * cleared in place by vaciarDatos.
     */
    private ArrayList<String> listaUniversos = null;
    /**
     * Every theme from the agenda response, unfiltered; the universe listener reads it to build
     * listaTemasFiltrado.
     */
    private ArrayList<NewTemasFragmentProvider> listaTemas = null;
    /**
     * Themes of the selected universe, with the placeholder always at index 0, so the adapters'
     * rule that position 0 is disabled holds.
     */
    private ArrayList<String> listaTemasFiltrado = null;
    private ArrayAdapter universosAdapter, temasAdapter;
    private RequestQueue requestQueue;
    /**
     * Shared by the agenda and mail-count requests: callers show it and the callbacks dismiss it,
     * so it must be shown before either request starts.
     */
    private ProgressDialog progressDialog = null;
    /**
     * m fields hold today's date when the view was created, and n fields hold the selected report
     * date; both keep months in the range 1 to 12.
     */
    private int mDay, mMonth, mYear, nDay, nMonth, nYear;

    /**
     * Creamos la nueva instancia del fragment.
     *
     * @return Retornamos la instancia del fragment.
     */
    public static Fragment newInstance() {
        // No arguments are set, so every piece of state is built in onViewCreated.
        return new NewReporteFragment();
    }

    /**
     * Creamos la vista del fragment.
     *
     * @param inflater           Nos permite relacionar el XML de la vista con el Java.
     * @param container          Nos permite relacionar la vista con este fragment.
     * @param savedInstanceState Nos permite cargar los datos guardados de la vista, o los del último estado de la aplicación.
     * @return Retornamos la vista del fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_new_reporte, container, false);
    }

    /**
     * Creamos el fragment y habilitamos su menú de opciones.
     *
     * @param savedInstanceState Nos permite cargar los datos guardados de la vista, o los del último estado de la aplicación.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
    }

    /**
     * Creamos la vista.
     *
     * @param view               Vista del fragment a ser creada.
     * @param savedInstanceState Nos permite cargar los datos guardados de la vista, o los del último estado de la aplicación.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A single queue carries the agenda, mail-count and send requests for the life of this
        // view.
        requestQueue = Volley.newRequestQueue(getActivity());
        // The "Usuario" entry in these preferences is read by getParams of both the mail-count and
        // send requests; if it is missing, an empty string is sent.
        sharedPreferences = getActivity().getSharedPreferences("MC", Context.MODE_PRIVATE);
        spnFranjaHoraria = (Spinner) view.findViewById(R.id.spnFranjaHorariaNewEnviarReporteSucursal);
        spnFranjaHoraria.setSelection(1);
        fContext = this;
        ImageButton btnActualizarDatos = (ImageButton) view.findViewById(R.id.btnActualizarMailsNewEnviarReporteSucursal);
        if (btnActualizarDatos != null) {
            btnActualizarDatos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog goes into the shared field before the request, because
                    // getCantMailsReporte dismisses that field in both of its callbacks.
                    progressDialog = ProgressDialog.show(getActivity(), "Cargando datos", "Obteniendo datos, por favor espere.");
                    getCantMailsReporte();
                }
            });
        }
        ImageButton editarFecha = (ImageButton) view.findViewById(R.id.btnEditarFechaNewEnviarReporteSucursal);
        if (editarFecha != null) {
            editarFecha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment picker = new DatePickerFragment();
                    // Makes this fragment the picker's target; request code 0 is the only case
                    // onActivityResult handles.
                    picker.setTargetFragment(fContext, 0);
                    picker.show(getFragmentManager(), "datePicker");
                }
            });
        }
        Button btnEnviarReporte = (Button) view.findViewById(R.id.btnEnviarReporteNewEnviarReporteSucursal);
        btnEnviarReporte.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is posted directly; prepararReporte first checks that a universe and a
                // theme are chosen.
                prepararReporte();
            }
        });
        lblCantMails = (TextView) view.findViewById(R.id.lblCantMailsNewEnviarReporteSucursal);
        lblFecha = (TextView) view.findViewById(R.id.lblFechaNewEnviarReporteSucursal);
        // Shows today in the same day-first layout that getFechaReporte("es") produces from the n
        // fields set just below.
        lblFecha.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added to keep months in the range 1 to 12, as
        // getFechaReporte expects; getAgendaMensual subtracts it again.
        mMonth = c.get(Calendar.MONTH) + 1;
        mDay = c.get(Calendar.DAY_OF_MONTH);
        // The report date starts as today and is only changed by an accepted picker result or
        // reset by vaciarDatos.
        nYear = mYear;
        nMonth = mMonth;
        nDay = mDay;
        // Carga e inicialización de los spinners.
        spnUniversos = (Spinner) view.findViewById(R.id.spnUniversoNewEnviarReporteSucursal);
        spnUniversos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder; the spinner also reports it when a new adapter is
                // set, so that case leaves the theme list and the disabled theme spinner
                // unchanged.
                if (spnUniversos.getSelectedItemPosition() != 0) {
                    listaTemasFiltrado.clear();
                    // Starting at -1 puts the placeholder first. For example, themes (U1,A),
                    // (U2,B), (U1,C) with U1 selected give the list [placeholder, A, C].
                    for (int i = -1; i < listaTemas.size(); i++) {
                        if (i == -1) {
                            listaTemasFiltrado.add("Seleccione un tema");
                        } else if (listaTemas.get(i).getUniverso().equals(spnUniversos.getSelectedItem())) {
                            listaTemasFiltrado.add(listaTemas.get(i).getTema());
                        }
                    }
                    spnTemas.setEnabled(true);
                    // A new adapter is built over the filtered list, so the theme spinner shows
                    // the new themes and starts again at the placeholder.
                    cargarTemasAdapter();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spnTemas = (Spinner) view.findViewById(R.id.spnTemaNewEnviarReporteSucursal);
        spnTemas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only logs the choice; the selected theme is read again when the report is sent.
                Log.e("SPINNER", "Temas: " + spnTemas.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The options come from an array resource, and enviarReporte sends the selected index, not
        // its text.
        SpinnerAdapter adapter = ArrayAdapter.createFromResource(getActivity(), R.array.spinner_franja_horaria, R.layout.support_simple_spinner_dropdown_item);
        spnFranjaHoraria.setAdapter(adapter);
        // Cargamos la agenda correspondiente a la fecha actual.
        progressDialog = ProgressDialog.show(getActivity(), "Cargando datos", "Obteniendo datos, por favor espere.");
        // The dialog opened above stays up through both the agenda request and the chained
        // mail-count request.
        getAgendaMensual();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Responses from this queue write into this fragment's views and dialogs, so the queue is
        // passed to CheckInternet.detenerPedidos once those views are destroyed.
        CheckInternet.detenerPedidos(requestQueue);
    }

    /**
     * Recibimos la fecha elegida en el selector de fechas; solo se aceptan fechas que no sean futuras.
     *
     * @param requestCode Código del request.
     * @param resultCode  Código del result.
     * @param data        Datos recibidos.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                // The date shown so far, put back if the picked one is rejected.
                int dia = nDay, mes = nMonth, año = nYear;
                // A missing extra gives 0. One is added to the month extra, as onViewCreated does
                // for Calendar.MONTH, so the picked date and today are compared on the same scale.
                nDay = data.getIntExtra("key_day", 0);
                nMonth = data.getIntExtra("key_month", 0) + 1;
                nYear = data.getIntExtra("key_year", 0);
                // Only a date on or before today is accepted: an earlier year, an earlier month of
                // this year, or a day up to today's in this month. For example, with today on day
                // 15, day 16 of the same month is rejected, the previous date is kept and the
                // agenda is not reloaded.
                if (mYear > nYear) {
                    // Each accepted branch updates the label, opens the shared dialog and reloads
                    // the agenda, which then chains into the mail count for the new date.
                    lblFecha.setText(getFechaReporte("es"));
                    progressDialog = ProgressDialog.show(getActivity(), "Cargando datos", "Obteniendo datos, por favor espere.");
                    getAgendaMensual();
                } else if (mYear == nYear) {
                    if (mMonth > nMonth) {
                        lblFecha.setText(getFechaReporte("es"));
                        progressDialog = ProgressDialog.show(getActivity(), "Cargando datos", "Obteniendo datos, por favor espere.");
                        getAgendaMensual();
                    } else if (mMonth == nMonth && mDay >= nDay) {
                        lblFecha.setText(getFechaReporte("es"));
                        progressDialog = ProgressDialog.show(getActivity(), "Cargando datos", "Obteniendo datos, por favor espere.");
                        getAgendaMensual();
                    } else {
                        // The picked date is later in the current month or in a later month, so
                        // the previous selection is restored before the warning is shown.
                        nDay = dia;
                        nMonth = mes;
                        nYear = año;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Fecha incorrecta");
                        builder.setMessage("La fecha ingresada es incorrecta.");
                        builder.setCancelable(true);
                        builder.setPositiveButton("OK", null);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                } else {
                    // A later year is rejected in the same way, whatever the month and day.
                    nDay = dia;
                    nMonth = mes;
                    nYear = año;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Fecha incorrecta");
                    builder.setMessage("La fecha ingresada es incorrecta.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
        }
    }

    /**
     * Cargamos el inflater del menu.
     *
     * @param menu     Menu.
     * @param inflater Inflater del menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items already placed in the menu, so only the items of new_main
        // remain.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.new_main, menu);
        // The history item is hidden unless a screen makes it visible; this fragment shows it.
        menu.findItem(R.id.new_menu_historial_reportes_sucursal).setVisible(true);
    }

    /**
     * Activamos el clickListener del menu.
     *
     * @param item Item seleccionado.
     * @return True si el evento fue procesado.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Obtenemos el id seleccionado del menú.
        int id = item.getItemId();
        // Opens the report history screen; any other item goes to the default handling, whose
        // result is returned.
        if (id == R.id.new_menu_historial_reportes_sucursal) {
            Intent intent = new Intent(getActivity(), NewHistorialReportesSucursalActivity.class);
            startActivity(intent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Guardamos el estado del fragment.
     *
     * @param outState Datos a guardar.
     */
    @SuppressWarnings("EmptyMethod")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the base state is saved; the selected date and the lists are rebuilt for today by
        // onViewCreated.
        super.onSaveInstanceState(outState);
    }

    /**
     * @apiNote POST -> get_cant_mails_sucursal.php
     */
    private void getCantMailsReporte() {
        // Posts the user and the selected date in day-first form and writes the returned count
        // into lblCantMails. The caller must already have shown progressDialog, because both
        // callbacks dismiss it.
        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_NEW_GET_CANT_MAILS_SUCURSAL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                NewJsonParse pj = new NewJsonParse(response);
                pj.parseJSON(Constantes.TABLA_LISTA_CANTIDAD_MAILS_SUCURSAL);
                if (pj.success == Constantes.SUCCESS_OK) {
                    // The count is set as text, so cantidadMailsSucursal is shown exactly as the
                    // parser returns it.
                    lblCantMails.setText(pj.cantidadMailsSucursal);
                } else {
                    // Any status other than SUCCESS_OK shows a count of zero instead of keeping
                    // the previous value.
                    lblCantMails.setText("0");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error: " + error.getMessage());
                progressDialog.dismiss();
                CheckInternet internet = new CheckInternet();
                // With no network the connection message is shown; with a network, an error
                // without a message gets the slow-connection message and any other error is shown
                // in a toast.
                if (!internet.isNetworkAvailable(getActivity())) {
                    internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION);
                } else {
                    // ERR_CONEXION and ERR_CONEXION_LENTA cover no network and an
                    // error without detail. Otherwise the Volley message is shown.
                    if (error.getMessage() == null) {
                        internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION_LENTA);
                    } else {
                        Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                // The count label is reset after every failed request, so a count from an earlier
                // date is never left on screen.
                lblCantMails.setText("0");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("usuario", sharedPreferences.getString("Usuario", ""));
                // Day-first here; the send request uses the month-first form of the same date.
                parameters.put("fecha", getFechaReporte("es"));
                return parameters;
            }
        };
        // A 10000 ms timeout with zero retries: a slow server produces the error callback after
        // about ten seconds instead of the POST being sent again.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * @apiNote POST -> get_agenda_semana.php
     */
    private void getAgendaMensual() {
        // Requests the agenda for the week that contains the selected date. On success it rebuilds
        // both lists and adapters and then requests the mail count; on a failed status or a
        // network error it dismisses the dialog and resets the form.
        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_GET_AGENDA_SEMANA, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                NewJsonParse pj = new NewJsonParse(response);
                pj.parseJSON(Constantes.TABLA_LISTA_AGENDA_SEMANA);
                // Fresh lists are created on every response, and the adapters are rebuilt below so
                // that they point at these lists rather than the old ones.
                listaUniversos = new ArrayList<>();
                listaTemas = new ArrayList<>();
                listaTemasFiltrado = new ArrayList<>();
                // Both spinners stay disabled unless the response succeeds; the theme spinner
                // waits until a universe is chosen.
                spnUniversos.setEnabled(false);
                spnTemas.setEnabled(false);
                if (pj.success == Constantes.SUCCESS_OK) {
                    // Index -1 inserts the placeholder, so each universe from the response moves
                    // up by one position.
                    for (int i = -1; i < pj.listaUniversos.size(); i++) {
                        if (i == -1) {
                            listaUniversos.add("Seleccione un universo");
                        } else {
                            listaUniversos.add(pj.listaUniversos.get(i));
                            Log.e("UNI", pj.listaUniversos.get(i));
                        }
                    }
                    // The full list is kept as returned; the universe listener filters it each
                    // time a universe is chosen.
                    listaTemas = pj.listaTemas;
                    listaTemasFiltrado.add("Seleccione un tema");
                    spnUniversos.setEnabled(true);
                    cargarUniversosAdapters();
                    cargarTemasAdapter();
                    // The dialog is still open here; the mail-count callbacks dismiss it, so this
                    // path dismisses nothing itself.
                    getCantMailsReporte();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(getActivity(), "No se encontraron temas para la fecha seleccionada", Toast.LENGTH_SHORT).show();
                    // An empty agenda also resets the form, which sets the date back to today.
                    vaciarDatos();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error: " + error.getMessage());
                progressDialog.dismiss();
                CheckInternet internet = new CheckInternet();
                if (!internet.isNetworkAvailable(getActivity())) {
                    internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION);
                } else {
                    if (error.getMessage() == null) {
                        internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION_LENTA);
                    } else {
                        Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                vaciarDatos();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                Calendar c = Calendar.getInstance();
                // Calendar months count from zero, so the 1 to 12 month is shifted back before the
                // date is set.
                c.set(nYear, nMonth - 1, nDay);
                c.setFirstDayOfWeek(Calendar.SUNDAY);
                parameters.put("mes", String.valueOf(nMonth));
                parameters.put("año", String.valueOf(nYear));
                // Weeks start on Sunday. For example, if day 1 is a Saturday and the locale's
                // minimal days in the first week is 1, day 1 is in week 1 and the next Sunday, day
                // 2, starts week 2.
                parameters.put("semana", String.valueOf(c.get(Calendar.WEEK_OF_MONTH)));
                return parameters;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Cargamos el spinner de universos.
     */
    private void cargarUniversosAdapters() {
        // Builds the universe adapter over listaUniversos, keeping the placeholder at position 0
        // visible but unselectable in the dropdown.
        universosAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, listaUniversos) {
            @Override
            public boolean isEnabled(int position) {
                // The placeholder cannot be picked from the dropdown, although it stays the
                // selection after a new adapter is set.
                return position != 0;
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Returning false makes the dropdown ask isEnabled for each row instead of
                // treating every row as selectable.
                return false;
            }

            @Override
            public View getDropDownView(int position, @Nullable View v, @NonNull ViewGroup parent) {
                // A recycled row is reused; a new spinner_row is inflated only when none is given.
                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.spinner_row, null);
                }
                final TextView tv = (TextView) v.findViewById(R.id.spinnerTarget);
                // The text is read from the backing list at the same position, so the list and the
                // adapter must not diverge.
                tv.setText(listaUniversos.get(position));
                // The placeholder is drawn in gray and every real entry in black.
                switch (position) {
                    case 0:
                        tv.setTextColor(Color.GRAY);
                        break;
                    default:
                        tv.setTextColor(Color.BLACK);
                        break;
                }
                return v;
            }
        };
        spnUniversos.setAdapter(universosAdapter);
    }

    /**
     * Cargamos el spinner de temas.
     */
    private void cargarTemasAdapter() {
        // Same rules as the universe adapter, over listaTemasFiltrado, which the universe listener
        // refills before calling this.
        temasAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, listaTemasFiltrado) {
            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public View getDropDownView(int position, @Nullable View v, @NonNull ViewGroup parent) {
                if (v == null) {
                    LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = inflater.inflate(R.layout.spinner_row, null);
                }
                final TextView tv = (TextView) v.findViewById(R.id.spinnerTarget);
                tv.setText(listaTemasFiltrado.get(position));
                switch (position) {
                    case 0:
                        tv.setTextColor(Color.GRAY);
                        break;
                    default:
                        tv.setTextColor(Color.BLACK);
                        break;
                }
                return v;
            }
        };
        spnTemas.setAdapter(temasAdapter);
    }

    /**
     * Vaciamos los datos del spinner de universos y temas.
     */
    private void vaciarDatos() {
        // Las listas aún no existen si la primera carga de la agenda falló.
        if (listaUniversos == null) {
            listaUniversos = new ArrayList<>();
        }
        if (listaTemasFiltrado == null) {
            listaTemasFiltrado = new ArrayList<>();
        }
        // The existing lists are cleared in place, then the placeholders are added back so that
        // position 0 stays the placeholder.
        listaUniversos.clear();
        listaTemasFiltrado.clear();
        listaUniversos.add("Seleccione un universo");
        listaTemasFiltrado.add("Seleccione un tema");
        spnUniversos.setEnabled(false);
        spnTemas.setEnabled(false);
        // The time-slot spinner goes back to its first option.
        spnFranjaHoraria.setSelection(0);
        lblCantMails.setText("0");
        // The report date is reset to today, so a reset after sending always returns the form to
        // the current date.
        nDay = mDay;
        nMonth = mMonth;
        nYear = mYear;
        lblFecha.setText(getFechaReporte("es"));
        // The adapters are rebuilt over the lists that now hold only placeholders, leaving both
        // spinners empty apart from the prompt.
        cargarUniversosAdapters();
        cargarTemasAdapter();
    }

    /**
     * Preparamos los datos para que sean enviados.
     */
    private void prepararReporte() {
        // Position 0 means the placeholder is still selected. The universe is checked first, so
        // only one warning is shown per attempt.
        if (spnUniversos.getSelectedItemPosition() == 0) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Datos incompletos");
            builder.setMessage("Tenes que seleccionar un universo.");
            builder.setCancelable(true);
            builder.setPositiveButton("OK", null);
            android.support.v7.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else if (spnTemas.getSelectedItemPosition() == 0) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            builder.setTitle("Datos incompletos");
            builder.setMessage("Tenes que seleccionar un tema.");
            builder.setCancelable(true);
            builder.setPositiveButton("OK", null);
            android.support.v7.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            // The time slot is not checked; whatever position is selected is sent.
            enviarReporte();
        }
    }

    /**
     * @apiNote POST -> add_reporte.php
     */
    private void enviarReporte() {
        // A local dialog is used instead of the shared field, so this request is independent of
        // the agenda and mail-count flow.
        final ProgressDialog progressDialogEnviarReporte = ProgressDialog.show(getActivity(), "Enviando reporte", "Enviando datos, por favor espere.");
        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_NEW_ADD_REPORTE_SUCURSAL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                NewJsonParse pj = new NewJsonParse(response);
                pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);
                progressDialogEnviarReporte.dismiss();
                // SUCCESS_DATOS_YA_CARGADOS is handled like success, since the data is already
                // stored; only the title and message differ.
                if (pj.success == Constantes.SUCCESS_OK || pj.success == Constantes.SUCCESS_DATOS_YA_CARGADOS) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    // Not cancelable, so the form is reset only through the OK button, which calls
                    // vaciarDatos.
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            vaciarDatos();
                        }
                    });
                    if (pj.success == Constantes.SUCCESS_OK) {
                        builder.setTitle("Datos cargados");
                        builder.setMessage("Los datos fueron cargados correctamente.");
                    } else {
                        builder.setTitle("MC repetido");
                        builder.setMessage("Los datos correspondientes al MC que estas enviando, ya fueron cargados.");
                    }
                    android.support.v7.app.AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } else {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("Envio fallido");
                    // Every other status code is shown in the message, and the form is left as it
                    // was so the user can send again.
                    builder.setMessage("Por favor intente cargar el reporte nuevamente.\nCode: " + pj.success);
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", null);
                    android.support.v7.app.AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error: " + error.getMessage());
                // On a network error the form is also left unchanged; only a message is shown.
                progressDialogEnviarReporte.dismiss();
                CheckInternet internet = new CheckInternet();
                if (!internet.isNetworkAvailable(getActivity())) {
                    internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION);
                } else {
                    if (error.getMessage() == null) {
                        internet.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION_LENTA);
                    } else {
                        Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("usuario", sharedPreferences.getString("Usuario", ""));
                // Month-first form of the selected date, unlike the day-first form used for the
                // mail count.
                parameters.put("fecha", getFechaReporte("en"));
                // The index of the time slot is sent, so the server's meaning depends on the order
                // of the array resource.
                parameters.put("franja_horaria", String.valueOf(spnFranjaHoraria.getSelectedItemPosition()));
                // The displayed texts of the universe and theme are sent; prepararReporte has
                // already ensured that neither is the placeholder.
                parameters.put("universo", spnUniversos.getSelectedItem().toString());
                parameters.put("tema", spnTemas.getSelectedItem().toString());
                return parameters;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Obtenemos el string de la fecha según el formato.
     *
     * @return String con la fecha con formato MM/DD/YYYY para "en", o DD/MM/YYYY en otro caso.
     */
    private String getFechaReporte(String formato) {
        // Pads day and month below 10 with a zero. For day 5 and month 3, "es" gives "05/03/" and
        // "en" gives "03/05/", each followed by the year; any format other than "en" gives the
        // day-first form.
        return formato.equals("en") ? (nMonth < 10 ? "0" : "") + String.valueOf(nMonth) + "/" + (nDay < 10 ? "0" : "") + String.valueOf(nDay) + "/" + String.valueOf(nYear) : (nDay < 10 ? "0" : "") + String.valueOf(nDay) + "/" + (nMonth < 10 ? "0" : "") + String.valueOf(nMonth) + "/" + String.valueOf(nYear);
    }

}
