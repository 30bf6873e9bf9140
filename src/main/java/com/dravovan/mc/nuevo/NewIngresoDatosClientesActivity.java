/*
 * Lets a logged-in user type a client's name and email, checks them locally and POSTs them through
 * Volley to Constantes.URL_NEW_ADD_CLIENTE, along with the stored "Usuario". Leaving the screen,
 * by back or by the home button, does not finish the activity. It opens a password dialog instead,
 * and only a password whose encrypted form equals the stored "Password" preference opens
 * NewMenuActivity and finishes this one. The request queue lives from onCreate to onDestroy, and
 * the preferences file "MC" supplies the user and password. cerrarIngresoDatos assigns
 * dialogClave, and checkContraseña later dismisses it.
 */
package com.dravovan.mc.nuevo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.dravovan.mc.R;
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.EncryptPassword;
import com.dravovan.mc.util.NewJsonParse;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.dravovan.mc.util.Constantes;

public class NewIngresoDatosClientesActivity extends AppCompatActivity {

    /**
     * Created in onCreate and shared by every agregarCliente call; onDestroy passes it to
     * CheckInternet.detenerPedidos.
     */
    private RequestQueue requestQueue;
    private SharedPreferences sharedPreferences;
    private EditText txtNombre, txtCorreo;
    /**
     * Reassigned each time cerrarIngresoDatos builds a dialog; checkContraseña dismisses whichever
     * dialog is current, so it is only called from inside that dialog.
     */
    private AlertDialog dialogClave = null;

