/*
 * Lists the monthly MC summary of each sucursal for the month and year picked in two spinners.
 * Nothing loads when the view opens. Each press of the filter button opens a progress dialog and
 * posts the month's text and the year. A successful answer shows the header row and fills the list
 * through ReporteSucursalesAdminAdapter. A failed answer or a request error dismisses the dialog
 * and empties the list. The Volley queue lives as long as the view and is handed to
 * CheckInternet.detenerPedidos in onDestroyView.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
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
import com.dravovan.mc.ReporteSucursalesAdminAdapter;
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.Constantes;
import com.dravovan.mc.util.JSONParse;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Monthly MC summary of all sucursales, the new-layout counterpart of
 * ReporteSucursalesAdminActivity. The filter button posts the selected month and year.
 */
public class NewReportesMensualAdminFragment extends Fragment {
    /**
     * Made in onViewCreated; only the filter button queues requests into it.
     */
    private RequestQueue requestQueue;
    private ListView lstSucursales;
    /**
     * Header of the list, made visible by a successful answer; the failure paths here only clear
     * the adapter and leave its visibility as it was.
     */
    private LinearLayout layoutTitulo;
    private Spinner spnMes;
    private Spinner spnAño;

    public static Fragment newInstance() {
        return new NewReportesMensualAdminFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reuses the activity_reporte_sucursales_admin layout, whose ids are looked up in
        // onViewCreated.
        return inflater.inflate(R.layout.activity_reporte_sucursales_admin, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for this fragment's onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requestQueue = Volley.newRequestQueue(getActivity());
        lstSucursales=(ListView) view.findViewById(R.id.lstReporteSucursalesAdmin);
        layoutTitulo=(LinearLayout) view.findViewById(R.id.layoutTituloReporteSucursalesAdmin);
        spnMes=(Spinner) view.findViewById(R.id.spnMesReporteSucursalesAdmin);
        spnAño=(Spinner) view.findViewById(R.id.spnAñoReporteSucursalesAdmin);

        // Set before getAños, which selects the current month in it.
        ArrayAdapter adpMes = ArrayAdapter.createFromResource(getActivity(), R.array.spinner_mes, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spnMes.setAdapter(adpMes);
        getAños();

        ImageButton btnFiltrar=(ImageButton) view.findViewById(R.id.btnFiltrarReporteSucursalesAdmin);
        // findViewById gives null when the layout lacks the button; without it, nothing here ever
        // sends a request.
        if (btnFiltrar != null) {
            btnFiltrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The only trigger of a load, so the list stays empty until the first press.
                    getReporteMCSucursales();
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes the items already in the menu before new_main is inflated, so only this
        // fragment's items show.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.new_main, menu);

        MenuItem itemMenuUsuarios=menu.findItem(R.id.new_menu_usuarios);
        itemMenuUsuarios.setVisible(true);
        MenuItem itemMenuCambiarLayout=menu.findItem(R.id.new_menu_cambiar_layout);
        itemMenuCambiarLayout.setTitle("Layout anterior");
        itemMenuCambiarLayout.setVisible(true);
    }

    /**
     * Fills the year spinner from 2018 up to the current year and selects the current year and
     * month.
     */
    private void getAños() {
        Calendar fechaActual=Calendar.getInstance();
        ArrayAdapter<String> adpAño = new ArrayAdapter<String>(getActivity(), android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        // One entry per year, from the start constant through the current year, both included; the
        // current year ends up last.
        for (int i=Constantes.AÑO_INICIAL_NEW_MC;i<=fechaActual.get(Calendar.YEAR);i++) {
            adpAño.add(String.valueOf(i));
        }
        spnAño.setAdapter(adpAño);
        spnAño.setSelection(adpAño.getPosition(String.valueOf(fechaActual.get(Calendar.YEAR))));
        // Zero-based month: in March this selects position 2.
        spnMes.setSelection(fechaActual.get(Calendar.MONTH));
    }

    private void getReporteMCSucursales() {
        // Local and final, so each request's listeners dismiss the dialog that request opened; a
        // second press opens a second dialog.
        final ProgressDialog progressDialog=ProgressDialog.show(getActivity(),"Obteniendo datos","Descargando datos, por favor espere.");

        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_GET_REPORTE_MC_SUCURSALES_MENSUAL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Dismissed before parsing, so it closes whatever the answer holds.
                progressDialog.dismiss();
                JSONParse pj=new JSONParse(response);
                pj.parseJSON(Constantes.TABLA_LISTA_REPORTE_MC_SUCURSAL_MENSUAL);
                if (pj.success==Constantes.SUCCESS_OK) {
                    layoutTitulo.setVisibility(View.VISIBLE);
                    // A new adapter per answer replaces the rows of the previous filter.
                    lstSucursales.setAdapter(new ReporteSucursalesAdminAdapter(pj.listaReporteMc));
                } else {
                    // A null adapter empties the list, so rows of an earlier month are not left
                    // under the toast.
                    lstSucursales.setAdapter(null);
                    Toast.makeText(getActivity(), "No hay datos cargados para dicha fecha", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error: " + error.getMessage());
                progressDialog.dismiss();

                CheckInternet checkInternet=new CheckInternet();
                // No network gives ERR_CONEXION, an error without a message gives
                // ERR_CONEXION_LENTA, and any other error shows its message in a toast.
                if (!checkInternet.isNetworkAvailable(getActivity())) {
                    checkInternet.mostrarMensajeErrorConexion(getActivity(),CheckInternet.ERR_CONEXION);
                } else if (error.getMessage()==null) {
                    checkInternet.mostrarMensajeErrorConexion(getActivity(),CheckInternet.ERR_CONEXION_LENTA);
                } else {
                    Toast.makeText(getActivity(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }

                // Emptied on every error, whichever message was shown.
                lstSucursales.setAdapter(null);
            }
        }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params=new HashMap<String, String>();
                // The month is sent as the spinner's displayed text, as ReporteSucursalesAdminActivity does.
                params.put("mes", spnMes.getSelectedItem().toString());
                params.put("anio", spnAño.getSelectedItem().toString());
                return params;
            }
        };
        // 10000 ms timeout and zero retries: one attempt, after which the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
}
