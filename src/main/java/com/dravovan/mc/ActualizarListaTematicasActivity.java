/*
 * Lets a user browse, filter, create, rename and delete a list of themes (tematicas) kept on a
 * server. onCreate wires up the list and the filter box, shows a blocking progress dialog and
 * calls getTematicas, whose Volley response fills listaTematicas and the ListView. A long press
 * stores the pressed row in tematicaSeleccionada and opens a popup that leads to
 * mensajeCrearActualizarTematica or mensajeEliminar. Those dialogs call crearActualizarTematica or
 * eliminarTematica, which read tematicaSeleccionada when building their request. After each
 * successful change the filter text is cleared and getTematicas runs again, so the list is
 * reloaded from the server rather than edited locally.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import java.util.HashMap;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

public class ActualizarListaTematicasActivity extends AppCompatActivity {
    /**
     * Name of the theme last long-pressed, empty until then. The rename and delete requests send
     * it, and the long-press handler sets it before either dialog can open.
     */
    private String tematicaSeleccionada = "";
    private ProgressDialog progressDialogCargarTematicas;
    /**
     * Full list from the last successful load. getTematicas replaces it rather than merging into
     * it, and both the filter and the duplicate-name check read it.
     */
    private ArrayList<String> listaTematicas=new ArrayList<>();
    /**
     * Rows matching the filter text. This one instance is cleared and refilled on every edit, and
     * the adapter built on it shares the instance.
     */
    private ArrayList<String> listaTematicasFiltrada=new ArrayList<>();
    /**
     * True while the ListView shows listaTematicasFiltrada, so a long-press position is looked up
     * in whichever list is on screen.
     */
    private Boolean listaFiltrada = false;
    private RequestQueue requestQueue;
    private ListView lstTematicas;
    private EditText txtFiltrarTematica;
    /**
     * Length of the filter text at the last edit. Zero means the full list is shown.
     */
    private int textLength;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actualizar_lista_tematicas);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        // One queue serves every request on this screen. It is passed to
        // CheckInternet.detenerPedidos in onDestroy.
        requestQueue = Volley.newRequestQueue(this);

        lstTematicas=(ListView)findViewById(R.id.lstListadoActualizarListaTematicas);
        lstTematicas.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                //Muestra el menu
                if(listaFiltrada){
                    // position indexes the list the adapter shows. With Arte, Música and Cartas
                    // and the filter "ar", the filtered list is Arte, Cartas, so position 1
                    // selects Cartas; the full list would have given Música.
                    tematicaSeleccionada=listaTematicasFiltrada.get(position);
                }else{
                    tematicaSeleccionada=listaTematicas.get(position);
                }
                // The popup is anchored to the pressed row, so it opens next to that theme.
                PopupMenu popup = new PopupMenu(getApplicationContext(), view);
                popup.getMenuInflater().inflate(R.menu.popup_tematicas, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()){
                            // Rename reuses the create dialog with creandoTematica false. The
                            // typed name is then sent as the new name, and tematicaSeleccionada as
                            // the old one.
                            case R.id.popup_menu_modificar_tematica:
                                //Modifica tematica
                                mensajeCrearActualizarTematica(false);
                                break;
                            // Delete does not send anything yet; it asks for confirmation first.
                            case R.id.popup_menu_eliminar_tematica:
                                //Elimina tematica
                                mensajeEliminar();
                                break;
                        }
                        // Returns true for any item, so the click counts as handled.
                        return true;
                    }
                });
                popup.show();
                // Returning true consumes the long press, so no ordinary item click follows it.
                return true;
            }
        });
        txtFiltrarTematica=(EditText)findViewById(R.id.txtFiltrarActualizarListaTematicas);
        // Only afterTextChanged does any work. It rebuilds the filtered list from scratch on each
        // edit instead of narrowing the previous result.
        txtFiltrarTematica.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                textLength=txtFiltrarTematica.getText().length();
                // Clearing first stops the filtered list from growing across edits. The adapter on
                // screen may share this instance, so its rows change until the new adapter below
                // is set.
                listaTematicasFiltrada.clear();
                for(int i=0;i<listaTematicas.size();i++){
                    // Case-insensitive substring match. A theme shorter than the filter text is
                    // skipped before the contains test. For example, Arte, Música and Cartas with
                    // "AR" keep Arte and Cartas.
                    if(textLength<=listaTematicas.get(i).length()&&listaTematicas.get(i).toLowerCase().contains(
                            txtFiltrarTematica.getText().toString().toLowerCase()
                    )){
                        listaTematicasFiltrada.add(listaTematicas.get(i));
                    }
                }
                // An empty filter switches back to the full list and clears listaFiltrada, so
                // long-press positions again index listaTematicas. A new adapter is built each
                // time rather than notifying the old one.
                if(textLength>0){
                    lstTematicas.setAdapter(new ActualizarListaTematicasAdapter(listaTematicasFiltrada));
                    listaFiltrada=true;
                }else{
                    lstTematicas.setAdapter(new ActualizarListaTematicasAdapter(listaTematicas));
                    listaFiltrada=false;
                }
            }
        });
        // Blocking dialog for the first load. Only the callbacks of getTematicas dismiss it, on
        // success or on error.
        progressDialogCargarTematicas = ProgressDialog.show(this,"Cargando tematicas","Cargando tematicas, por favor espere.");
        getTematicas();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after the superclass teardown, so requests still queued are handed over when the
        // screen goes away.
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The shared main menu is reused: the add item is shown and the close-session item hidden
        // on this screen.
        menu.findItem(R.id.menu_agregar).setVisible(true);
        menu.findItem(R.id.menu_cerrar_sesion).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home closes the screen and the add item opens the create dialog, both returning true.
        // Any other item goes to the superclass, and its result is returned.
        if (id == android.R.id.home) {
            finish();
        }else if (id == R.id.menu_agregar){
            //Crea tematica
            mensajeCrearActualizarTematica(true);
        }else{
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Loads the theme list with an empty POST body, a 10 s timeout and no retries. On a success
     * code it replaces listaTematicas with the parser's list and shows it unfiltered. The filter
     * text is not reapplied, which is why callers clear it before reloading.
     */
    private void getTematicas(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.URL_GET_TEMATICAS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json","Termino de cargar");

                        //Obtiene JSON
                        JSONParse pj = new JSONParse(response);
                        // Parses the body as the theme-list table, which fills pj.success and
                        // pj.listaTematicas.
                        pj.parseJSON(Constantes.TABLA_LISTA_TEMATICAS);

                        //Cierra el dialog
                        progressDialogCargarTematicas.dismiss();

                        //Si se pudieron obtener las tematicas
                        if(pj.success==Constantes.SUCCESS_OK){
                            //Carga las tematicas
                            listaTematicas = pj.listaTematicas;
                            // The adapter is given the parser's list itself, so listaTematicas and
                            // the adapter share one instance.
                            lstTematicas.setAdapter(new ActualizarListaTematicasAdapter(listaTematicas));
                        }else{
                            // On a failure code the previous list stays on screen unchanged.
                            Toast.makeText(getApplicationContext(),
                                    "Error al obtener tematicas",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Error
                        Log.v("json", "Error");
                        //Cierra el dialog
                        progressDialogCargarTematicas.dismiss();
                        //Muestra el error
                        CheckInternet checkInternet=new CheckInternet();
                        // Errors are reported in three steps, repeated in every request in this
                        // file. No network gives ERR_CONEXION, a VolleyError without a message
                        // gives ERR_CONEXION_LENTA, and any other error is shown in a toast with
                        // its message.
                        if(!checkInternet.isNetworkAvailable(ActualizarListaTematicasActivity.this)){
                            checkInternet.mostrarMensajeErrorConexion(ActualizarListaTematicasActivity.this,CheckInternet.ERR_CONEXION);
                        }else{
                            //Muestra el error
                            if(error.getMessage()==null){
                                checkInternet.mostrarMensajeErrorConexion(ActualizarListaTematicasActivity.this,CheckInternet.ERR_CONEXION_LENTA);
                            }else{
                                Toast.makeText(getApplicationContext(),
                                        "Error cargando datos: " + error.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }
        ) {
            // The load request sends no parameters.
            protected Map<String, String> getParams() throws AuthFailureError {
                return new HashMap<String,String>();
            }

        };
        //Agrega el timeout a la solicitud

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        //Agrega el request a la cola
        requestQueue.add(stringRequest);
    }
    /**
     * Shows a non-cancelable confirmation that names tematicaSeleccionada. Only the Eliminar
     * button calls eliminarTematica; Cancelar has a null listener and just closes the dialog.
     */
    private void mensajeEliminar(){
        //Crea el dialog
        AlertDialog.Builder mensajeDialog = new AlertDialog.Builder(this);

        //Configura el dialog
        mensajeDialog.setTitle("Eliminar tematica");
        mensajeDialog.setMessage("¿Seguro desea eliminar la tematica \""
                + tematicaSeleccionada + "\"?");
        // Back and outside touches do not close the dialog, so the user has to pick one of the two
        // buttons.
        mensajeDialog.setCancelable(false);
        mensajeDialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Elimina la tematica
                eliminarTematica();
            }
        });
        mensajeDialog.setNegativeButton("Cancelar",null);

        //Muestra el dialog
        mensajeDialog.show();
    }
    /**
     * POSTs tematicaSeleccionada under the key "tematica" to the delete URL, with a 10 s timeout
     * and no retries. The progress dialog is a final local, so each call's callbacks dismiss their
     * own dialog.
     */
    private void eliminarTematica(){
        //Crea el progressDialog
        final ProgressDialog progressDialog = ProgressDialog.show(this,"Eliminando tematica",
                "Eliminando tematica, por favor espere.");

        //Petición a la URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.URL_DELETE_TEMATICA,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json","Termino de cargar");

                        //Obtiene JSON
                        JSONParse pj = new JSONParse(response);
                        // Parses the body with the same table the create and rename responses use;
                        // only pj.success is checked afterwards.
                        pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);

                        //Cierra el dialog
                        progressDialog.dismiss();

                        //Si se pudo eliminar la tematica
                        if(pj.success==Constantes.SUCCESS_OK){
                            //Mensaje
                            Toast.makeText(getApplicationContext(),
                                    "La tematica se elimino correctamente",
                                    Toast.LENGTH_SHORT).show();
                            // Clearing the filter fires afterTextChanged, which shows the full old
                            // list and resets listaFiltrada. getTematicas then replaces that list
                            // once the server answers.
                            txtFiltrarTematica.setText("");
                            getTematicas();
                        }else{
                            // On a failure code nothing is reloaded, and the filter and the list
                            // stay as they were.
                            Toast.makeText(getApplicationContext(),
                                    "Error al eliminar tematica",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Error
                        Log.v("json", "Error");
                        //Cierra el dialog
                        progressDialog.dismiss();
                        //Muestra el error
                        CheckInternet checkInternet=new CheckInternet();
                        if(!checkInternet.isNetworkAvailable(ActualizarListaTematicasActivity.this)){
                            checkInternet.mostrarMensajeErrorConexion(ActualizarListaTematicasActivity.this,CheckInternet.ERR_CONEXION);
                        }else{
                            //Muestra el error
                            if(error.getMessage()==null){
                                checkInternet.mostrarMensajeErrorConexion(ActualizarListaTematicasActivity.this,CheckInternet.ERR_CONEXION_LENTA);
                            }else{
                                Toast.makeText(getApplicationContext(),
                                        "Error cargando datos: " + error.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }
        ) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Sends the theme chosen by the last long press.
                params.put("tematica",tematicaSeleccionada);
                return params;
            }

        };

        //Agrega el timeout a la solicitud
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Agrega el request a la cola
        requestQueue.add(stringRequest);
    }
    /**
     * Shared dialog for create (true) and rename (false). It inflates the username-change layout
     * and reuses its text field for the theme name, with the hint replaced.
     */
    private void mensajeCrearActualizarTematica(Boolean creandoTematica){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActualizarListaTematicasActivity.this);
        View alertViewTematica=getLayoutInflater().inflate(R.layout.dialog_actualizar_nombre_usuario, null);
        final EditText txtNuevaTematica=(EditText)alertViewTematica.findViewById(R.id.txtNuevoNombreUsuario);
        txtNuevaTematica.setHint("Tematica");

        alertDialog.setView(alertViewTematica);
        alertDialog.setTitle("Nueva tematica:");
        alertDialog.setCancelable(false);
        // The positive button gets a null listener here and its real one in onShow. AlertDialog
        // closes itself when its own button listener runs, so setting the listener on the Button
        // keeps the dialog open when validation fails.
        alertDialog.setPositiveButton("Guardar",null);
        alertDialog.setNegativeButton("Cancelar",null);
        final AlertDialog dialogTematica=alertDialog.create();

        dialogTematica.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton returns the button only once the dialog has been shown, which is why
                // this wiring waits for onShow.
                Button guardar = dialogTematica.getButton(AlertDialog.BUTTON_POSITIVE);
                guardar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Guarda tematica
                        if(!TextUtils.isEmpty(txtNuevaTematica.getText().toString())){
                            //Verifica que no exista ya la tematica dentro de la lista
                            Boolean tematicaExistente=false;
                            // Exact match, ignoring case, against the full list whatever the
                            // filter shows. Typing "arte" when Arte exists is rejected, and when
                            // renaming this also matches the theme's own current name.
                            for(int i=0;i<listaTematicas.size();i++){
                                if(listaTematicas.get(i).toLowerCase().contentEquals(
                                        txtNuevaTematica.getText().toString().toLowerCase()
                                )){
                                    tematicaExistente=true;
                                    break;
                                }
                            }
                            // A duplicate or empty name keeps the dialog open for editing.
                            // Otherwise the request is queued and the dialog closes without
                            // waiting for the server's answer.
                            if(tematicaExistente){
                                //Error porque la tematica ya existe
                                Toast.makeText(ActualizarListaTematicasActivity.this, "La tematica ya existe",
                                        Toast.LENGTH_SHORT).show();
                            }else{
                                //Guarda la tematica
                                if(creandoTematica){
                                    //Crea tematica
                                    crearActualizarTematica(Constantes.URL_ADD_TEMATICA,txtNuevaTematica.getText().toString());
                                }else{
                                    //Actualiza tematica
                                    crearActualizarTematica(Constantes.URL_CHANGE_TEMATICA,txtNuevaTematica.getText().toString());
                                }
                                //Cierra el dialog
                                dialogTematica.dismiss();
                            }
                        }else{
                            //Tematica vacia
                            Toast.makeText(ActualizarListaTematicasActivity.this, "La tematica no puede estar vacia",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        //Muestra el alert dialog
        dialogTematica.show();
        //Da el foco al campo de texto
        txtNuevaTematica.requestFocus();
    }
    /**
     * Sends a create or a rename. Comparing urlActualizar with URL_ADD_TEMATICA picks the
     * parameters, the success toast and the error toast. Like the other requests here it uses a 10
     * s timeout, no retries and its own local progress dialog.
     */
    private void crearActualizarTematica(final String urlActualizar, final String tematicaNueva){
        //Crea el progressDialog
        final ProgressDialog progressDialog = ProgressDialog.show(this,"Actualizando datos",
                "Actualizando datos, por favor espere.");

        //Petición a la URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, urlActualizar,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json","Termino de cargar");

                        //Obtiene JSON
                        JSONParse pj = new JSONParse(response);
                        // Same response table as the delete request; only pj.success decides the
                        // outcome.
                        pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);

                        //Cierra el dialog
                        progressDialog.dismiss();

                        //Si se pudo actualizar la información
                        if(pj.success==Constantes.SUCCESS_OK){
                            //Toast
                            if (urlActualizar.contentEquals(Constantes.URL_ADD_TEMATICA)){
                                Toast.makeText(ActualizarListaTematicasActivity.this, "Tematica creada correctamente",
                                        Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(ActualizarListaTematicasActivity.this, "Tematica actualizada correctamente",
                                        Toast.LENGTH_SHORT).show();
                            }
                            // Clearing the filter before the reload lets the new list appear
                            // unfiltered, with positions indexing listaTematicas.
                            txtFiltrarTematica.setText("");
                            getTematicas();
                        }else{
                            //Error
                            if(urlActualizar.contentEquals(Constantes.URL_ADD_TEMATICA)){
                                // A failure code leaves the list unchanged, and the message says
                                // which operation failed.
                                Toast.makeText(getApplicationContext(),
                                        "Error al crear tematica",
                                        Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(getApplicationContext(),
                                        "Error al actualizar tematica",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Error
                        Log.v("json", "Error");
                        //Cierra el dialog
                        progressDialog.dismiss();
                        //Muestra el error
                        CheckInternet checkInternet=new CheckInternet();
                        if(!checkInternet.isNetworkAvailable(ActualizarListaTematicasActivity.this)){
                            checkInternet.mostrarMensajeErrorConexion(ActualizarListaTematicasActivity.this,CheckInternet.ERR_CONEXION);
                        }else{
                            //Muestra el error
                            if(error.getMessage()==null){
                                checkInternet.mostrarMensajeErrorConexion(ActualizarListaTematicasActivity.this,CheckInternet.ERR_CONEXION_LENTA);
                            }else{
                                Toast.makeText(getApplicationContext(),
                                        "Error cargando datos: " + error.getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }
        ) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String nombreTematica="";
                // Create sends the new name under both keys. Rename sends the old name
                // (tematicaSeleccionada) as "tematica" and the typed one as "tematica_nueva";
                // renaming Arte to Artes sends tematica=Arte and tematica_nueva=Artes.
                if(urlActualizar.contentEquals(Constantes.URL_ADD_TEMATICA)){
                    //Crear tematica
                    nombreTematica=tematicaNueva;
                }else{
                    //Actualizar tematica
                    nombreTematica=tematicaSeleccionada;
                }
                params.put("tematica",nombreTematica);
                params.put("tematica_nueva",tematicaNueva);
                return params;
            }

        };

        //Agrega el timeout a la solicitud
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        //Agrega el request a la cola
        requestQueue.add(stringRequest);
    }
}