    /**
     * Static entry point; NewMenuActivity calls it from its home button.
     */
    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, NewIngresoDatosClientesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_ingreso_datos_clientes);
        if(getSupportActionBar() != null){

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.actionbar_logo_largo);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        requestQueue = Volley.newRequestQueue(this);
        // Same preferences file that NewMenuActivity reads and writes; "Usuario" and "Password"
        // come from here.
        sharedPreferences = getSharedPreferences("MC", Context.MODE_PRIVATE);

        txtNombre = (EditText) findViewById(R.id.txtNewNombreCliente);
        txtCorreo = (EditText) findViewById(R.id.txtNewCorreoCliente);
        Button btnEnviarDatos = (Button) findViewById(R.id.btnNewEnviarDatosClientes);
        if(btnEnviarDatos != null){
            btnEnviarDatos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both fields are trimmed first, so whitespace-only input counts as empty; the
                    // email format is checked only once both are filled.
                    if(!TextUtils.isEmpty(txtNombre.getText().toString().trim()) && !TextUtils.isEmpty(txtCorreo.getText().toString().trim())){
                        if(!isEmailValid(txtCorreo.getText().toString().trim())){
                            Toast.makeText(NewIngresoDatosClientesActivity.this, "El correo ingresado posee un formato incorrecto. Por favor, ingrese uno valido.", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            agregarCliente();
                        }
                    }
                    else{
                        Toast.makeText(NewIngresoDatosClientesActivity.this, "Por favor, complete los campos nombre y correo", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; it always goes through the password dialog.
        cerrarIngresoDatos();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean itemSelected;
        // The home button (drawn with ic_menu in onCreate) behaves like back; other items fall
        // through to the default handling.
        if (item.getItemId() == android.R.id.home) {
            cerrarIngresoDatos();
            itemSelected = true;
        }
        else{
            itemSelected = super.onOptionsItemSelected(item);
        }

        return itemSelected;
    }

    // Leaving the client data screen requires the user's password
    private void cerrarIngresoDatos() {

        // The dialog lets the user leave this screen only after typing the same password the
        // session was stored with.
        AlertDialog.Builder builder = new AlertDialog.Builder(NewIngresoDatosClientesActivity.this);

        View alertViewClave = getLayoutInflater().inflate(R.layout.dialog_actualizar_password_usuario, null);
        final EditText txtContraseña = (EditText) alertViewClave.findViewById(R.id.txtNuevaContraseñaUsuario);
        txtContraseña.setFocusable(true);
        txtContraseña.setFocusableInTouchMode(true);
        txtContraseña.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = false;
                // Pressing Done on the keyboard runs the same check as the Aceptar button, so
                // either path can close the screen.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkContraseña(txtContraseña.getText().toString());
                    res = true;
                }
                return res;
            }
        });
        txtContraseña.requestFocus();
        CheckBox chkMostrarContraseña = (CheckBox) alertViewClave.findViewById(R.id.chkMostrarContraseñaDialogActualizarUsuario);

        builder.setView(alertViewClave);
        builder.setTitle("Ingrese la contraseña:");
        builder.setCancelable(true);
        // No listener here because AlertDialog closes the dialog after any button listener runs;
        // the real handler is attached in onShow so a wrong password keeps the dialog open for
        // another try.
        builder.setPositiveButton("Aceptar",
                null);

        // Cancelar, like tapping outside (setCancelable true), just closes the dialog and leaves
        // the user on this screen.
        builder.setNegativeButton("Cancelar",
                null);

        chkMostrarContraseña.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows the text plainly, unchecked masks it; in both cases the cursor is
                // moved to the end so typing continues after the existing characters.
                if (isChecked) {
                    txtContraseña
                            .setTransformationMethod(HideReturnsTransformationMethod
                                    .getInstance());
                    txtContraseña.setSelection(txtContraseña
                            .getText().length());
                } else {
                    txtContraseña
                            .setTransformationMethod(PasswordTransformationMethod
                                    .getInstance());
                    txtContraseña.setSelection(txtContraseña
                            .getText().length());
                }
            }
        });

        dialogClave = builder.create();

        dialogClave.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton only returns the button once the dialog is shown, which is why the
                // click handler is set inside the OnShowListener.
                Button salir = dialogClave
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                salir.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        checkContraseña(txtContraseña.getText().toString());

                    }
                });

            }
        });

        dialogClave.show();
    }

    /**
     * Encrypts the typed text with EncryptPassword.encriptarPassword and compares it to the stored
     * "Password" value, which is "" when missing. A match opens the menu, finishes this activity
     * and closes the dialog; a mismatch only shows a toast.
     */
    private void checkContraseña(String password) {

        if (sharedPreferences.getString("Password", "").contentEquals(EncryptPassword.encriptarPassword(password))) {

            NewMenuActivity.startActivity(this);
            finish();
            dialogClave.dismiss();

        } else {
            Toast.makeText(NewIngresoDatosClientesActivity.this, "Contraseña incorrecta",
                    Toast.LENGTH_SHORT).show();
        }
    }
    private static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    private void agregarCliente(){

        // The progress dialog is dismissed in both the response and the error listener, so every
        // outcome closes it.
        final ProgressDialog progressDialogAgregarCliente = ProgressDialog.show(NewIngresoDatosClientesActivity.this, "Enviando datos", "Enviando datos, por favor espere.");
        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_NEW_ADD_CLIENTE, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {

                NewJsonParse pj = new NewJsonParse(response);
                // NewJsonParse fills pj.success from the response; only Constantes.SUCCESS_OK
                // counts as stored.
                pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);
                progressDialogAgregarCliente.dismiss();
                if(pj.success == Constantes.SUCCESS_OK){
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewIngresoDatosClientesActivity.this);
                    builder.setTitle("Datos cargados");
                    builder.setMessage("Los datos fueron cargados correctamente.\n\nGracias por participar.");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "OK",
                            null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // The fields are cleared only after success, ready for the next client; on any
                    // other result the typed data stays for editing.
                    txtCorreo.setText("");
                    txtNombre.setText("");
                    txtNombre.requestFocus();
                }
                else{
                    // Every result other than SUCCESS_OK is shown with the repeated-email message.
                    AlertDialog.Builder builder = new AlertDialog.Builder(NewIngresoDatosClientesActivity.this);
                    builder.setTitle("Correo repetido");
                    builder.setMessage("Dicho correo ya fue cargado el dia de hoy.\n\nGracias por participar.");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "OK",
                            null);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json","Error");
                progressDialogAgregarCliente.dismiss();
                CheckInternet internet = new CheckInternet();
                // Errors are sorted in order: no network gives ERR_CONEXION, a network with an
                // error that has no message gives ERR_CONEXION_LENTA, and anything else shows the
                // error message in a toast.
                if(!internet.isNetworkAvailable(NewIngresoDatosClientesActivity.this)){
                    internet.mostrarMensajeErrorConexion(NewIngresoDatosClientesActivity.this,CheckInternet.ERR_CONEXION);

                }
                else if(error.getMessage() == null){
                    internet.mostrarMensajeErrorConexion(NewIngresoDatosClientesActivity.this,CheckInternet.ERR_CONEXION_LENTA);
                }
                else{
                    Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        } ){
            @Override
            protected Map<String, String> getParams()throws AuthFailureError{
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("nombre_cliente", txtNombre.getText().toString());
                parameters.put("correo", txtCorreo.getText().toString().trim().toLowerCase());
                parameters.put("usuario", sharedPreferences.getString("Usuario", ""));
                return parameters;
            }
        };
        // 10000 ms timeout with zero retries, so each tap sends the POST at most once.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
}
