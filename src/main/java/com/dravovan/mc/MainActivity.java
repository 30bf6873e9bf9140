/*
 * Serves as the main menu, showing only the buttons and options-menu items allowed for the role
 * stored under "Rol" in the private "MC" preferences. onCreate binds the buttons, applies the
 * stored role right away and wires each button to open one screen. On every onResume,
 * validarUsuario posts the saved user name and password to the login endpoint, refreshes the role
 * and the "Nuevo layout" flag from the reply, and may switch to NewMenuActivity. The options menu
 * can also ask the server for the newest version code and prompt for a store update. Both requests
 * share one Volley queue owned by the activity.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dravovan.mc.nuevo.NewMenuActivity;
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.JSONParse;

import java.util.HashMap;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

/**
 * All button fields are bound in onCreate and must be bound before mostrarOcultarMenu runs, since
 * it sets the visibility of every one of them by role.
 */
public class MainActivity extends AppCompatActivity {

    Button btnReporteMC;
    Button btnSorteoMensual;
    Button btnReportePorSucursal;
    Button btnReporteGrafico;
    Button btnReporteMkt;
    Button btnEnviarReporteSucursal;
    Button btnEnviarReporteMcSucursalAdmin;
    Button btnSorteoDiario;
    Button btnIngresarDatosClientes;
    Button btnTematicas;
    private SharedPreferences sharedPreferences;

    /**
     * Created once in onCreate and used by both validarUsuario and getVersion, so any request can
     * only be queued after onCreate.
     */
    private RequestQueue requestQueue;
    /**
     * Holds the activity itself so code inside the anonymous Volley listeners, where this means
     * the listener, can still start NewMenuActivity.
     */
    private Context context;

    /**
     * Launches the menu from any caller's context with a plain intent that carries no extras or
     * flags.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Replaces the title with a custom logo bar; the null check skips this when the theme
        // provides no support action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.actionbar_logo_largo);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        context = this;

        requestQueue = Volley.newRequestQueue(this);

        btnReporteMC = (Button) findViewById(R.id.btnReporteMcSucursalAdmin);
        btnReportePorSucursal = (Button) findViewById(R.id.btnReporteMcPorSucursalAdmin);
        btnReporteGrafico = (Button) findViewById(R.id.btnReporteGraficoAdmin);
        btnReporteMkt = (Button) findViewById(R.id.btnReporteMktAdmin);
        btnSorteoMensual = (Button) findViewById(R.id.btnSorteoAdmin);
        btnSorteoDiario = (Button) findViewById(R.id.btnSorteoDiarioSucursal);
        btnEnviarReporteSucursal = (Button) findViewById(R.id.btnEnviarReporteMcSucursal);
        btnEnviarReporteMcSucursalAdmin = (Button) findViewById(R.id.btnEnviarReporteMcSucursalAdmin);
        btnIngresarDatosClientes = (Button) findViewById(R.id.btnIngresarDatosClientes);
        btnTematicas = findViewById(R.id.btnTematicas);

        // The same "MC" preferences file holds Rol, Usuario, Password and Nuevo layout, all read
        // or written in this class.
        sharedPreferences = getSharedPreferences("MC", MODE_PRIVATE);

        // Runs before the server check in onResume, so the first screen reflects the last role
        // saved; an empty or unknown role closes the session here.
        mostrarOcultarMenu();

        // The only button listener that also finishes this activity, so pressing back from the
        // client-data screen does not return to this menu.
        btnIngresarDatosClientes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, IngresoDatosClientesActivity.class);
                startActivity(intent);
                finish();
            }
        });

        btnEnviarReporteMcSucursalAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, EnviarReporteMcSucursalActivity.class);
                startActivity(intent);
            }
        });

        btnEnviarReporteSucursal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ReportesSucursalActivity.class);
                startActivity(intent);
            }
        });

        btnReporteMC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ReporteSucursalesAdminActivity.class);
                startActivity(intent);
            }
        });

        btnReportePorSucursal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ReportePorSucursalAdminActivity.class);
                startActivity(intent);
            }
        });

        btnReporteGrafico.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ReporteGraficoActivity.class);
                startActivity(intent);
            }
        });

        btnReporteMkt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ReporteMktAdminActivity.class);
                startActivity(intent);
            }
        });

        btnSorteoMensual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SorteoMensualActivity.class);
                startActivity(intent);
            }
        });

        btnSorteoDiario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SorteoDiarioSucursalActivity.class);
                startActivity(intent);
            }
        });

        btnTematicas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, TematicasMesSucursalActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    protected void onResume() {
        super.onResume();
        validarUsuario();
    }

    /**
     * Each of the three known roles sets all nine buttons: ADMIN sees the four admin report
     * buttons, SUCURSAL the four branch buttons, and MARKETING sees none; the monthly draw button
     * is GONE in every branch. Any other value, including the empty default when Rol was never
     * saved, shows a toast and logs out. The comparison is case-sensitive, so "admin" counts as
     * unknown.
     */
    private void mostrarOcultarMenu(){
        String rol = sharedPreferences.getString("Rol", "");
        if(rol.contentEquals("ADMIN")){
            btnEnviarReporteMcSucursalAdmin.setVisibility(View.VISIBLE);
            btnReporteMC.setVisibility(View.VISIBLE);
            btnReportePorSucursal.setVisibility(View.VISIBLE);
            btnReporteGrafico.setVisibility(View.VISIBLE);
            btnSorteoMensual.setVisibility(View.GONE);
            btnIngresarDatosClientes.setVisibility(View.GONE);
            btnEnviarReporteSucursal.setVisibility(View.GONE);
            btnSorteoDiario.setVisibility(View.GONE);
            btnTematicas.setVisibility(View.GONE);
        }
        else if(rol.contentEquals("MARKETING")){
            btnEnviarReporteMcSucursalAdmin.setVisibility(View.GONE);
            btnReporteMC.setVisibility(View.GONE);
            btnReportePorSucursal.setVisibility(View.GONE);
            btnReporteGrafico.setVisibility(View.GONE);
            btnSorteoMensual.setVisibility(View.GONE);
            btnIngresarDatosClientes.setVisibility(View.GONE);
            btnEnviarReporteSucursal.setVisibility(View.GONE);
            btnSorteoDiario.setVisibility(View.GONE);
            btnTematicas.setVisibility(View.GONE);
        }
        else if(rol.contentEquals("SUCURSAL")){
            btnEnviarReporteMcSucursalAdmin.setVisibility(View.GONE);
            btnReporteMC.setVisibility(View.GONE);
            btnReportePorSucursal.setVisibility(View.GONE);
            btnReporteGrafico.setVisibility(View.GONE);
            btnSorteoMensual.setVisibility(View.GONE);
            btnIngresarDatosClientes.setVisibility(View.VISIBLE);
            btnEnviarReporteSucursal.setVisibility(View.VISIBLE);
            btnSorteoDiario.setVisibility(View.VISIBLE);
            btnTematicas.setVisibility(View.VISIBLE);
        }
        else{
            Toast.makeText(this, "Error al verificar usuario", Toast.LENGTH_SHORT).show();
            cerrarSesion();
        }
    }

