/*
 * Shows one user's reports for a chosen month and year and lets the user delete one of them.
 * onCreate wires the views and ends with getAños, which fills the year spinner, preselects the
 * current month and year, and runs the first getReportesSucursal; the filter button reruns that
 * load. Both the load and the delete are single POST requests on the activity's Volley queue, and
 * their callbacks rebuild the list through fillReporteAdapter. listaReportes and
 * indexReporteSeleccionado are shared state: the load replaces the list, the long-press menu sets
 * the index, and eliminarReporte reads the index both to build its request and to remove the row
 * once the server confirms.
 */
package com.dravovan.mc.nuevo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import java.util.List;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

public class NewHistorialReportesSucursalActivity extends AppCompatActivity{
    private SharedPreferences sharedPreferences=null;
    private RequestQueue requestQueue;

    private TextView lblNoDatos;
    private Spinner spnAño,spnMes;
    private ListView lstReportesSucursal=null;

    /**
     * Rows currently shown and the same list the adapter reads from; a successful load replaces it
     * and a successful delete removes one entry from it.
     */
    private List<NewHistorialReportesSucursalProvider> listaReportes=new ArrayList<NewHistorialReportesSucursalProvider>();
    /**
     * Position of the row picked in the long-press menu; set before mensajeEliminar and read again
     * when the delete request is built and when its reply arrives.
     */
    private int indexReporteSeleccionado=0;

