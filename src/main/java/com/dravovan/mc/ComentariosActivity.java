/*
 * Screen for sending a comment. The user fills in a name and a comment, and the button checks both
 * before enviarComentario POSTs them together with the stored user name. A progress dialog blocks
 * the screen while the request runs. On success a non-cancelable dialog appears whose OK closes
 * the screen; on any failure the fields stay filled so the comment can be sent again. The Volley
 * queue created in onCreate carries the request and is passed to CheckInternet.detenerPedidos in
 * onDestroy.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.HashMap;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

public class ComentariosActivity extends AppCompatActivity {
    /**
     * Holds the "MC" preferences. Only the "Usuario" entry is read, when the request body is
     * built.
     */
    private SharedPreferences sharedPreferences;
    private EditText txtNombre, txtComentario;
    private Button btnEnviarComentario;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comentarios);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        // The queue belongs to this activity, so destroying the screen is what stops its requests.
        requestQueue = Volley.newRequestQueue(this);

        //SharedPreferences
        sharedPreferences=getSharedPreferences("MC",MODE_PRIVATE);

        //Inicializa el edit text nombre
        txtNombre=(EditText)findViewById(R.id.txtNombreComentario);
        //Inicializa el edit text comentario
        txtComentario=(EditText)findViewById(R.id.txtComentario);
        //Inicializa el boton enviar comentario
        btnEnviarComentario=(Button)findViewById(R.id.btnEnviarComentario);
        // Both fields are trimmed before the check, so a name or comment of only spaces is
        // rejected. Each tap that passes the check sends a separate request.
        btnEnviarComentario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Verifica que los edit text tengan texto
                if(TextUtils.isEmpty(txtNombre.getText().toString().trim())
                        || TextUtils.isEmpty(txtComentario.getText().toString().trim())){
                    //Muestra mensaje información incompleta
                    Toast.makeText(ComentariosActivity.this,
                            "Por favor, complete los campos nombre y comentario",
                            Toast.LENGTH_SHORT).show();
                }else{
                    //Envia el comentario
                    enviarComentario();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hands the queue over when the screen is destroyed, including after the success dialog's
        // OK calls finish.
        CheckInternet.detenerPedidos(requestQueue);
    }

    /**
     * Back closes the screen even while a request is in flight; its answer is then dropped in
     * onDestroy.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean resultado;
        // Home closes the screen; any other item is left to the superclass and its result
        // returned.
        if(item.getItemId()==android.R.id.home){
            finish();
            resultado=true;
        }else{
            resultado=super.onOptionsItemSelected(item);
        }
        return resultado;
    }
    /**
     * POSTs the comment to URL_ADD_COMENTARIO with a 10 s timeout and no retries. The progress
     * dialog is a final local, so the callbacks close the dialog shown for this request.
     */
    private void enviarComentario(){
        //Crea el progressDialog
        final ProgressDialog progressDialog = ProgressDialog.show(this,"Enviando comentario",
                "Enviando comentario, por favor espere.");

        //Petición a la URL
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constantes.URL_ADD_COMENTARIO,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json","Termino de cargar");

                        //Obtiene JSON
                        JSONParse pj = new JSONParse(response);
                        // Parses the body as the update-data table; only pj.success is checked
                        // afterwards.
                        pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);

                        //Cierra el dialog
                        progressDialog.dismiss();

                        //Si se pudo enviar el comentario
                        if(pj.success==Constantes.SUCCESS_OK){
                            //Alert dialog información cargada
                            AlertDialog.Builder builder=new AlertDialog.Builder(ComentariosActivity.this);
                            builder.setTitle("Datos cargados");
                            builder.setMessage("Los datos fueron cargados correctamente.\n\nGracias por el aporte.");
                            // The dialog cannot be cancelled, so OK is the only way out, and it
                            // closes the activity.
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Cierra la actividad
                                    finish();
                                }
                            });
                            //Crea el alert dialog con la configuración asignada
                            AlertDialog alertDialog = builder.create();
                            //Muestra el alert dialog
                            alertDialog.show();
                        }else{
                            // On a failure code the fields keep their text, so another tap resends
                            // the same comment.
                            Toast.makeText(getApplicationContext(),
                                    "Error al cargar comentario",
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
                        // No network gives ERR_CONEXION, and an error without a message gives
                        // ERR_CONEXION_LENTA. Any other error is shown in a long toast with its
                        // message.
                        if(!checkInternet.isNetworkAvailable(ComentariosActivity.this)){
                            checkInternet.mostrarMensajeErrorConexion(ComentariosActivity.this,CheckInternet.ERR_CONEXION);
                        }else{
                            //Muestra el error
                            if(error.getMessage()==null){
                                checkInternet.mostrarMensajeErrorConexion(ComentariosActivity.this,CheckInternet.ERR_CONEXION_LENTA);
                            }else{
                                Toast.makeText(getApplicationContext(),
                                        "Error cargando datos: " + error.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
        ) {
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // If no "Usuario" entry is stored, an empty string is sent in its place.
                params.put("usuario",sharedPreferences.getString("Usuario",""));
                // Sends the same trimmed text that passed the emptiness check, so surrounding
                // spaces never reach the server.
                params.put("nombre",txtNombre.getText().toString().trim());
                params.put("comentario",txtComentario.getText().toString().trim());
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
