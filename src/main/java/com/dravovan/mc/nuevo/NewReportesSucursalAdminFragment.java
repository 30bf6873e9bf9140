/*
 * Shows the reports of a chosen sucursal, month and year in a list. onViewCreated wires the views
 * and fills the month spinner from a resource. It then calls getAños, which fills and preselects
 * the years and calls getListaSucursales to load the sucursal names. Reports are requested only
 * when the filter button runs getReportesSucursal. Both requests share the one RequestQueue kept
 * in a field. Every outcome of either request ends in fillReportesAdapter, the only place that
 * chooses between the list and the no-data text.
 */
package com.dravovan.mc.nuevo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import com.dravovan.mc.R;
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.NewJsonParse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

public class NewReportesSucursalAdminFragment extends Fragment {
    /**
     * Created anew in each onViewCreated and handed to CheckInternet.detenerPedidos in
     * onDestroyView.
     */
    private RequestQueue requestQueue;
    private ListView lstReportes;
    private TextView txtNoDatos;
    private Spinner spnMes;
    private Spinner spnAño;
    private Spinner spnSucursal;
    /**
     * Rows of the last successful report query. A new list replaces it on each success, and that
     * same list object is given to the adapter.
     */
    private List<NewReportesSucursalAdminFragmentProvider> listaReportes = new ArrayList<>();

