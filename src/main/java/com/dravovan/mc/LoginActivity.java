/*
 * Runs the sign-in screen: it posts the typed user name and the output of EncryptPassword to a
 * login endpoint, saves the returned role and layout flag in the "MC" preferences, and opens a
 * start screen chosen by role. On creation it sets up the global image loader, then either signs
 * in again at once from saved preferences when "Recordar" is true, or asks the server for the
 * latest version code and blocks with an update dialog if the installed build is older. Both
 * network calls share one Volley queue owned by the activity, and the version check's result
 * reaches the login flow only through the actualizacionPend field.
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
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.dravovan.mc.nuevo.NewIngresoDatosClientesActivity;
import com.dravovan.mc.nuevo.NewMenuActivity;
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.EncryptPassword;
import com.dravovan.mc.util.JSONParse;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

/**
 * Requests go out through requestQueue, and their callbacks run later on the main thread, which is
 * why the results are passed on through fields and preferences rather than return values.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Created in onCreate and handed to CheckInternet.detenerPedidos in onDestroy; both login and
     * getVersion add their requests here.
     */
    private RequestQueue requestQueue;
    private EditText txtUsuario;
    private EditText txtContraseña;
    private CheckBox chkRecordarUsuario;
    private SharedPreferences sharedPreferences;
    /**
     * Written only by the getVersion response and read when a login succeeds, which stores it
     * under "Actualizacion". If login finishes before the version reply arrives, or the auto
     * sign-in path skips getVersion, the stored value is false.
     */
    private Boolean actualizacionPend = false;

    /**
     * Plain intent with no extra flags; every role redirect and cerrarSesion reach the login
     * screen through this.
     */
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    /**
     * Blanks the user, role and password and clears "Recordar" and "Nuevo layout". The next
     * onCreate therefore skips auto sign-in and runs the version check instead. The
     * "Actualizacion" key is left as it was, and the caller's activity is not finished here.
     */
    public static void cerrarSesion(Context context, SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Usuario", "");
        editor.putString("Rol", "");
        editor.putString("Password", "");
        editor.putBoolean("Recordar", false);
        editor.putBoolean("Nuevo layout", false);
        editor.apply();
        startActivity(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.actionbar_logo_largo);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        txtUsuario = (EditText) findViewById(R.id.txtUsuario);
        txtContraseña = (EditText) findViewById(R.id.txtContraseña);
        // Lets the keyboard's Done key submit the form the same way the button does.
        txtContraseña.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Other IME actions return false so the system still handles them normally.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    login();
                    handled = true;
                }
                return handled;
            }
        });
        chkRecordarUsuario = (CheckBox) findViewById(R.id.chkRecordarUsuario);
        // Must be assigned before login or iniciarSesion can run, since both read or write these
        // preferences.
        sharedPreferences = getSharedPreferences("MC", Context.MODE_PRIVATE);

        requestQueue = Volley.newRequestQueue(this);

        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        if (btnLogin != null) {
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login();
                }
            });
        }
        // Runs before either branch below, so the ImageLoader singleton is initialized before any
        // next screen can use it.
        configurarImageLoader();
        // A saved "Recordar" flag routes straight into iniciarSesion using the stored role, with
        // no server call and no version check.
        if(sharedPreferences.getBoolean("Recordar", false)) {
            iniciarSesion();
        } else {
            getVersion();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CheckInternet.detenerPedidos(requestQueue);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background. That
     * is why iniciarSesion, called right after this in the login response, already sees the new
     * role.
     */
    private void setUserPreferences(String usuario, String rol, String password, Boolean recordarUsuario,
                                    Boolean nuevoLayout, Boolean actualizacionPendiente) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("Usuario", usuario);
        editor.putString("Rol", rol);
        editor.putString("Password", password);
        editor.putBoolean("Recordar", recordarUsuario);
        editor.putBoolean("Nuevo layout", nuevoLayout);
        editor.putBoolean("Actualizacion", actualizacionPendiente);
        editor.apply();
    }

    /**
     * Chooses the next screen from the stored role string, where a missing key reads as "".
     * "ADMIN" goes to a menu and "SUCURSAL" goes to client data entry, each in its new or old
     * layout depending on "Nuevo layout", and the login screen then finishes. Any other role only
     * shows an informational dialog and stays on this screen.
     */
    private void iniciarSesion() {
        if(sharedPreferences.getString("Rol", "").contentEquals("ADMIN")) {
            if(sharedPreferences.getBoolean("Nuevo layout",false)) {
                NewMenuActivity.startActivity(this);
            } else {
                MainActivity.startActivity(this);
            }
            finish();
        } else if(sharedPreferences.getString("Rol","").contentEquals("SUCURSAL")) {
            if(sharedPreferences.getBoolean("Nuevo layout",false)) {
                NewIngresoDatosClientesActivity.startActivity(this);
            } else {
                IngresoDatosClientesActivity.startActivity(this);
            }
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Reporte MKT");
            builder.setMessage("Proximamente se podran descargar los reportes desde internet.");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "OK",
                    null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

    }

    /**
     * Shows a blocking progress dialog, then posts the credentials. On success it saves the
     * preferences (recording the "Recordar" checkbox and the pending-update flag) and hands off to
     * iniciarSesion. Any non-OK result is reported as bad credentials.
     */
    private void login() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Iniciando sesion",
                "Verificando usuario, por favor espere.");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.URL_LOGIN,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json", "Termino de cargar");
                        JSONParse pj = new JSONParse(response);
                        pj.parseJSON(Constantes.TABLA_LOGIN);
                        progressDialog.dismiss();
                        // The progress dialog is dismissed before branching, so it closes on both
                        // success and rejection.
                        if(pj.success == Constantes.SUCCESS_OK) {
                            // The user name and password are read again from the fields at
                            // response time rather than taken from the request. The password is
                            // stored in the same EncryptPassword form that was sent.
                            setUserPreferences(txtUsuario.getText().toString(), pj.rolUsuario,
                                    EncryptPassword.encriptarPassword(txtContraseña.getText().toString()),
                                    chkRecordarUsuario.isChecked(), pj.nuevoLayout, actualizacionPend);
                            iniciarSesion();
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "Usuario o contraseña incorrectos",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error");
                        progressDialog.dismiss();
                        // The error is classified in order: no network at all, then a Volley error
                        // with no message (shown as a slow connection), then anything else, which
                        // is shown with its message text.
                        CheckInternet checkInternet = new CheckInternet();
                        if(!checkInternet.isNetworkAvailable(LoginActivity.this)) {
                            checkInternet.mostrarMensajeErrorConexion(LoginActivity.this, CheckInternet.ERR_CONEXION);
                        } else if(error.getMessage() == null) {
                            checkInternet.mostrarMensajeErrorConexion(LoginActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    "Error cargando datos: " + error.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<String, String>();
                parametros.put("nombre_usuario", txtUsuario.getText().toString());
                parametros.put("password",
                        EncryptPassword.encriptarPassword(txtContraseña.getText().toString()));
                return parametros;
            }
        };
        // A 10000 ms timeout with 0 retries means a single attempt. A server slower than 10 s ends
        // up in onErrorResponse.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Memory and disk caching are both off, so each display loads the image again. RGB_565 uses 2
     * bytes per pixel instead of ARGB_8888's 4, so a 100x100 bitmap takes 20,000 bytes rather than
     * 40,000.
     */
    private void configurarImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_loading)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Posts an empty form to the version endpoint and compares the returned code with the
     * installed versionCode. Network failures, non-OK replies and package lookup failures are only
     * logged, which leaves the login screen usable with actualizacionPend false.
     */
    private void getVersion() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.URL_GET_ULTIMA_VERSION,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json", "Termino de cargar");
                        JSONParse pj = new JSONParse(response);
                        pj.parseJSON(Constantes.TABLA_LISTA_OBTENER_VERSION);

                        if(pj.success == Constantes.SUCCESS_OK) {
                            try{
                                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                                int versionNumber = pInfo.versionCode;
                                // A strictly greater server code marks an update as pending. For
                                // example, a server value of 12 against an installed 11 opens the
                                // dialog, while 11 against 11 clears the flag.
                                if(pj.codigoUltimaVersion > versionNumber) {
                                    actualizacionPend = true;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                                    builder.setTitle("Actualizacion pendiente");
                                    builder.setMessage("Es necesario actualizar la aplicacion para continuar.");
                                    // Not cancelable, so back or an outside tap cannot dismiss it;
                                    // the user must pick update or cancel.
                                    builder.setCancelable(false);
                                    builder.setPositiveButton(
                                            "ACTUALIZAR",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Tries the store app's market: URI first. If no
                                                    // activity handles it, the same package id opens as
                                                    // a Play Store web page instead.
                                                    try{
                                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                                Uri.parse("market://details?id=" + getPackageName())));
                                                    } catch (ActivityNotFoundException anfe) {
                                                        startActivity(new Intent(Intent.ACTION_VIEW,
                                                                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                                    }
                                                }
                                            });

                                    builder.setNegativeButton(
                                            "CANCELAR",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Cancelling closes the login screen, so an outdated
                                                    // build cannot reach the sign-in form through this
                                                    // dialog.
                                                    finish();
                                                }
                                            });
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.show();
                                } else {
                                    actualizacionPend = false;
                                }
                            } catch (PackageManager.NameNotFoundException e){
                                e.printStackTrace();
                            }



                        } else {
                            Log.d("JSON","Error al obtener datos de nueva version");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error de volley al obtener ultima version");
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The version endpoint is called with no form fields, so the reply depends only on
                // the server.
                return new HashMap<String, String>();
            }
        };
        // Same single-attempt, 10 s policy as login. A timeout here only logs and does not block
        // sign-in.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }
}
