/*
 * Collects a client's name, email and an optional camera photo, and posts them to the server
 * through a Volley queue created in onCreate. The add button checks the camera permission first,
 * and either launches the capture intent or asks for the permission, which
 * onRequestPermissionsResult then retries. The captured thumbnail is mirrored and kept in bmp
 * until it is sent as Base64 or cleared. Leaving the screen by back or by the home arrow both go
 * through a password dialog. The stored "Password" preference is compared with the encrypted
 * input, and only a match moves on to MainActivity.
 */
package com.dravovan.mc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.EncryptPassword;
import com.dravovan.mc.util.JSONParse;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.dravovan.mc.util.Constantes;

public class IngresoDatosClientesActivity extends AppCompatActivity {
    /**
     * Holds the mirrored photo, or null when none was taken or it was cleared, and is read by
     * getParams at send time.
     */
    private Bitmap bmp = null;
    private RequestQueue requestQueue;
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1;
    private static final int CAMERA_RESULT_CODE = 10;
    /**
     * Kept as a field so checkContraseña can dismiss the dialog after a correct password.
     */
    private AlertDialog dialogClave = null;
    private SharedPreferences sharedPreferences;
    private EditText txtNombre, txtCorreo;
    private ImageView imgCliente;

    /**
     * Convenience launcher, so callers need only a Context to open this screen.
     */
    public static void startActivity(Context context){
        Intent intent = new Intent(context, IngresoDatosClientesActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingreso_datos_clientes);

        // Configura la ActionBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.actionbar_logo_largo);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // One queue per activity instance; it is passed to CheckInternet in onDestroy.
        requestQueue = Volley.newRequestQueue(this);

        // The "Usuario" and "Password" keys read later both come from this "MC" preference file.
        sharedPreferences = getSharedPreferences("MC", MODE_PRIVATE);

        txtNombre = findViewById(R.id.txtNombreCliente);
        txtCorreo = findViewById(R.id.txtCorreoCliente);
        imgCliente = findViewById(R.id.imgFotoIngresoDatosClientes);

        Button btnAgregar = (Button) findViewById(R.id.btnAgregarIngresoDatosClientes);
        if(btnAgregar != null){
            btnAgregar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // Si el dispositivo tiene camara entonces abre la misma para sacar la foto
                        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Without EXTRA_OUTPUT the camera returns only a small thumbnail in
                            // the "data" extra, which onActivityResult reads.
                            startActivityForResult(intent, CAMERA_RESULT_CODE);
                        } else {
                            Toast.makeText(IngresoDatosClientesActivity.this, "Camara no soportada", Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        // Solicita autorizacion de acceso a la camara
                        ActivityCompat.requestPermissions(IngresoDatosClientesActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                    }
                }
            });
        }

        Button btnEliminar = (Button) findViewById(R.id.btnEliminarIngresoDatosClientes);
        if(btnEliminar != null){
            btnEliminar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imgCliente.setImageResource(android.R.drawable.ic_menu_camera);
                    // Clearing bmp means the next send carries an empty "foto" value, since
                    // encodeToBase64 returns "" for null.
                    bmp = null;
                }
            });
        }

        Button btnEnviarDatos = (Button) findViewById(R.id.btnEnviarDatosClientes);
        if(btnEnviarDatos != null){
            btnEnviarDatos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both fields are checked after trimming, so input made only of spaces counts
                    // as empty; the email format check runs only once both are filled.
                    if((!TextUtils.isEmpty(txtNombre.getText().toString().trim())) && (!TextUtils.isEmpty(txtCorreo.getText().toString().trim()))){
                        if(!isEmailValid(txtCorreo.getText().toString().trim())){
                            Toast.makeText(IngresoDatosClientesActivity.this, "El correo ingresado posee un formato incorrecto. Por favor, ingrese uno valido.", Toast.LENGTH_SHORT).show();
                        }else{
                            agregarCliente();
                        }
                    }else {
                        Toast.makeText(IngresoDatosClientesActivity.this, "Por favor, complete los campos nombre y correo", Toast.LENGTH_SHORT).show();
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

    /**
     * Handles the answer to the request made by the add button and, when granted, repeats the same
     * camera launch so the user does not have to tap again.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Si el dispositivo tiene camara entonces abre la misma para sacar la foto
                    if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(intent, CAMERA_RESULT_CODE);
                    } else {
                        Toast.makeText(this, "Camara no soportada", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Permiso denegado.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Habilitar Permiso");
                    builder.setMessage("Para poder utilizar la camara, es necesario que habilite el permiso.\n\nPor favor, habilitelo y vuelva a intentarlo.");
                    builder.setCancelable(true);
                    // A null listener makes OK just close the dialog; nothing reopens the
                    // permission request.
                    builder.setPositiveButton("OK", null);

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Back does not close the screen directly; it has to go through the password dialog.
        cerrarIngresoDatos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;

        // Obtiene el Id del MenuItem seleccionado
        int id = item.getItemId();

        if(id == android.R.id.home) {
            cerrarIngresoDatos();
            handled = true;
        }else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds and shows the password prompt that guards leaving this screen, reusing the layout of
     * the update password dialog.
     */
    private void cerrarIngresoDatos(){
        // Genera el dialog para pedir la clave
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View alertViewClave = getLayoutInflater().inflate(R.layout.dialog_actualizar_password_usuario, null);
        final EditText txtContraseña = (EditText) alertViewClave.findViewById(R.id.txtNuevaContraseñaUsuario);
        txtContraseña.setFocusable(true);
        txtContraseña.setFocusableInTouchMode(true);
        txtContraseña.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Si presiona el boton done (boton del teclado) verifica la contraseña ingresada
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    // The keyboard Done action runs the same check as the Aceptar button.
                    checkContraseña(txtContraseña.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        txtContraseña.requestFocus();

        final CheckBox chkMostrarContraseña = (CheckBox) alertViewClave.findViewById(R.id.chkMostrarContraseñaDialogActualizarUsuario);

        builder.setView(alertViewClave);
        builder.setTitle("Ingrese la contraseña:");
        builder.setCancelable(true);
        // The null listener here is replaced in onShow; a listener set on the button after showing
        // stops AlertDialog from closing itself on click, so a wrong password leaves the dialog
        // open.
        builder.setPositiveButton("Aceptar", null);
        builder.setNegativeButton("Cancelar", null);

        // Asigno el Listener para el Checkbox de mostrar contraseña
        chkMostrarContraseña.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Verifica el estado (si esta marcado el Checkbox o no)
                if (isChecked) {
                    // Muestro la contraseña
                    txtContraseña.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Dejo el cursor al final del texto
                    txtContraseña.setSelection(txtContraseña.getText().length());
                } else {
                    // Oculto la contraseña
                    txtContraseña.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // Dejo el cursor al final del texto
                    txtContraseña.setSelection(txtContraseña.getText().length());
                }
            }
        });

        dialogClave = builder.create();
        dialogClave.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only after the dialog is shown, which is why this
                // is done in OnShowListener.
                Button salir = dialogClave.getButton(AlertDialog.BUTTON_POSITIVE);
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
     * Encrypts the typed text with EncryptPassword and compares it with the stored "Password"
     * value.
     */
    private void checkContraseña(String password){
        // Vertifico que la contraseña sea correcta
        if(sharedPreferences.getString("Password", "").contentEquals(EncryptPassword.encriptarPassword(password))){
            Intent intent = new Intent(IngresoDatosClientesActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
            // finish() runs before dismiss(), and the dialog is still closed because dismiss is
            // called on the same object right after.
            dialogClave.dismiss();
        }else{
            Toast.makeText(this, "Contraseña incorrecta", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Viene de la camara
        if((resultCode == RESULT_OK) && (requestCode == CAMERA_RESULT_CODE)){
            // Only requests with this activity's camera code and RESULT_OK reach here, so a
            // cancelled capture leaves bmp and the image unchanged.
            bmp = voltearImagen((Bitmap) data.getExtras().get("data"));

            // Si se obtuvo una foto, se procede a cargarla en el ImageView
            if(bmp != null) {
                // Muestro la foto en pantalla
                imgCliente.setImageBitmap(bmp);
            }
        }
    }

    /**
     * Mirrors the photo horizontally and returns a new bitmap of the same width and height.
     */
    private Bitmap voltearImagen(Bitmap bmpImage){
        // Invierte la imagen horizontalmente (espejo)
        Matrix matrixMirror = new Matrix();
        // The row-major 3x3 values scale x by -1 and leave y unchanged, so a point at x=10 maps to
        // x=-10; createBitmap shifts the result back into positive coordinates.
        matrixMirror.setValues(new float[] {-1, 0, 0, 0, 1, 0, 0, 0, 1  });
        Matrix matrix = new Matrix();
        matrix.postConcat(matrixMirror);
        return Bitmap.createBitmap(bmpImage, 0, 0,  bmpImage.getWidth(), bmpImage.getHeight(), matrix, true);
    }

    /**
     * Returns "" for a null image, so the request always has a "foto" entry.
     */
    private String encodeToBase64(Bitmap image){
        String imageEncoded = "";

        if(image != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 keeps as much detail as JPEG allows, at the cost of a larger Base64
            // string.
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] arrayImage = baos.toByteArray();
            // Base64.DEFAULT inserts line breaks in the output, and the server receives them as
            // part of the value.
            imageEncoded = Base64.encodeToString(arrayImage, Base64.DEFAULT);
        }

        return imageEncoded;
    }

    /**
     * Base64.DEFAULT matches encodeToBase64. decodeByteArray returns null if the
     * bytes are not an image.
     */
    private static Bitmap decodeBase64(String input) {
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    private static boolean isEmailValid(String email) {
        boolean isValid = false;

        // Expresion regular para verificar si el Email es valido.
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;

        // Compilo la expresion regular para verificar el email.
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);

        // Si el matcher coincide con la expresion regular coincide entonces el email es valido
        if(matcher.matches())
            isValid = true;

        return isValid;
    }

    /**
     * Posts the client form and blocks the screen with a progress dialog until Volley answers or
     * fails.
     */
    private void agregarCliente(){
        final ProgressDialog progressDialogAgregarCliente  = ProgressDialog.show(this, "Enviando datos", "Enviando datos, por favor espere.");

        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_ADD_CLIENTE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json", "Termino de cargar");

                        JSONParse pj = new JSONParse(response);
                        pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);

                        progressDialogAgregarCliente.dismiss();

                        // Any result other than SUCCESS_OK is shown as a duplicate email for the
                        // day, with no other failure message.
                        if(pj.success == Constantes.SUCCESS_OK) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(IngresoDatosClientesActivity.this);
                            builder.setTitle("Datos cargados");
                            builder.setMessage("Los datos fueron cargados correctamente.\n\nGracias por participar.");
                            builder.setCancelable(true);
                            builder.setPositiveButton("OK", null);

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();

                            // On success the form is reset, including bmp, so the next client
                            // starts with no photo.
                            imgCliente.setImageDrawable(ContextCompat.getDrawable(IngresoDatosClientesActivity.this, android.R.drawable.ic_menu_camera));
                            txtCorreo.setText("");
                            txtNombre.setText("");
                            bmp  = null;
                            txtNombre.requestFocus();
                        }else{
                            final AlertDialog.Builder builder = new AlertDialog.Builder(IngresoDatosClientesActivity.this);
                            builder.setTitle("Correo repetido");
                            builder.setMessage("Dicho correo ya fue cargado el dia de hoy.\n\nGracias por participar.");
                            builder.setCancelable(true);
                            builder.setPositiveButton("OK", null);

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error");
                progressDialogAgregarCliente.dismiss();

                // Chequea la conexion a Internet
                CheckInternet internet = new CheckInternet();
                if(!internet.isNetworkAvailable(IngresoDatosClientesActivity.this)){
                    internet.mostrarMensajeErrorConexion(IngresoDatosClientesActivity.this, CheckInternet.ERR_CONEXION);
                }else{
                    if(error.getMessage() == null){
                        // A VolleyError without a message is reported as a slow connection, while
                        // one with a message is shown as a toast.
                        internet.mostrarMensajeErrorConexion(IngresoDatosClientesActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                    }else{
                        Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters  = new HashMap<>();
                parameters.put("nombre_cliente", txtNombre.getText().toString());
                parameters.put("correo", txtCorreo.getText().toString().trim().toLowerCase());
                parameters.put("foto", encodeToBase64(bmp));
                parameters.put("usuario", sharedPreferences.getString("Usuario", ""));

                return parameters;
            }
        };

        // A 10000 ms timeout with 0 retries means each send is tried once; after a timeout the
        // error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Asks the server for a client by the name typed in txtNombre and, on success, shows the image
     * JSONParse decoded into bmpImage.
     */
    private void getCliente(){
        final ProgressDialog progressDialogCargarTematicas  = ProgressDialog.show(this, "Cargando datos", "Enviando datos, por favor espere.");

        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_GET_CLIENTE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json", "Termino de cargar");

                        JSONParse pj = new JSONParse(response);
                        pj.parseJSON(Constantes.TABLA_CLIENTES);

                        progressDialogCargarTematicas.dismiss();

                        // The image view is updated only on SUCCESS_OK; any other result leaves
                        // the current image and shows an error toast.
                        if(pj.success == Constantes.SUCCESS_OK){
                            Toast.makeText(getApplicationContext(), "Los datos se cargaron correctamente", Toast.LENGTH_SHORT).show();
                            imgCliente.setImageBitmap(pj.bmpImage);
                        }else{
                            Toast.makeText(getApplicationContext(), "Error al cargar los datos", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.v("json", "Error");
                progressDialogCargarTematicas.dismiss();

                // Chequea la conexion a Internet
                CheckInternet internet = new CheckInternet();
                if(!internet.isNetworkAvailable(IngresoDatosClientesActivity.this)){
                    internet.mostrarMensajeErrorConexion(IngresoDatosClientesActivity.this, CheckInternet.ERR_CONEXION);
                }else{
                    if(error.getMessage() == null){
                        internet.mostrarMensajeErrorConexion(IngresoDatosClientesActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                    }else{
                        Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parameters  = new HashMap<>();
                parameters.put("nombre_cliente", txtNombre.getText().toString());

                return parameters;
            }
        };

        // Uses the same single attempt with a 10 second timeout as agregarCliente.
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }
}
