/*
 * Shows a month's agenda, chosen with year and month spinners, as a list whose row position gives
 * the week number, with admin-only actions to edit a week, add an agenda or delete the month.
 * onViewCreated builds the views and calls getAños, which fills the year spinner, selects today's
 * year and month and starts the first getAgendaMensual. Later loads come from the filter button
 * and from each onResume after the first. Both network calls POST the selected month and year,
 * parse the reply with NewJsonParse and pass the outcome to fillAgendaAdapter, which shows either
 * the list or the no-data text.
 */
package com.dravovan.mc.nuevo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import com.dravovan.mc.util.NewJsonParse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

public class NewAgendaFragment extends Fragment {

    /**
     * Rows of the last successful load, replaced on each one; the long-click menu reads it by list
     * position, so index 0 is the first week shown.
     */
    private List<NewAgendaFragmentProvider> listaAgenda = new ArrayList<>();

    //GUI
    private TextView txtNoDatos;
    private ListView lstAgenda;
    /**
     * Month and year selections feed every request body and the edit bundle, so both spinners need
     * an adapter before any request is built.
     */
    private Spinner spnAño, spnMes;

    //Otros
    private RequestQueue requestQueue;
    private SharedPreferences sharedPreferences;

    /**
     * False until the first onResume, which only sets it because getAños already started a load
     * from onViewCreated; every later resume, such as coming back from the add or edit screen,
     * reloads the month.
     */
    private boolean fragmentCreado = false;