    //region Metodos principales
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_historial_reportes_sucursal);
        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        requestQueue= Volley.newRequestQueue(this);
        // The "Usuario" value from this preferences file is sent with every load request.
        sharedPreferences=getSharedPreferences("MC", Context.MODE_PRIVATE);
        lblNoDatos=findViewById(R.id.lblNoDatosNewHistorialReportesSucursal);
        spnAño=findViewById(R.id.spnAñoNewHistorialResportesSucursal);
        spnMes=findViewById(R.id.spnMesNewHistorialResportesSucursal);
        ImageButton btnFiltrar=findViewById(R.id.btnFiltrarNewHistorialResportesSucursal);
        // The filter button reloads with whatever year and month the spinners hold at that moment.
        if (btnFiltrar!=null) btnFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getReportesSucursal();
            }
        });
        lstReportesSucursal=findViewById(R.id.lstResportesNewHistorialResportesSucursal);
        lstReportesSucursal.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, final int position, long id) {
                PopupMenu popup = new PopupMenu(getApplicationContext(), view);
                popup.getMenuInflater().inflate(R.menu.popup_eliminar, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            case R.id.popup_menu_eliminar:
                                // The position is saved in a field because the confirm dialog and
                                // the request run later, outside this listener.
                                indexReporteSeleccionado=position;
                                mensajeEliminar();
                                break;
                        }
                        return true;
                    }
                });
                popup.show();
                // Returning true consumes the long press so it is not also handled as a plain
                // click.
                return true;
            }
        });

        // The month adapter must be set before getAños runs, since getAños selects a position on
        // spnMes.
        android.widget.SpinnerAdapter adapterMes=ArrayAdapter.createFromResource(this,R.array.spinner_mes,android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spnMes.setAdapter(adapterMes);
        // Triggers the first load; nothing else in onCreate requests data.
        getAños();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.new_main,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two handled items; any other item is passed to the superclass and its
        // result returned.
        boolean returnInfo=true;
        int id=item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.new_menu_cerrar_sesion:
                cerrarSesion();
                break;
            default:
                returnInfo = super.onOptionsItemSelected(item);
                break;
        }
        return returnInfo;
    }
    //endregion

    //region Métodos generales
    private void cerrarSesion(){
        LoginActivity.cerrarSesion(this,this.sharedPreferences);
        finish();
    }

    private void getAños(){
        Calendar fechaActual=Calendar.getInstance();
        int anio=fechaActual.get(Calendar.YEAR);
        ArrayAdapter<String> adapterYears=new ArrayAdapter<String>(this,android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        // One entry per year from Constantes.AÑO_INICIAL_NEW_MC through the current year
        // inclusive; if the start year is two below the current one, the spinner holds three
        // entries and the current year, the last one, is selected.
        for (int i = Constantes.AÑO_INICIAL_NEW_MC; i <= anio; i++) {
            adapterYears.add(String.valueOf(i));
        }
        spnAño.setAdapter(adapterYears);
        spnAño.setSelection(adapterYears.getPosition(String.valueOf(fechaActual.get(Calendar.YEAR))));
        // Calendar.MONTH counts from 0, so it is used directly as the spinner position; the
        // request adds 1 back.
        spnMes.setSelection(fechaActual.get(Calendar.MONTH));
        getReportesSucursal();
    }

    private void mensajeEliminar(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(NewHistorialReportesSucursalActivity.this);
        dialog.setTitle("Eliminar reporte");
        dialog.setMessage("¿Seguro desea eliminar el reporte seleccionado?");
        // Not cancelable, so only the two buttons close it; Cancelar has no listener and just
        // dismisses the dialog.
        dialog.setCancelable(false);
        dialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                eliminarReporte();
            }
        });
        dialog.setNegativeButton("Cancelar",null);
        dialog.show();
    }

    private void getReportesSucursal(){
        // The progress dialog is dismissed in both the success and the error callback.
        final ProgressDialog progressDialog=ProgressDialog.show(NewHistorialReportesSucursalActivity.this,"Cargando datos","Cargando datos, por favor espere.");
        String url=Constantes.URL_NEW_GET_REPORTES_SUCURSAL;
        StringRequest stringRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String datos) {
                progressDialog.dismiss();
                NewJsonParse pj = new NewJsonParse(datos);
                pj.parseJSON(Constantes.TABLA_GET_REPORTES_SUCURSAL);
                // Only a success code installs the new list; any other code clears the ListView
                // and shows the no-data label.
                if (pj.success == Constantes.SUCCESS_OK){
                    listaReportes=pj.listaReportes;
                    fillReporteAdapter(new NewHistorialReportesSucursalAdapter(listaReportes));
                }else{
                    fillReporteAdapter(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json","Error: " + error.getMessage());
                progressDialog.dismiss();
                // Errors are reported in three tiers: no network gives ERR_CONEXION, a network
                // with an error that has no message gives ERR_CONEXION_LENTA, and otherwise the
                // message is shown in a toast.
                CheckInternet internet=new CheckInternet();
                if (!internet.isNetworkAvailable(NewHistorialReportesSucursalActivity.this)) {
                    internet.mostrarMensajeErrorConexion(NewHistorialReportesSucursalActivity.this, CheckInternet.ERR_CONEXION);
                }else{
                    if (error.getMessage()==null) internet.mostrarMensajeErrorConexion(NewHistorialReportesSucursalActivity.this,CheckInternet.ERR_CONEXION_LENTA);
                    else Toast.makeText(NewHistorialReportesSucursalActivity.this,"Error cargando datos: "+error.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        }){
            // Parameters are read when Volley builds the request body, so they reflect the
            // spinners at send time. The month is the zero-based position plus one, so the first
            // entry sends "1" and the twelfth sends "12"; the year is the selected text as is, and
            // a missing "Usuario" preference sends an empty user.
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> parametros=new HashMap<String,String>();
                parametros.put("usuario",sharedPreferences.getString("Usuario",""));
                parametros.put("mes",String.valueOf(spnMes.getSelectedItemPosition()+1));
                parametros.put("año",String.valueOf(spnAño.getSelectedItem()));
                return parametros;
            }
        };
        // 10000 ms timeout and zero retries, so each POST is sent once and fails after ten seconds
        // without a reply.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    private void eliminarReporte(){
        final ProgressDialog progressDialog=ProgressDialog.show(this,"Eliminando datos","Eliminando datos, por favor espere.");
        String url=Constantes.URL_NEW_DELETE_REPORTE_SUCURSAL;
        StringRequest stringRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String datos) {
                progressDialog.dismiss();
                NewJsonParse pj=new NewJsonParse(datos);
                // Parsed with the update-result table rather than the report table; only the
                // success code is read here.
                pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);
                if (pj.success==Constantes.SUCCESS_OK){
                    Toast.makeText(NewHistorialReportesSucursalActivity.this,"El reporte se elimino correctamente",Toast.LENGTH_SHORT).show();
                    // Removing by the stored index keeps the local list in step with the server
                    // without reloading; the new adapter renumbers the rows after it.
                    listaReportes.remove(indexReporteSeleccionado);
                    fillReporteAdapter(new NewHistorialReportesSucursalAdapter(listaReportes));
                }else Toast.makeText(NewHistorialReportesSucursalActivity.this,"No se pudo eliminar el reporte. Volve a intentarlo mas tarde.",Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json","Error: " + error.getMessage());
                progressDialog.dismiss();
                // Same three-tier error reporting as the load, including the same toast text.
                CheckInternet internet=new CheckInternet();
                if (!internet.isNetworkAvailable(NewHistorialReportesSucursalActivity.this)) {
                    internet.mostrarMensajeErrorConexion(NewHistorialReportesSucursalActivity.this, CheckInternet.ERR_CONEXION);
                }else{
                    if (error.getMessage()==null) internet.mostrarMensajeErrorConexion(NewHistorialReportesSucursalActivity.this,CheckInternet.ERR_CONEXION_LENTA);
                    else Toast.makeText(NewHistorialReportesSucursalActivity.this,"Error cargando datos: "+error.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        }){
            protected Map<String,String> getParams() throws AuthFailureError {
                Map<String,String> parametros=new HashMap<String, String>();
                // The id is looked up at send time by the stored index, so the row must still be
                // at that position in listaReportes.
                parametros.put("id_reporte",listaReportes.get(indexReporteSeleccionado).getId());
                return parametros;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,0,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }
    //endregion

    //region Métodos para adaptar información a las listas de la pantalla
    private void fillReporteAdapter(ListAdapter adapter){
        // A null adapter means no data: the list is emptied and the label shown. A non-null
        // adapter hides the label even when its list has no rows.
        if (adapter!=null){
            lstReportesSucursal.setAdapter(adapter);
            lblNoDatos.setVisibility(View.GONE);
        }else{
            lstReportesSucursal.setAdapter(null);
            lblNoDatos.setVisibility(View.VISIBLE);
        }
    }
    //endregion

}
