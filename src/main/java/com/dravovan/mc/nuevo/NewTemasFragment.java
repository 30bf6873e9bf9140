/*
 * Loads every universo and tema in one request and shows the temas of the universo picked in a
 * spinner. onViewCreated sets up the RecyclerView and the spinner listener, then getMatriz posts
 * the request. On success it fills the spinner with the universos, keeps the full tema list in
 * listaTemas and filters it once through cargarTemasUniverso. Each later spinner pick reruns that
 * filter on the stored list without a new request. The text given to newInstance is kept in mText
 * and carried across saved state.
 */
package com.dravovan.mc.nuevo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.DividerItemDecoration;
import com.dravovan.mc.util.NewJsonParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

public class NewTemasFragment extends Fragment {

    /**
     * Key for both the fragment arguments and the saved-state bundle, so either source can restore
     * mText.
     */
    private static final String ARG_TEXT = "arg_text";
    private String mText;
    private RecyclerView rvTemas;
    private Spinner spnUniversos;
    private RequestQueue requestQueue;
    /**
     * Full tema list from the last successful load. Filtering reads it and never changes it.
     */
    private List<NewTemasFragmentProvider> listaTemas=new ArrayList<>();
    /**
     * Reused by every filter: cleared, refilled and then wrapped in a fresh adapter.
     */
    private List<NewTemasFragmentProvider> listaTemasFiltrado=new ArrayList<>();
    private ArrayList<String> universosArray=new ArrayList<>();

    public static Fragment newInstance(String text) {
        Fragment frag = new NewTemasFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_temas, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // On first creation the value comes from newInstance's arguments; after a recreation it
        // comes from what onSaveInstanceState stored.
        if (savedInstanceState == null) {
            mText = getArguments().getString(ARG_TEXT);
        } else {
            mText = savedInstanceState.getString(ARG_TEXT);
        }

        // A new queue is made for each view; onDestroyView passes it to
        // CheckInternet.detenerPedidos.
        requestQueue = Volley.newRequestQueue(getActivity());

        rvTemas = (RecyclerView) view.findViewById(R.id.rvTemasNewTemasFragment);
        rvTemas.addItemDecoration(new DividerItemDecoration(getActivity()));
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        rvTemas.setLayoutManager(mLayoutManager);

        spnUniversos=(Spinner) view.findViewById(R.id.spnUniversosNewTemasFragment);
        // Each selection refilters listaTemas locally; no request is sent.
        spnUniversos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                cargarTemasUniverso();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        getMatriz();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Unlike the reports fragment, no item's visibility or title is changed after inflating.
        menu.clear();

        getActivity().getMenuInflater().inflate(R.menu.new_main, menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_TEXT, mText);
        super.onSaveInstanceState(outState);
    }

    private void getMatriz() {
        final ProgressDialog progressDialog=ProgressDialog.show(getActivity(),"Cargando universos y temas","Obteniendo datos, por favor espere.");

        StringRequest stringRequestMatriz = new StringRequest(Request.Method.POST, Constantes.URL_GET_MATRIZ, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                NewJsonParse pj=new NewJsonParse(response);
                pj.parseJSON(Constantes.TABLA_LISTA_MATRIZ);
                if (pj.success==Constantes.SUCCESS_OK) {
                    // The spinner adapter wraps the same list object that universosArray holds.
                    universosArray=pj.listaUniversos;
                    ArrayAdapter<String> universoAdapter=new ArrayAdapter<String>(getActivity(),android.R.layout.simple_spinner_dropdown_item,universosArray);
                    spnUniversos.setAdapter(universoAdapter);
                    listaTemas=pj.listaTemas;
                    // Filters right away for the spinner's first universo. The selection listener
                    // may also fire once the adapter is set; because the filter clears first, a
                    // repeat gives the same rows.
                    cargarTemasUniverso();
                } else {
                    Toast.makeText(getActivity(), "No se encontraron universos. Volve a intentarlo mas tarde.", Toast.LENGTH_LONG).show();
                    // With no universos the spinner is emptied, and rvTemas keeps whatever it
                    // showed before.
                    spnUniversos.setAdapter(null);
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

                // rvTemas is not reset here either, so an earlier tema list stays on screen.
                spnUniversos.setAdapter(null);
            }
        }) {
            protected Map<String, String> getParams() throws AuthFailureError {
                return new HashMap<String, String>();
            }
        };
        // A 10000 ms timeout with zero retries, so a slow reply goes straight to onErrorResponse.
        stringRequestMatriz.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequestMatriz);
    }

    /**
     * Keeps only the temas whose getUniverso equals the selected universo's text exactly,
     * case-sensitive. For example, with temas in universos A, B, A and A selected, two rows are
     * shown. It needs a selected item, because getSelectedItem().toString() is read for each tema.
     */
    private void cargarTemasUniverso() {
        listaTemasFiltrado.clear();
        for (int i=0; i<listaTemas.size();i++) {
            if (listaTemas.get(i).getUniverso().equals(spnUniversos.getSelectedItem().toString())) {
                listaTemasFiltrado.add(listaTemas.get(i));
            }
        }
        // Each call builds a new adapter over the same filtered list instead of notifying the old
        // one.
        rvTemas.setAdapter(new NewTemasFragmentAdapter(listaTemasFiltrado));
    }

}