    /**
     * The comments item is shown for every role. The layout switch, users and themes items are
     * only ever set visible here, and only for ADMIN; for other roles they keep whatever
     * visibility the menu resource gives them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.menu_comentarios).setVisible(true);
        String rol = sharedPreferences.getString("Rol", "");
        if(rol.contentEquals("ADMIN")){
            MenuItem itemCambiarLayout = menu.findItem(R.id.menu_cambiar_layout);
            // The title is set here in code, so for ADMIN it replaces whatever the resource
            // provides.
            itemCambiarLayout.setTitle("Layout nuevo");
            itemCambiarLayout.setVisible(true);

            MenuItem itemUsuarios = menu.findItem(R.id.menu_usuarios);
            itemUsuarios.setVisible(true);

            MenuItem itemTematicas = menu.findItem(R.id.menu_tematicas);
            itemTematicas.setVisible(true);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; only unknown ids and the layout switch pass through to the
        // superclass result.
        boolean result = true;

        int id = item.getItemId();

        if (id == R.id.menu_usuarios) {
            UsuariosActivity.startActivity(this);
        }
        else if(id == R.id.menu_tematicas){
            Intent intent = new Intent(MainActivity.this, ListaTematicasAdminActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.menu_cambiar_layout) {
            // Saves the admin's choice of the new layout. validarUsuario never overwrites this
            // flag for ADMIN, so the choice lasts across later validations.
            sharedPreferences.edit().putBoolean("Nuevo layout", true).apply();
            NewMenuActivity.startActivity(this);
            finish();
            result = super.onOptionsItemSelected(item);
        }
        else if (id == R.id.menu_comentarios) {
            Intent intent = new Intent(MainActivity.this, ComentariosActivity.class);
            startActivity(intent);
        }
        else if(id == R.id.menu_actualizar_apk){
            getVersion();
        }
        else if (id == R.id.menu_cerrar_sesion) {
            cerrarSesion();
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Delegates clearing the session to LoginActivity.cerrarSesion with this activity's
     * preferences, then closes the menu.
     */
    private void cerrarSesion(){
        LoginActivity.cerrarSesion(this, sharedPreferences);
        finish();
    }