    public static Fragment newInstance() {
        return new NewReportesSucursalAdminFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_reportes_sucursal_admin, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, Android does not invoke onCreateOptionsMenu below for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requestQueue = Volley.newRequestQueue(getActivity());
        txtNoDatos=(TextView) view.findViewById(R.id.txtNoDatosNewReportesSucursalAdminFragment);
        lstReportes=(ListView) view.findViewById(R.id.lstReportesNewReportesSucursalAdminFragment);
        spnMes=(Spinner) view.findViewById(R.id.spnMesNewReportesSucursalAdminFragment);
        spnAño=(Spinner) view.findViewById(R.id.spnAñoNewReportesSucursalAdminFragment);
        spnSucursal=(Spinner) view.findViewById(R.id.spnSucursalNewReportesSucursalAdminFragment);

        // Reports are fetched only from this button. If the layout has no view with this id, the
        // null check leaves it unwired and no report request is ever sent.
        ImageButton btnFiltrar=(ImageButton) view.findViewById(R.id.btnFiltrarNewAgendaFragment);
        if (btnFiltrar != null) {
            btnFiltrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getReportesSucursal();
                }
            });
        }

        // The month adapter must be set before getAños runs, because getAños selects the current
        // month by position in this spinner.
        ArrayAdapter adpMes = ArrayAdapter.createFromResource(getActivity(), R.array.spinner_mes, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spnMes.setAdapter(adpMes);

        getAños();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first removes items already in the menu, so new_main's items are not added on
        // top of them.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.new_main, menu);

        MenuItem itemMenuUsuarios=menu.findItem(R.id.new_menu_usuarios);
        itemMenuUsuarios.setVisible(true);
        MenuItem itemMenuCambiarLayout=menu.findItem(R.id.new_menu_cambiar_layout);
        // Set in code, so this title overrides whatever the menu resource gives the item.
        itemMenuCambiarLayout.setTitle("Layout anterior");
        itemMenuCambiarLayout.setVisible(true);
    }

    /**
     * Lists every year from Constantes.AÑO_INICIAL_NEW_MC through the current year, inclusive,
     * then preselects the current year and month, so the filter starts at today's month. For
     * example, if the start year is three years before the current one, four entries are listed
     * and the last is selected.
     */
    private void getAños() {
        Calendar fechaActual=Calendar.getInstance();
        ArrayAdapter adpAño = new ArrayAdapter(getActivity(), android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        for (int i=Constantes.AÑO_INICIAL_NEW_MC;i<=fechaActual.get(Calendar.YEAR);i++) {
            adpAño.add(String.valueOf(i));
        }
        spnAño.setAdapter(adpAño);
        // getPosition finds the current year's string, which is the last entry whenever the start
        // year is not later than the current year.
        spnAño.setSelection(adpAño.getPosition(String.valueOf(fechaActual.get(Calendar.YEAR))));
        // Calendar.MONTH is zero-based, like spinner positions: in March it gives 2.
        spnMes.setSelection(fechaActual.get(Calendar.MONTH));

        getListaSucursales();
    }

    /**
     * Posts with no parameters and, on a successful parse, fills the sucursal spinner from
     * pj.listaSucursales. Whether the parse succeeds or fails, and also on a network error, the
     * report list is then emptied and the no-data text shown, because no report has been asked for
     * yet.
     */
    private void getListaSucursales() {
        final ProgressDialog progressDialog=ProgressDialog.show(getActivity(),"Cargando sucursales","Obteniendo datos, por favor espere.");

        //Solicitando los datos del usuario
        StringRequest stringRequestUsuario = new StringRequest(Request.Method.POST, Constantes.URL_GET_USUARIOS_NUEVO_LAYOUT, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                NewJsonParse pj=new NewJsonParse(response);
                pj.parseJSON(Constantes.TABLA_LISTA_SUCURSALES);
                if (pj.success==Constantes.SUCCESS_OK) {
                    // When success is not SUCCESS_OK the spinner gets no adapter, so its
                    // getSelectedItem later returns null.
                    spnSucursal.setAdapter(new ArrayAdapter(getActivity(), android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item, pj.listaSucursales));
                }
                fillReportesAdapter(null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error: " + error.getMessage());
                progressDialog.dismiss();

                CheckInternet checkInternet=new CheckInternet();
                if (!checkInternet.isNetworkAvailable(getActivity())) {
                    checkInternet.mostrarMensajeErrorConexion(getActivity(),CheckInternet.ERR_CONEXION);
                } else if (error.getMessage()==null) {
                    checkInternet.mostrarMensajeErrorConexion(getActivity(),CheckInternet.ERR_CONEXION_LENTA);
                } else {
                    Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }

                fillReportesAdapter(null);
            }
        }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                return new HashMap<String, String>();
            }
        };
        // A 10000 ms timeout with zero retries: one attempt, then the error listener runs.
        stringRequestUsuario.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequestUsuario);
    }

    /**
     * Replaces the shown list with the reports of the selected sucursal, month and year. The
     * sucursal names are upper-cased (NewJsonParse case 13); the server matches them without
     * regard to case.
     */
    private void getReportesSucursal() {
        final ProgressDialog progressDialog=ProgressDialog.show(getActivity(),"Cargando datos","Cargando datos, por favor espere.");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.URL_NEW_GET_REPORTES_SUCURSAL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                NewJsonParse pj=new NewJsonParse(response);
                pj.parseJSON(Constantes.TABLA_GET_REPORTES_SUCURSAL);
                if (pj.success==Constantes.SUCCESS_OK) {
                    // A new list instead of clearing the old one, so an adapter built from the
                    // previous query keeps its own rows until it is replaced.
                    listaReportes=new ArrayList<>();
                    // The answer carries no participant count, so that field stays empty.
                    for (NewHistorialReportesSucursalProvider reporte : pj.listaReportes) {
                        listaReportes.add(new NewReportesSucursalAdminFragmentProvider(reporte.getFecha(), reporte.getFranja(),
                                reporte.getCantMails(), "", reporte.getUniverso(), reporte.getTema()));
                    }
                    // A successful answer with no reports still passes a non-null adapter, so the
                    // list shows zero rows and the no-data text stays hidden.
                    fillReportesAdapter(new NewReportesSucursalAdminFragmentAdapter(listaReportes));
                } else {
                    fillReportesAdapter(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error: " + error.getMessage());
                progressDialog.dismiss();

                CheckInternet checkInternet=new CheckInternet();
                if (!checkInternet.isNetworkAvailable(getActivity())) {
                    checkInternet.mostrarMensajeErrorConexion(getActivity(),CheckInternet.ERR_CONEXION);
                } else if (error.getMessage()==null) {
                    checkInternet.mostrarMensajeErrorConexion(getActivity(),CheckInternet.ERR_CONEXION_LENTA);
                } else {
                    Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }

                fillReportesAdapter(null);
            }
        }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params=new HashMap<String, String>();
                // If no sucursal list was loaded, getSelectedItem is null and String.valueOf sends
                // the text "null".
                params.put("usuario", String.valueOf(spnSucursal.getSelectedItem()));
                // Sends the month as 1 to 12.
                params.put("mes", String.valueOf(spnMes.getSelectedItemPosition()+1));
                params.put("año", String.valueOf(spnAño.getSelectedItem()));
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * A null adapter empties the list and shows txtNoDatos; any other adapter is shown and the
     * text hidden.
     */
    private void fillReportesAdapter(ListAdapter adapter) {
        if (adapter!=null) {
            lstReportes.setAdapter(adapter);
            txtNoDatos.setVisibility(View.GONE);
        } else {
            lstReportes.setAdapter(null);
            txtNoDatos.setVisibility(View.VISIBLE);
        }
    }

}
