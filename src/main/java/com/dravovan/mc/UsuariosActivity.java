/*
 * Shows the list of users fetched from the server and lets the user search it, create users, and
 * rename, change the role of, change the password of, toggle the new-layout flag of, or delete an
 * existing user. A long press stores the chosen user in instance fields, and a popup menu starts
 * the action; role changes and user creation load the roles first and then open their dialog.
 * Create, rename, role and password changes all go through actualizarUsuarioServidor, whose
 * endpoint is set in urlActualizar just before the call. Every request is a Volley POST on one
 * shared queue, with a 10 second timeout and no retries, and a successful change reloads the list.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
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
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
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
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.EncryptPassword;
import com.dravovan.mc.util.JSONParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

/**
 * A single activity is both the search query listener and the close listener, so typing,
 * submitting and closing the search view all end up in filtrarUsuarios.
 */
@SuppressWarnings("ALL")
public class UsuariosActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Action codes passed to actualizarUsuario and getRoles; getRoles uses ACTUALIZAR_ROL and
     * CREAR_USUARIO to pick which dialog to open once the roles arrive.
     */
    final static int ACTUALIZAR_NOMBRE = 1;
    final static int ACTUALIZAR_ROL = 2;
    final static int ACTUALIZAR_CONTRASEÑA = 3;
    final static int CREAR_USUARIO = 4;

    /**
     * One Volley queue created in onCreate; every request on this screen is added to it, and it is
     * handed to CheckInternet.detenerPedidos in onDestroy.
     */
    private RequestQueue requestQueue = null;
    private SharedPreferences sharedPreferences = null;
    private ListView lstListaUsuarios = null;
    /**
     * The name and role of the user last long-pressed; the popup actions, the dialogs and the
     * request parameters read them later, so a new long press replaces the target of any later
     * action.
     */
    private String usuarioSeleccionado = null, rolUsuarioSeleccionado = null;
    /**
     * Layout flag of the selected user; it sets the popup item's title and decides which value
     * modificarNuevoLayout sends.
     */
    private boolean nuevoLayoutUsuarioSeleccionado = false;
    /**
     * True while the ListView shows listaUsuariosFiltrada instead of listaUsuarios, so a
     * long-press position is looked up in the list that is actually on screen.
     */
    private Boolean listaFiltrada = false;
    /**
     * listaUsuarios holds the last server result and listaUsuariosFiltrada holds the search
     * matches; getUsuarios replaces both on each successful load.
     */
    private List<UsuariosProvider> listaUsuarios = null, listaUsuariosFiltrada = null;
    /**
     * Roles from the last getRoles call; the role dialog and the role spinner of the create dialog
     * both read it, so it must be loaded before either opens.
     */
    private ArrayAdapter<String> adapterRoles = null;
    /**
     * Endpoint for the next actualizarUsuarioServidor call; it must be set before that call,
     * because the request, its params and its response handling all read it.
     */
    private String urlActualizar = null;
    private SwipeRefreshLayout refreshLayout = null;
    private ProgressDialog progressDialogCargarUsuarios = null;
    /**
     * Set on the first onResume so that resume does not repeat the load onCreate already started;
     * each later resume reloads the list.
     */
    private boolean activityCreado = false;

    /**
     * Convenience launcher so callers only need a Context to open this screen.
     */
    public static void startActivity(Context context) {
        Intent i = new Intent(context, UsuariosActivity.class);
        context.startActivity(i);
    }

    /**
     * Builds the toolbar, the request queue, the long-press popup and pull-to-refresh, then shows
     * a blocking progress dialog and starts the first user load.
     */
    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.activity_usuarios);

        //Cargar toolbar
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        // Created before any request method can run, since getUsuarios at the end of onCreate
        // already uses it.
        requestQueue = Volley.newRequestQueue(this);
        // The "MC" preferences hold the logged-in user name, compared after an update, and are
        // passed to LoginActivity when logging out.
        sharedPreferences = getSharedPreferences("MC", MODE_PRIVATE);

        lstListaUsuarios = findViewById(R.id.lstUsuariosActivity);
        lstListaUsuarios.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
                // Positions are relative to the adapter currently set, so a filtered list must be
                // indexed with listaUsuariosFiltrada; with the search "an" showing only "Juan",
                // position 0 is Juan even if Ana is first in the full list.
                if (listaFiltrada) {
                    usuarioSeleccionado = listaUsuariosFiltrada.get(position).getUsuario();
                    rolUsuarioSeleccionado = listaUsuariosFiltrada.get(position).getRol();
                    nuevoLayoutUsuarioSeleccionado = listaUsuariosFiltrada.get(position).isNuevo();
                } else {
                    usuarioSeleccionado = listaUsuarios.get(position).getUsuario();
                    rolUsuarioSeleccionado = listaUsuarios.get(position).getRol();
                    nuevoLayoutUsuarioSeleccionado = listaUsuarios.get(position).isNuevo();
                }

                // The popup is anchored to the pressed row, and its layout item's title reflects
                // the selected user's current flag.
                PopupMenu popup = new PopupMenu(getApplicationContext(), view);
                popup.getMenuInflater().inflate(R.menu.popup_usuarios, popup.getMenu());

                if (nuevoLayoutUsuarioSeleccionado) {
                    popup.getMenu().findItem(R.id.popup_menu_modificar_layout_usuario).setTitle("Deshabilitar nuevo layout");
                } else {
                    popup.getMenu().findItem(R.id.popup_menu_modificar_layout_usuario).setTitle("Habilitar nuevo layout");
                }

                // Each item starts one action on the stored user; unknown ids are still consumed
                // by returning true.
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_menu_eliminar_usuario:
                                mensajeEliminar();
                                return true;
                            case R.id.popup_menu_modificar_contraseña_usuario:
                                actualizarUsuario(ACTUALIZAR_CONTRASEÑA);
                                return true;
                            case R.id.popup_menu_modificar_layout_usuario:
                                modificarNuevoLayout();
                                return true;
                            case R.id.popup_menu_modificar_nombre_usuario:
                                actualizarUsuario(ACTUALIZAR_NOMBRE);
                                return true;
                            case R.id.popup_menu_modificar_rol_usuario:
                                // Role changes go through getRoles first, which fills adapterRoles
                                // and then opens the role dialog.
                                getRoles(ACTUALIZAR_ROL);
                                return true;
                            default:
                                return true;
                        }
                    }
                });

                popup.show();
                return true;
            }
        });

        // The same dark primary color is used for all three spinner colors of the refresh
        // indicator.
        refreshLayout = findViewById(R.id.refreshLayoutUsuarios);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark, R.color.colorPrimaryDark, R.color.colorPrimaryDark);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getUsuarios();
                // The indicator is hidden after a fixed 2.5 seconds, whether or not the reload has
                // answered by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                }, 2500);
            }
        });

        // Kept in a field because getUsuarios's listeners dismiss whichever dialog this field
        // holds when the answer arrives.
        progressDialogCargarUsuarios = ProgressDialog.show(UsuariosActivity.this, "Cargando usuarios", "Obteniendo usuarios, por favor espere.");
        getUsuarios();
    }

    /**
     * Reuses the shared main menu, making the add and search items visible and wiring the search
     * view to this activity.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem itemAgregar = menu.findItem(R.id.menu_agregar);
        itemAgregar.setVisible (true);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setVisible (true);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView (searchItem);
        // Takes the searchable configuration for this activity from the system SearchManager.
        searchView.setSearchableInfo (searchManager.getSearchableInfo (getComponentName()));
        // The search box stays expanded instead of collapsing to an icon.
        searchView.setIconifiedByDefault (false);
        searchView.setOnQueryTextListener (this);
        searchView.setOnCloseListener (this);
        searchView.requestFocus ();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Starts as true so the three handled items report consumption; anything else is left to
        // the superclass result.
        boolean consumido = true;

        int id = item.getItemId ( );

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_agregar) {
            // Roles are loaded first, because the create dialog fills its role spinner from
            // adapterRoles.
            getRoles(CREAR_USUARIO);
        } else if (id == R.id.menu_cerrar_sesion) {
            cerrarSesion();
        } else {
            consumido = super.onOptionsItemSelected (item);
        }

        return consumido;
    }

    /**
     * Reloads the list when the screen comes back to the front, but skips the first resume right
     * after onCreate, which already started a load.
     */
    @Override
    protected  void onResume() {
        super.onResume();
        if (activityCreado) {
            getUsuarios();
        } else {
            activityCreado = true;
        }
    }

    /**
     * The queue is handed to CheckInternet.detenerPedidos once the activity is gone, so requests
     * from this screen are dealt with there.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CheckInternet.detenerPedidos(requestQueue);
    }

    /**
     * Logout is handled by LoginActivity with this screen's preferences; this screen then closes
     * itself.
     */
    private void cerrarSesion() {
        LoginActivity.cerrarSesion(UsuariosActivity.this, sharedPreferences);
        finish();
    }

    /**
     * Loads all users with a parameterless POST; on success it installs a fresh adapter on the
     * full list and clears the filter state, and on failure asks whether to retry or leave the
     * screen.
     */
    private void getUsuarios() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.URL_GET_USUARIOS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v ("json", "Termino de cargar");
                        // The response is parsed as the user-list table; pj.success gives the
                        // result code and pj.listaUsuarios the rows.
                        JSONParse pj = new JSONParse(response);
                        pj.parseJSON(Constantes.TABLA_LISTA_USUARIOS);

                        // Dismissed before the result is checked, so the progress dialog goes away
                        // on both success and an error code.
                        progressDialogCargarUsuarios.dismiss();

                        if (pj.success == Constantes.SUCCESS_OK) {
                            // A new empty filtered list and listaFiltrada false mean the new
                            // adapter shows every user and long presses index the full list, even
                            // if the search box still has text.
                            listaUsuariosFiltrada = new ArrayList<UsuariosProvider>();
                            listaFiltrada = false;

                            lstListaUsuarios.setAdapter(new UsuariosAdapter(pj.listaUsuarios));
                            listaUsuarios = pj.listaUsuarios;
                        } else {
                            // The dialog cannot be cancelled, so the user must retry or leave; a
                            // retry shows a new progress dialog in the field before calling
                            // getUsuarios again.
                            AlertDialog.Builder builder = new AlertDialog.Builder(UsuariosActivity.this);
                            builder.setTitle("Error obteniendo usuarios");
                            builder.setMessage("Hubo un error al obtener la lista de usuarios. ¿Que desea hacer?");
                            builder.setCancelable(false);
                            builder.setPositiveButton("VOLVER A INTENTAR", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    progressDialogCargarUsuarios = ProgressDialog.show(UsuariosActivity.this, "Cargando usuarios", "Obteniendo usuarios, por favor espere.");
                                    getUsuarios();
                                }
                            });
                            builder.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });

                            AlertDialog alertDialogErrorUsuarios = builder.create();
                            alertDialogErrorUsuarios.show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Error handling shared by every request: no network gives ERR_CONEXION, a
                    // network error with a null message gives ERR_CONEXION_LENTA, and any other
                    // message is shown in a toast.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v ("json", "Error");
                        progressDialogCargarUsuarios.dismiss();
                        CheckInternet internet = new CheckInternet ();
                        if (! internet.isNetworkAvailable (UsuariosActivity.this)) {
                            internet.mostrarMensajeErrorConexion(UsuariosActivity.this, CheckInternet.ERR_CONEXION);
                        } else if (error.getMessage () == null) {
                            internet.mostrarMensajeErrorConexion (UsuariosActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        } else {
                            Toast.makeText (getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            // Only the list load closes the screen on this path; the other
                            // requests leave the activity open.
                            finish();
                        }
                    }
                }) {

            // The user list request sends no form fields.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return new HashMap<>();
            }
        };

        // A 10000 ms timeout with 0 retries, so each request is tried only once; the other
        // requests use the same policy.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Sends the selected user's name and the opposite of the current layout flag, then reloads the
     * list on success so the popup title matches the new value next time.
     */
    private void modificarNuevoLayout () {
        final ProgressDialog progressDialog = ProgressDialog.show(UsuariosActivity.this, "Actualizando datos", "Actualizando datos, por favor espere.");

        // The listener shows a toast for the result and calls getUsuarios only when pj.success is
        // SUCCESS_OK.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.URL_CHANGE_LAYOUT,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v ("json", "Termino de cargar");
                        JSONParse pj = new JSONParse(response);
                        pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);

                        progressDialog.dismiss();

                        if (pj.success == Constantes.SUCCESS_OK) {
                            Toast.makeText(UsuariosActivity.this, "Usuario actualizado correctamente", Toast.LENGTH_SHORT).show();
                            getUsuarios();
                        } else {
                            Toast.makeText(getApplicationContext(), "Error al actualizar usuario", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v ("json", "Error");
                        progressDialog.dismiss();
                        CheckInternet internet = new CheckInternet ();
                        if (! internet.isNetworkAvailable (UsuariosActivity.this)) {
                            internet.mostrarMensajeErrorConexion(UsuariosActivity.this, CheckInternet.ERR_CONEXION);
                        } else if (error.getMessage () == null) {
                            internet.mostrarMensajeErrorConexion (UsuariosActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        } else {
                            Toast.makeText (getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // getParams runs when Volley builds the body, so it reads usuarioSeleccionado and
                // the flag as they are at that moment.
                Map<String, String> parameters = new HashMap<>();
                String layout = "";
                // Se envia el valor contrario al actual para alternarlo
                if (nuevoLayoutUsuarioSeleccionado) {
                    layout = "0";
                } else {
                    layout = "1";
                }

                // With the flag true the body is nombre_usuario set to the selected user and
                // nuevo_layout set to "0".
                parameters.put("nombre_usuario", usuarioSeleccionado);
                parameters.put("nuevo_layout", layout);
                return parameters;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Opens the dialog for one kind of change on the selected user, validates the input and hands
     * it to actualizarUsuarioServidor with urlActualizar set to the matching endpoint.
     */
    private void actualizarUsuario (final int actualizar) {

        AlertDialog.Builder builder = new AlertDialog.Builder(UsuariosActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View alertViewNombre, alertViewContraseña;
        EditText txtNuevoNombreUsuario, txtNuevaContraseñaUsuario;
        CheckBox chkMostrarContraseña;

        switch (actualizar) {
            case ACTUALIZAR_NOMBRE:
                // The rename dialog uses its own layout; the text field is taken from that view
                // before it is attached to the builder.
                alertViewNombre = inflater.inflate(R.layout.dialog_actualizar_nombre_usuario, null);
                txtNuevoNombreUsuario = alertViewNombre.findViewById(R.id.txtNuevoNombreUsuario);
                builder.setView(alertViewNombre);

                builder.setTitle("Nuevo nombre de usuario:");
                builder.setCancelable(false);
                // Null click listeners here; the real save handler is attached in onShow so the
                // dialog stays open when the input is rejected.
                builder.setPositiveButton ("Guardar", null);
                builder.setNegativeButton ("Cancelar", null);

                final AlertDialog dialogNombre = builder.create();
                dialogNombre.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        // Replacing the positive button's click listener keeps the dialog from
                        // closing by itself; it closes only through the dismiss call after a valid
                        // save.
                        Button guardar = dialogNombre.getButton(AlertDialog.BUTTON_POSITIVE);
                        guardar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // An empty name is rejected with a toast and the dialog stays
                                // open.
                                if (!TextUtils.isEmpty(txtNuevoNombreUsuario.getText().toString())) {
                                    Boolean usuarioExistente = false;
                                    // The duplicate check compares lowercased names, so "ANA"
                                    // matches an existing "ana"; it scans listaUsuarios, the last
                                    // list loaded.
                                    for (int i = 0 ; i < listaUsuarios.size() ; i++) {
                                        if (listaUsuarios.get(i).getUsuario().toLowerCase().contentEquals(txtNuevoNombreUsuario.getText().toString().toLowerCase())) {
                                            usuarioExistente = true;
                                            break;
                                        }
                                    }
                                    if (usuarioExistente) {
                                        Toast.makeText (UsuariosActivity.this, "El usuario ya existe", Toast.LENGTH_SHORT).show();
                                    } else {
                                        urlActualizar = Constantes.URL_CHANGE_USUARIO;
                                        // Only the new name is filled; password and role go as
                                        // empty strings and the layout flag as false, which the
                                        // request sends as "0".
                                        actualizarUsuarioServidor(txtNuevoNombreUsuario.getText().toString(), "", "", false);
                                        dialogNombre.dismiss();
                                    }
                                } else {
                                    Toast.makeText (UsuariosActivity.this, "El usuario no puede estar vacio", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });

                dialogNombre.show();
                txtNuevoNombreUsuario.requestFocus();
                break;
            case ACTUALIZAR_ROL:
                // Copies the role names out of adapterRoles so the list dialog can show them and
                // the click handler can read the chosen one by index.
                final String[] items = new String[adapterRoles.getCount ()];
                for (int i = 0 ; i < adapterRoles.getCount() ; i++) {
                    items[i] = adapterRoles.getItem(i);
                }

                builder.setTitle("Nuevo rol:");
                // The selected user's current role is checked at first; ArrayAdapter.getPosition
                // returns -1 when the role is missing, leaving nothing checked.
                builder.setSingleChoiceItems(items, adapterRoles.getPosition(rolUsuarioSeleccionado), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                            Log.e ("actualizar", usuarioSeleccionado + " - " + items[item]);
                            // Picking the current role again does nothing and the dialog stays
                            // open; any other role is sent at once and the dialog closes.
                            if (! items[item].contentEquals(rolUsuarioSeleccionado)) {
                                urlActualizar = Constantes.URL_CHANGE_ROL;
                                actualizarUsuarioServidor("", "", items[item], false);
                                dialog.dismiss();
                            }
                        }
                });

                AlertDialog dialogRol = builder.create();
                dialogRol.show();
                break;
            case ACTUALIZAR_CONTRASEÑA:
                alertViewContraseña = inflater.inflate(R.layout.dialog_actualizar_password_usuario, null);
                txtNuevaContraseñaUsuario = (EditText) alertViewContraseña.findViewById (R.id.txtNuevaContraseñaUsuario);
                chkMostrarContraseña = (CheckBox) alertViewContraseña.findViewById (R.id.chkMostrarContraseñaDialogActualizarUsuario);
                builder.setView(alertViewContraseña);

                builder.setTitle("Nueva contraseña:");
                builder.setCancelable(false);
                builder.setPositiveButton ("Guardar", null);
                builder.setNegativeButton ("Cancelar", null);

                // Showing the password swaps the transformation method, and the selection is moved
                // to the end of the text so the cursor stays after the last character.
                chkMostrarContraseña.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if (isChecked) {
                            txtNuevaContraseñaUsuario.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            txtNuevaContraseñaUsuario.setSelection(txtNuevaContraseñaUsuario.getText().length());
                        } else {
                            txtNuevaContraseñaUsuario.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            txtNuevaContraseñaUsuario.setSelection(txtNuevaContraseñaUsuario.getText().length());
                        }
                    }
                });

                final AlertDialog dialogContraseña = builder.create();
                dialogContraseña.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button guardar = dialogContraseña.getButton(AlertDialog.BUTTON_POSITIVE);
                        guardar.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // An empty password is rejected with a toast and the dialog stays
                                // open.
                                if (TextUtils.isEmpty(txtNuevaContraseñaUsuario.getText().toString())) {
                                    Toast.makeText (UsuariosActivity.this, "La contraseña no puede estar vacia", Toast.LENGTH_SHORT).show();
                                } else {
                                    Log.e ("actualizar", usuarioSeleccionado);
                                    urlActualizar = Constantes.URL_CHANGE_PASSWORD;
                                    // The new password goes through
                                    // EncryptPassword.encriptarPassword before it is sent; name
                                    // and role go as empty strings.
                                    actualizarUsuarioServidor("", EncryptPassword.encriptarPassword(txtNuevaContraseñaUsuario.getText().toString()), "", false);
                                    dialogContraseña.dismiss();
                                }
                            }
                        });
                    }
                });

                dialogContraseña.show();
                txtNuevaContraseñaUsuario.requestFocus();
                break;
        }
    }
    /**
     * Asks for confirmation before eliminarUsuario; the dialog cannot be cancelled by touching
     * outside, and "Cancelar" just closes it.
     */
    private void mensajeEliminar () {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle ("Eliminar usuario");
        dialog.setMessage ("¿Seguro desea eliminar el usuario \"" + usuarioSeleccionado + "\"?");
        dialog.setCancelable (false);
        dialog.setPositiveButton ("Eliminar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int which) {
                eliminarUsuario();
            }
        });

        dialog.setNegativeButton ("Cancelar", null);

        dialog.show ();
    }

    /**
     * Deletes the user held in usuarioSeleccionado and reloads the list on success.
     */
    private void eliminarUsuario () {
        final ProgressDialog progressDialog = ProgressDialog.show (this, "Eliminando usuario", "Eliminando usuario, por favor espere.");
        StringRequest stringRequest = new StringRequest (Request.Method.POST, Constantes.URL_DELETE_USUARIO,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v ("json", "Termino de cargar");
                        JSONParse pj = new JSONParse (response);
                        pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);

                        progressDialog.dismiss();

                        if (pj.success == Constantes.SUCCESS_OK) {
                            Toast.makeText (getApplicationContext(), "El usuario se elimino correctamente",Toast.LENGTH_SHORT).show();
                            getUsuarios();
                        } else {
                            Toast.makeText (getApplicationContext(), "Error al eliminar usuario", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v ("json", "Error");
                        progressDialog.dismiss();
                        CheckInternet internet = new CheckInternet ();
                        if (! internet.isNetworkAvailable (UsuariosActivity.this)) {
                            internet.mostrarMensajeErrorConexion(UsuariosActivity.this, CheckInternet.ERR_CONEXION);
                        } else if (error.getMessage () == null) {
                            internet.mostrarMensajeErrorConexion (UsuariosActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        } else {
                            Toast.makeText (getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                // Only the user name is sent; it is read when the request body is built.
                parameters.put("nombre_usuario", usuarioSeleccionado);
                return parameters;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Builds the create-user dialog with name, password, role spinner and layout checkbox, checks
     * the input, and sends a new user to URL_ADD_USUARIO.
     */
    private void crearUsuario () {
        AlertDialog.Builder builder = new AlertDialog.Builder(UsuariosActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View alertViewCrearUsuario;
        EditText txtUsuarioCrearUsuario, txtContraseñaCrearUsuario;
        Spinner spnRolCrearUsuario;
        CheckBox chkMostrarContraseña, chkNuevoLayout;

        alertViewCrearUsuario = inflater.inflate(R.layout.dialog_crear_usuario, null);
        txtUsuarioCrearUsuario = alertViewCrearUsuario.findViewById (R.id.txtUsuarioCrearUsuario);
        txtContraseñaCrearUsuario = alertViewCrearUsuario.findViewById (R.id.txtContraseñaCrearUsuario);
        spnRolCrearUsuario = alertViewCrearUsuario.findViewById (R.id.spnRolCrearUsuario);
        chkNuevoLayout = alertViewCrearUsuario.findViewById (R.id.chkNuevoLayoutCrearUsuario);
        // The spinner shows the roles getRoles just loaded into adapterRoles.
        spnRolCrearUsuario.setAdapter (adapterRoles);
        chkMostrarContraseña = alertViewCrearUsuario.findViewById (R.id.chkMostrarContraseñaCrearUsuario);
        builder.setView(alertViewCrearUsuario);

        builder.setTitle("Nuevo usuario:");
        // As in the other dialogs, the real save handler is attached in onShow so that rejected
        // input keeps the dialog open.
        builder.setPositiveButton ("Guardar", null);
        builder.setNegativeButton ("Cancelar", null);

        chkMostrarContraseña.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    txtContraseñaCrearUsuario.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    txtContraseñaCrearUsuario.setSelection(txtContraseñaCrearUsuario.getText().length());
                } else {
                    txtContraseñaCrearUsuario.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    txtContraseñaCrearUsuario.setSelection(txtContraseñaCrearUsuario.getText().length());
                }
            }
        });

        final AlertDialog dialogCrearUsuario = builder.create();
        dialogCrearUsuario.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                Button guardar = dialogCrearUsuario.getButton(AlertDialog.BUTTON_POSITIVE);
                guardar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Checks run in order: empty name, then empty password, then a
                        // case-insensitive duplicate against listaUsuarios; only input that passes
                        // all three is sent.
                        if (TextUtils.isEmpty(txtUsuarioCrearUsuario.getText().toString())) {
                            Toast.makeText(UsuariosActivity.this, "El usuario no puede estar vacio", Toast.LENGTH_SHORT).show();
                        } else if (!TextUtils.isEmpty(txtContraseñaCrearUsuario.getText().toString())) {
                            Boolean usuarioExistente = false;
                            for (int i = 0 ; i < listaUsuarios.size() ; i++) {
                                if (listaUsuarios.get(i).getUsuario().toLowerCase().contentEquals(txtUsuarioCrearUsuario.getText().toString().toLowerCase())) {
                                    usuarioExistente = true;
                                    break;
                                }
                            }
                            if (usuarioExistente) {
                                Toast.makeText (UsuariosActivity.this, "El usuario ya existe", Toast.LENGTH_SHORT).show();
                            } else {
                                urlActualizar = Constantes.URL_ADD_USUARIO;
                                // The new name, the password passed through encriptarPassword, the
                                // selected spinner role and the checkbox state are passed;
                                // urlActualizar must be set first so the request goes to the add
                                // endpoint.
                                actualizarUsuarioServidor(txtUsuarioCrearUsuario.getText().toString(), EncryptPassword.encriptarPassword(txtContraseñaCrearUsuario.getText().toString()), spnRolCrearUsuario.getSelectedItem().toString(), chkNuevoLayout.isChecked());
                                dialogCrearUsuario.dismiss();
                            }
                        } else {
                            Toast.makeText(UsuariosActivity.this, "La contraseña no puede estar vacia", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        dialogCrearUsuario.show();
        txtUsuarioCrearUsuario.requestFocus();
    }

    /**
     * Fetches the role list, stores it in adapterRoles, and then opens the dialog named by the
     * action code.
     */
    private void getRoles (final int actualizar) {
        final ProgressDialog progressDialog = ProgressDialog.show (this, "Cargando roles", "Cargando roles, por favor espere.");

        StringRequest stringRequest = new StringRequest (Request.Method.POST, Constantes.URL_GET_ROLES,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v ("json", "Termino de cargar");
                        JSONParse pj = new JSONParse (response);
                        pj.parseJSON(Constantes.TABLA_LISTA_ROLES);

                        progressDialog.dismiss();

                        if (pj.success == Constantes.SUCCESS_OK) {
                            // The adapter is rebuilt on every call, so each role dialog or create
                            // dialog uses the roles just returned.
                            adapterRoles = new ArrayAdapter<String>(UsuariosActivity.this, android.R.layout.simple_spinner_dropdown_item, pj.listaRoles);
                            // Only ACTUALIZAR_ROL and CREAR_USUARIO open a dialog; any other code
                            // just refreshes adapterRoles.
                            if (actualizar == ACTUALIZAR_ROL) {
                                actualizarUsuario(ACTUALIZAR_ROL);
                            } else if (actualizar == CREAR_USUARIO) {
                                crearUsuario();
                            }
                        } else {
                            Toast.makeText (getApplicationContext(), "Error al obtener roles", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v ("json", "Error");
                        progressDialog.dismiss();
                        CheckInternet internet = new CheckInternet ();
                        if (! internet.isNetworkAvailable (UsuariosActivity.this)) {
                            internet.mostrarMensajeErrorConexion(UsuariosActivity.this, CheckInternet.ERR_CONEXION);
                        } else if (error.getMessage () == null) {
                            internet.mostrarMensajeErrorConexion (UsuariosActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        } else {
                            Toast.makeText (getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            // The roles request sends no form fields.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return new HashMap<>();
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }
    /**
     * Sends a create or update to the endpoint in urlActualizar; fields that are not changing
     * arrive as empty strings, and nuevoLayout is sent as "1" or "0".
     */
    private void actualizarUsuarioServidor (final String usuarioNuevo, final String contraseñaNuevaEncriptada, final String rolNuevo, final boolean nuevoLayout) {
        final ProgressDialog progressDialog = ProgressDialog.show (this, "Actualizando datos", "Actualizando datos, por favor espere.");

        // The URL is read from the field when the request is built, so urlActualizar must be set
        // before the call.
        StringRequest stringRequest = new StringRequest (Request.Method.POST, urlActualizar,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v ("json", "Termino de cargar");
                        JSONParse pj = new JSONParse(response);
                        pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);

                        progressDialog.dismiss();

                        if (pj.success == Constantes.SUCCESS_OK) {
                            // The success message depends on the endpoint: creation gets its own
                            // toast, and updates are split by whether the edited user is the
                            // logged-in one.
                            if (urlActualizar.contentEquals(Constantes.URL_ADD_USUARIO)) {
                                Toast.makeText (UsuariosActivity.this, "Usuario creado correctamente", Toast.LENGTH_SHORT).show ();
                            } else if (sharedPreferences.getString("Usuario", "PREDET_USER").contentEquals(usuarioSeleccionado)){
                                AlertDialog.Builder builder = new AlertDialog.Builder(UsuariosActivity.this);
                                builder.setTitle("Usuario actualizado");
                                builder.setMessage("Por favor, inicie sesion nuevamente para realizar los cambios.");
                                builder.setCancelable(false);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        cerrarSesion();
                                    }
                                });

                                AlertDialog alertDialogCerrarSesion = builder.create();
                                alertDialogCerrarSesion.show();
                            } else {
                                Toast.makeText (UsuariosActivity.this, "Usuario actualizado correctamente", Toast.LENGTH_SHORT).show ();
                            }

                            // The list is reloaded after every successful create or update,
                            // including the case that leads to logout.
                            getUsuarios();
                        } else {
                            if (urlActualizar.contentEquals(Constantes.URL_ADD_USUARIO)) {
                                Toast.makeText (getApplicationContext(), "Error al crear usuario", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText (getApplicationContext(), "Error al actualizar usuario", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v ("json", "Error");
                        progressDialog.dismiss();
                        CheckInternet internet = new CheckInternet ();
                        if (! internet.isNetworkAvailable (UsuariosActivity.this)) {
                            internet.mostrarMensajeErrorConexion(UsuariosActivity.this, CheckInternet.ERR_CONEXION);
                        } else if (error.getMessage () == null) {
                            internet.mostrarMensajeErrorConexion (UsuariosActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        } else {
                            Toast.makeText (getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                // For updates nombre_usuario is the selected user; for creation it is the new
                // name. Renaming "ana" to "Ana2" sends nombre_usuario "ana", nombre_usuario_nuevo
                // "Ana2", password "", rol "" and nuevo_layout "0".
                String nombreUsuario = usuarioSeleccionado, newLayout = "";
                if (urlActualizar.contentEquals(Constantes.URL_ADD_USUARIO)) {
                    nombreUsuario = usuarioNuevo;
                }

                if (nuevoLayout) {
                    newLayout = "1";
                } else {
                    newLayout = "0";
                }
                // All five fields are always sent, so each endpoint gets the same body.
                parameters.put("nombre_usuario", nombreUsuario);
                parameters.put("nombre_usuario_nuevo", usuarioNuevo);
                parameters.put("password", contraseñaNuevaEncriptada);
                parameters.put("rol", rolNuevo);
                parameters.put("nuevo_layout", newLayout);
                return parameters;
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add (stringRequest);
    }

    /**
     * Closing the search view runs the filter with an empty query, which puts the full list back.
     */
    @Override
    public boolean onClose() {
        filtrarUsuarios("");
        return false;
    }

    /**
     * Submit and text change filter the same way; both are skipped until the first successful load
     * has set listaUsuarios.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        if (listaUsuarios != null) {
            filtrarUsuarios(query);
        }
        // Returning false leaves the SearchView's default submit behavior in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (listaUsuarios != null) {
            filtrarUsuarios(query);
        }
        return false;
    }

    /**
     * Rebuilds listaUsuariosFiltrada with the users whose lowercased name contains the lowercased
     * query, then shows it, or shows the full list when the query is empty.
     */
    private void filtrarUsuarios (String query) {
        int textLength = query.length();
        // The filtered list is cleared and filled again in place, so no earlier matches carry
        // over.
        listaUsuariosFiltrada.clear();
        for (int i = 0 ; i < listaUsuarios.size() ; i++) {
            // Names shorter than the query cannot contain it and are skipped; the query "an" over
            // "Ana", "Juan" and "Bo" keeps "Ana" and "Juan".
            if (textLength <= listaUsuarios.get(i).getUsuario().length()) {
                if (listaUsuarios.get(i).getUsuario().toLowerCase().contains(query.toLowerCase())) {
                    listaUsuariosFiltrada.add (listaUsuarios.get(i));

                }
            }
        }
        // A non-empty query shows the matches and sets listaFiltrada so long presses index them;
        // an empty query shows the full list and clears the flag.
        if (textLength > 0) {
            lstListaUsuarios.setAdapter (new UsuariosAdapter (listaUsuariosFiltrada));
            listaFiltrada = true;
        } else {
            lstListaUsuarios.setAdapter (new UsuariosAdapter (listaUsuarios));
            listaFiltrada = false;
        }
    }
}