    /**
     * Sends the stored credentials as POST form fields and branches on the parsed success code. On
     * success the role is always saved; "Nuevo layout" is taken from the server only for non-admin
     * users. If the saved flag is then true, NewMenuActivity is started and this activity
     * finished, yet mostrarOcultarMenu still runs afterwards. A reply that is not SUCCESS_OK logs
     * the user out.
     */
    private void validarUsuario() {
        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_VALIDAR_USUARIO, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("json", "Termino de cargar");
                JSONParse pj = new JSONParse(response);
                pj.parseJSON(Constantes.TABLA_LOGIN);
                if (pj.success == Constantes.SUCCESS_OK) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("Rol", pj.rolUsuario);
                    // Example: a SUCCESS_OK reply with rol SUCURSAL and nuevoLayout true stores
                    // both values, so the check below opens the new menu; with rol ADMIN the flag
                    // is left as the admin last set it through the options menu.
                    if(!pj.rolUsuario.equals("ADMIN")){
                        editor.putBoolean("Nuevo layout", pj.nuevoLayout);
                    }

                    editor.apply();

                    // Reads back the value just written with apply(); the edit already shows in
                    // this SharedPreferences instance, even though the disk write may still be
                    // pending.
                    if(sharedPreferences.getBoolean("Nuevo layout", false)){
                        NewMenuActivity.startActivity(context);
                        finish();
                    }
                    mostrarOcultarMenu();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Error al verificar usuario", Toast.LENGTH_SHORT).show();
                    cerrarSesion();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error");
                mostrarOcultarMenu();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("nombre_usuario", sharedPreferences.getString("Usuario", ""));
                parameters.put("password", sharedPreferences.getString("Password", ""));

                return parameters;
            }
        };
        // Four-second timeout with zero retries: one attempt only, so a slow server goes straight
        // to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(4000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Shows a blocking progress dialog, posts an empty request to the version endpoint and
     * compares the returned version code with the installed versionCode. Every path through either
     * listener dismisses the dialog before showing the next one. Example: server code 12 against
     * installed 11 opens the required-update dialog; 11 or lower shows the "no updates" message.
     */
    private void getVersion()
    {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Verificando actualizaciones", "Verificando actualizaciones, por favor espere.");

        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_GET_ULTIMA_VERSION, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.v("json", "Termino de cargar");
                JSONParse pj = new JSONParse(response);
                pj.parseJSON(Constantes.TABLA_LISTA_OBTENER_VERSION);
                progressDialog.dismiss();

                if (pj.success == Constantes.SUCCESS_OK) {
                    try {
                        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                        int versionNumber = pInfo.versionCode;
                        if(pj.codigoUltimaVersion > versionNumber){
                            mensajeActualizacionPendiente();
                        }
                        else{
                            mensajeSinActualizacionPendiente();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        mensajeSinActualizacionPendiente();
                    }
                }
                else {
                    Log.d("JSON", "Error al obtener datos de nueva version");
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Error de verificacion");
                    builder.setMessage("Error al obtener datos de actualizacion. Por favor, intentelo mas tarde.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error de volley al obtener ultima version");
                progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Error de verificacion");
                builder.setMessage("Error al obtener datos de actualizacion. Por favor, intentelo mas tarde.");
                builder.setCancelable(true);
                builder.setPositiveButton("OK", null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The version endpoint gets an empty POST body; no user data is sent.
                return new HashMap<>();
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(4000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Informational dialog that can be closed with OK or by cancelling, leaving the menu open.
     */
    private void mensajeSinActualizacionPendiente(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Actualizacion pendiente");
        builder.setMessage("No hay actualizaciones pendientes.");
        builder.setCancelable(true);
        builder.setPositiveButton("OK", null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Not cancelable, so the user must choose a button. ACTUALIZAR first tries the market: scheme
     * handled by a store app; if no activity can open it, it falls back to the Play Store web page
     * for the same package name. CANCELAR finishes this activity.
     */
    private void mensajeActualizacionPendiente(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Actualizacion pendiente");
        builder.setMessage("Es necesario actualizar la aplicacion para continuar.");
        builder.setCancelable(false);
        builder.setPositiveButton("ACTUALIZAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
        builder.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void setActualizacionPreferences(Boolean actualizacionPendiente){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("Actualizacion", actualizacionPendiente);
        editor.apply();
    }
}