    public static Fragment newInstance() {
        return new NewAgendaFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_agenda, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The queue and preferences are created here rather than in onCreate, so each new view
        // gets a fresh queue that onDestroyView can stop.
        requestQueue = Volley.newRequestQueue(getActivity());
        sharedPreferences = getActivity().getSharedPreferences("MC", Context.MODE_PRIVATE);

        txtNoDatos = (TextView)view.findViewById(R.id.txtNoDatosNewAgendaFragment);
        lstAgenda = (ListView)view.findViewById(R.id.lstAgendaNewAgendaFragment);
        lstAgenda.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Only the ADMIN role gets the popup; returning false for other roles leaves the
                // long click unhandled.
                if(sharedPreferences.getString("Rol","").contentEquals("ADMIN")){
                    PopupMenu popup = new PopupMenu(getActivity(), view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_temas, popup.getMenu());
                    // The shared popup menu also carries a delete entry, which is hidden so this
                    // list only offers editing.
                    popup.getMenu().findItem(R.id.popup_new_menu_eliminar).setVisible(false);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.popup_new_menu_modificar:
                                    Bundle b = new Bundle();
                                    // The edit screen receives the month's display text and the
                                    // year string as shown in the spinners, not a month number.
                                    b.putString("bundle_mes", spnMes.getSelectedItem().toString());
                                    b.putString("bundle_año", spnAño.getSelectedItem().toString());
                                    // Weeks are numbered from 1, so the row at position 0 is sent
                                    // as week 1 and position 3 as week 4.
                                    b.putInt("bundle_semana", position+1);
                                    b.putString("bundle_universo1", listaAgenda.get(position).getUniverso1());
                                    b.putString("bundle_universo2", listaAgenda.get(position).getUniverso2());
                                    NewAgregarAgendaActivity.startActivity(getActivity(), b);
                                    break;

                                default:
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();
                    return true;
                }
                return false;
            }
        });
        spnAño = (Spinner)view.findViewById(R.id.spnAñoNewAgendaFragment);
        spnMes = (Spinner)view.findViewById(R.id.spnMesNewAgendaFragment);

        ImageButton btnFiltrar = (ImageButton)view.findViewById(R.id.btnFiltrarNewAgendaFragment);
        // The filter button is looked up defensively, so a layout without it still works and just
        // loses manual reloads.
        if (btnFiltrar != null) {
            btnFiltrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getAgendaMensual();
                }
            });
        }

        //Configuro los Spinner
        SpinnerAdapter adapter = ArrayAdapter.createFromResource(
                getActivity(), R.array.spinner_mes, R.layout.support_simple_spinner_dropdown_item);
        // The month adapter has to be set before getAños, because getAños selects the current
        // month by position.
        spnMes.setAdapter(adapter);

        // The first load happens here once both spinners are filled, which is why onResume skips
        // its first call.
        getAños(); //El método getAgendaMensual() se ejecuta aca ademas de que se coloca el mes actual en el spinner
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending requests are handed to detenerPedidos when the view goes away, since their
        // callbacks touch this fragment's views and dialogs.
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items already in the menu, so only the new_main entries remain
        // before the admin-only ones are revealed.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.new_main, menu);
        //Ver si mostrar los botones de agregar y eliminar (solo ADMIN)
        if(sharedPreferences.getString("Rol","").contentEquals("ADMIN")){
            menu.findItem(R.id.new_menu_agregar).setVisible(true);
            menu.findItem(R.id.new_menu_eliminar).setVisible(true);
            menu.findItem(R.id.new_menu_usuarios).setVisible(true);
            MenuItem itemLayout = menu.findItem(R.id.new_menu_cambiar_layout);
            itemLayout.setTitle("Layout anterior");
            itemLayout.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        int id = item.getItemId();

        if (id == R.id.new_menu_agregar) {
            // A null bundle opens the add screen empty, unlike the long-click path that passes the
            // selected week.
            NewAgregarAgendaActivity.startActivity(getActivity(), null);
            returnValue = true;
        } else if (id == R.id.new_menu_eliminar) {
            //Cartel de confirmacion
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("Eliminar agenda");
            // The confirmation names only the month, although the delete request also sends the
            // selected year.
            dialog.setMessage("¿Seguro desea eliminar la agenda correspondiente al mes de " + spnMes.getSelectedItem().toString() + "?");
            dialog.setCancelable(false);
            dialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    deleteAgendaMensual();
                }
            });
            // A null listener lets Cancel simply close the dialog; setCancelable(false) means back
            // or an outside tap cannot close it.
            dialog.setNegativeButton("Cancelar", null);
            dialog.show();
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(fragmentCreado){
            getAgendaMensual();
        }else{
            fragmentCreado = true;
        }
    }

    private void getAños(){
        Calendar fechaActual = Calendar.getInstance();
        ArrayAdapter<String> itemAdapter = new ArrayAdapter<>(getActivity(), R.layout.support_simple_spinner_dropdown_item);

        //Cargo los años desde 2018 hasta el actual
        for(int año = 2018; año <= fechaActual.get(Calendar.YEAR); año++){
            itemAdapter.add(String.valueOf(año));
        }

        spnAño.setAdapter(itemAdapter);

        spnAño.setSelection(itemAdapter.getPosition(String.valueOf(fechaActual.get(Calendar.YEAR)))); //Selecciono el año de hoy
        // Calendar.MONTH counts from 0, matching spinner positions, so January selects position 0.
        spnMes.setSelection(fechaActual.get(Calendar.MONTH)); //Selecciono el mes actual

        getAgendaMensual(); //Obtengo agenda del mes seleccionado
    }

    private void getAgendaMensual(){
        // The blocking progress dialog is closed in both the success and the error listener, so
        // every finished request removes it.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Cargando agenda", "Obteniendo datos, por favor espere.");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constantes.URL_GET_AGENDA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        NewJsonParse pj = new NewJsonParse(response);
                        pj.parseJSON(Constantes.TABLA_LISTA_AGENDA); //Obtener agenda mensual
                        // Any result other than SUCCESS_OK, including a month with no agenda,
                        // falls to the no-data text.
                        if (pj.success == Constantes.SUCCESS_OK) {
                            listaAgenda = pj.listaAgenda;
                            fillAgendaAdapter(new NewAgendaFragmentAdapter(listaAgenda));
                        } else {
                            fillAgendaAdapter(null);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error: " + error.getMessage());
                        progressDialog.dismiss();
                        CheckInternet ci = new CheckInternet(); //Clase para verificar si hay o no conexion a internet
                        if(!ci.isNetworkAvailable(getActivity())){
                            ci.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION);
                        }else{
                            // With the network up, an error with no message is treated as a slow
                            // connection, and one with a message is shown in a toast.
                            if(error.getMessage() == null){
                                ci.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION_LENTA);
                            }else {
                                Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // After any failure the list is emptied and the no-data text shown, so
                        // rows from another month never stay on screen.
                        fillAgendaAdapter(null);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();
                // Positions are 0-based, so the request adds one: position 0 is sent as "1",
                // position 11 as "12".
                parametros.put("mes", String.valueOf((spnMes.getSelectedItemPosition()+1)));
                parametros.put("año", spnAño.getSelectedItem().toString());
                return parametros;
            }
        };
        // A 10000 ms timeout with 0 retries means each request is sent once and the error listener
        // runs if no reply comes within ten seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    private void deleteAgendaMensual(){
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Eliminando agenda", "Eliminando datos, por favor espere.");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                Constantes.URL_DELETE_AGENDA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        NewJsonParse pj = new NewJsonParse(response);
                        // The delete reply is parsed with the generic update table, whose only use
                        // here is the success flag.
                        pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS); //Eliminar agenda mensual
                        if (pj.success == Constantes.SUCCESS_OK) {
                            Toast.makeText(getActivity(), "La agenda se elimino correctamente", Toast.LENGTH_SHORT).show();
                            // On success the list is cleared locally and no reload is done, so the
                            // no-data text shows until the next load.
                            fillAgendaAdapter(null);
                        } else {
                            Toast.makeText(getActivity(), "No se pudieron eliminar los datos. Volve a intentarlo mas tarde.", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error: " + error.getMessage());
                        progressDialog.dismiss();
                        CheckInternet ci = new CheckInternet(); //Clase para verificar si hay o no conexion a internet
                        if(!ci.isNetworkAvailable(getActivity())){
                            ci.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION);
                        }else{
                            if(error.getMessage() == null){
                                ci.mostrarMensajeErrorConexion(getActivity(), CheckInternet.ERR_CONEXION_LENTA);
                            }else {
                                Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Nothing was deleted, so the agenda shown stays.
                        fillAgendaAdapter(lstAgenda.getAdapter());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("mes", String.valueOf((spnMes.getSelectedItemPosition()+1)));
                parametros.put("año", spnAño.getSelectedItem().toString());
                return parametros;
            }
        };
        // Same single-attempt, ten-second policy as the load, so a delete is never sent twice by
        // the queue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * A null adapter empties the list and shows the no-data text; any other adapter is shown and
     * the text hidden.
     */
    private void fillAgendaAdapter(ListAdapter adapter){
        if(adapter != null){
            lstAgenda.setAdapter(adapter);
            txtNoDatos.setVisibility(View.GONE);
        }else{
            lstAgenda.setAdapter(null);
            txtNoDatos.setVisibility(View.VISIBLE);
        }
    }

}
