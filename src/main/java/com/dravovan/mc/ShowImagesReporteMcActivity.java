/*
 * Shows the photos attached to one report and lets the user add, replace and delete them, and lets
 * users whose stored role is ADMIN download them. onCreate reads the report id, date and branch
 * from the launching intent and posts for the photo list; that list feeds a RecyclerView adapter,
 * which is rebuilt after every successful change. Adding or replacing a photo goes through a
 * permission check, then the gallery picker, then onActivityResult, then uploadImage, which scales
 * and base64-encodes the picked file when Volley builds the request body. The fields modificarFoto
 * and positionFotoSeleccionada carry the user's choice across the permission prompt and the
 * picker. The two download fields carry the chosen photo across a permission request. After a
 * successful replace or delete, the old image URL is evicted from the Universal Image Loader
 * memory and disk caches.
 */
package com.dravovan.mc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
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
import com.dravovan.mc.util.JSONParse;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import com.dravovan.mc.util.Constantes;

/**
 * Implements the adapter's click interface, so taps on photo rows arrive in onItemClick with the
 * row's index into listaImagenes.
 */
public class ShowImagesReporteMcActivity extends AppCompatActivity implements ShowImagesReporteMcAdapter.onClickListener{
    /**
     * One Volley queue, created in onCreate, serves the list, upload and delete requests; it is
     * handed to CheckInternet.detenerPedidos in onDestroy.
     */
    private RequestQueue requestQueue;
    /**
     * Private preferences file "MC"; this screen reads only the "Rol" key, in onItemClick.
     */
    private SharedPreferences sharedPreferences;

    private RecyclerView recyclerFotos = null;
    /**
     * Starts as an empty list in onCreate and is replaced wholesale by the server's list on a
     * successful fetch. Adapter positions index into it, and its size caps new photos at three.
     */
    private List<ShowImagesReporteMcProvider> listaImagenes = null;
    private ShowImagesReporteMcAdapter adapterImagenes = null;
    private String fecha = null;
    /**
     * Sent with every request and parsed with Integer.parseInt before an upload, so it must hold
     * an integer string.
     */
    private String idReporte = null;
    private String sucursal = null;
    /**
     * Stored in fields rather than passed along, because the download may resume later from
     * onRequestPermissionsResult.
     */
    private String downloadUrlSeleccionada = null;
    private String nombreImagenSeleccionada = null;
    /**
     * Index of the photo being replaced; it is read after the picker returns and again in the
     * upload response, and only means something while modificarFoto is true.
     */
    private int positionFotoSeleccionada;

    /**
     * These request codes also choose the action that checkPermission runs once access is granted.
     */
    private static final int READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1;
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
    private final int SELECT_PICTURE = 200;
    /**
     * Bounds of the last image measured by getImage; scaleImage falls back to them when it is
     * given null options.
     */
    private BitmapFactory.Options generalOptions = null;
    private TextView lblSinImagen;
    private ImageView imgSinImagen;
    /**
     * Kept as a field because the Volley callbacks dismiss it after the request finishes.
     */
    private ProgressDialog progressDialogUploadFoto;
    /**
     * True when the next gallery pick should replace the selected photo, false when it adds a new
     * one. It is set before the permission check and read both in onActivityResult and in the
     * upload success handler.
     */
    private Boolean modificarFoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_images_reporte_mc);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        requestQueue = Volley.newRequestQueue(this);
        sharedPreferences = getSharedPreferences("MC", Context.MODE_PRIVATE);

        // The launching intent must carry these three extras; fecha and sucursal are used later to
        // build the stored path of an uploaded photo.
        idReporte = getIntent().getExtras().getString("id_reporte");
        fecha = getIntent().getExtras().getString("fecha");
        sucursal = getIntent().getExtras().getString("sucursal");
        recyclerFotos = (RecyclerView) findViewById(R.id.recyclerFotosReporteMcSucursal);
        imgSinImagen = (ImageView) findViewById(R.id.imgSinImagenesShowImagesReporteMc);
        lblSinImagen = (TextView) findViewById(R.id.lblSinImagenesShowImagesReporteMc);
        listaImagenes = new ArrayList<ShowImagesReporteMcProvider>();
        recyclerFotos.setHasFixedSize(true);
        recyclerFotos.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // The fetch starts at once; until it answers, listaImagenes is the empty list above and no
        // adapter is attached.
        getListaImagenes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Only the add item is forced visible here; the other items keep the visibility set in the
        // menu resource.
        menu.findItem(R.id.menu_agregar).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here go to the superclass, and its result is returned in place of
        // true.
        boolean res = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_agregar) {
            agregarImagen();
        } else if (id == R.id.menu_cerrar_sesion) {
            cerrarSesion();
        } else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * Clears the session through LoginActivity using the same "MC" preferences, then closes this
     * screen.
     */
    private void cerrarSesion() {
        LoginActivity.cerrarSesion(this, getSharedPreferences("MC", Context.MODE_PRIVATE));
        finish();
    }

    private void agregarImagen() {
        // Three is the limit because onActivityResult only assigns photo numbers 1 to 3.
        if (listaImagenes.size() >= 3) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Fotos cargadas");
            builder.setMessage("Todas las fotos ya se encuentran cargadas, modifique o elimine alguna.");
            builder.setCancelable(true);
            builder.setPositiveButton("OK", null);
            builder.create().show();
        } else {
            // Below API 16 neither branch runs, so the add action does nothing there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Reset so that a pick following an earlier replacement is treated as a new photo.
                modificarFoto = false;
                checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE); //Si tengo permisos, abro la galeria de imagenes
            }
        }
    }

    /**
     * If the permission is already granted, the request code chooses the action directly: the
     * gallery for read, the download for write. Otherwise the system prompt is shown, and the same
     * code comes back in onRequestPermissionsResult, which runs the same actions.
     */
    private void checkPermission(String strPermission, int codePermission){
        if (ContextCompat.checkSelfPermission(getApplicationContext(),strPermission) == PackageManager.PERMISSION_GRANTED){
            switch (codePermission){
                case READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                    abrirGaleriaImagenes();
                    break;
                case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                    downloadImage(downloadUrlSeleccionada, nombreImagenSeleccionada);
                    break;
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{strPermission}, codePermission);
        }
    }

    private void abrirGaleriaImagenes() {
        Intent intent = new Intent( Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Start the Intent
        intent.setType("image/*");
        // The chooser result comes back to onActivityResult under SELECT_PICTURE.
        startActivityForResult(Intent.createChooser(intent, "Seleccionar imagen"), SELECT_PICTURE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults) {
        // grantResults can be empty when the prompt is interrupted, so length is checked before
        // index 0. A denial only shows an explanatory dialog and does not retry.
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    abrirGaleriaImagenes();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Habilitar Permiso");
                    alertDialogBuilder.setMessage("Para poder acceder a la galeria, es necesario que habilite el permiso.\n\nPor favor, habilitelo y vuelva a intentarlo.");
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setPositiveButton("OK", null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                break;
            case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    downloadImage(downloadUrlSeleccionada, nombreImagenSeleccionada);
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle("Habilitar Permiso");
                    alertDialogBuilder.setMessage("Para poder descargar la imagen seleccionada, es necesario que habilite el permiso.\n\nPor favor, habilitelo y vuelva a intentarlo.");
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setPositiveButton("OK", null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick returns a code other than RESULT_OK and is ignored.
        if (requestCode == SELECT_PICTURE && resultCode == Activity.RESULT_OK) {
            //Obtengo la direccion URI de la imagen seleccionada.
            Uri selectedImageUri = data.getData();

            if (modificarFoto) { //Estoy modificando una foto ya cargada
                // A replacement keeps the selected entry's existing photo number, so the upload is
                // sent for the same slot.
                uploadImage(Integer.parseInt(idReporte), Integer.parseInt(listaImagenes.get(positionFotoSeleccionada).getNumFoto()), getRealPathFromUri(selectedImageUri));
            } else { //Estoy cargando una nueva foto
                // Finds the smallest photo number from 1 to 3 that no entry uses. For example,
                // with existing numbers "1" and "3": i=1 matches, so the flag is reset; i=2
                // matches nothing, so photo 2 is uploaded and i=5 ends the loop. If all three
                // numbers are taken, nothing is uploaded.
                Boolean seguirBuscando = true;
                for(int i=1;i<4;i++) {  //Se parte de 1 ya que es el num minimo de foto
                    for(int j=0; j<listaImagenes.size(); j++) {
                        if (listaImagenes.get(j).getNumFoto().contentEquals(String.valueOf(i))) {
                            seguirBuscando = false;
                        }
                    }
                    if (seguirBuscando) {
                        uploadImage(Integer.parseInt(idReporte), i, getRealPathFromUri(selectedImageUri));
                        i=5;
                    } else {
                        // The flag is reset after each taken number, so the next candidate starts
                        // out assumed free.
                        seguirBuscando = true;
                    }
                }
            }
        }
    }

    //Obtengo el path real de la imagen en expecifico
    private String getRealPathFromUri(Uri contentUri) {
        String strPath;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            strPath = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            strPath = idx == -1 ? contentUri.getPath() : cursor.getString(idx);
            cursor.close();
        }
        return strPath;
    }

    //Paso la imagen a base 64
    private String encodeToBase64(Bitmap image) {
        String imageEncoded;
        if (image != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 keeps the most JPEG quality; the size reduction comes from the earlier
            // scaling, not from compression.
            image.compress(Bitmap.CompressFormat.JPEG,100, baos); //Compreso la foto al 100%.
            byte[] imageBytes = baos.toByteArray();
            imageEncoded = Base64.encodeToString(imageBytes,Base64.DEFAULT);
        } else imageEncoded = "";

        return imageEncoded;
    }

    //Obtengo y reduzco el tamano de la imagen, ya que por defecto ocupa mucho tamano
    // y no queremos que la foto sea tan grande
    private Bitmap getImage(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inputStream,null,options);
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        generalOptions = options;

        return scaleImage(options, uri, Constantes.ANCHO_FOTO_ACHICADA);
    }

    /**
     * Fits the longer side to wantWidth while keeping the aspect ratio. For example, a 3200x2400
     * image with wantWidth 800 gives ratios 0.25 and about 0.333. The smaller one, 0.25, wins, so
     * the output is 800x600.
     */
    private Bitmap scaleImage(BitmapFactory.Options options, Uri uri, int wantWidth) {
        Bitmap res = null;

        if (options == null) {
            options = generalOptions;
        }

        double widthRatio = (float)wantWidth / options.outWidth;
        double heightRatio = (float)wantWidth / options.outHeight;
        double ratio = Math.min(widthRatio, heightRatio);

        int dstWidth = (int) Math.round(options.outWidth * ratio);
        int dstHeight = (int) Math.round(options.outHeight * ratio);
        // A coarse subsample factor for the decoder. In the example above, floor(1/0.25)=4, and
        // nearest2pow(4) gives 1. An image already smaller than wantWidth gives a ratio above 1,
        // floor 0 and a sample of 0.
        int sample = nearest2pow((int) Math.floor(1/ratio));

        options.inJustDecodeBounds = false;
        // The decoder is given at least 1, because nearest2pow can return 0.
        options.inSampleSize = sample <= 0 ? 1 : sample;
        options.inPurgeable = true;

        try {
            InputStream inputStream = getContentResolver().openInputStream(uri);
            res = BitmapFactory.decodeStream(inputStream, null, options);
            // After the subsampled decode, the bitmap is resized to the exact target size with
            // filtering. Errors, including running out of memory, are only logged, and null is
            // returned.
            res = Bitmap.createScaledBitmap(res, dstWidth, dstHeight, true);
            inputStream.close();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Computes half the bit length of value-1, using integer division. Traces: 1 gives 0, 2 gives
     * 0, 4 gives 1 (bit length 2), 8 gives 1 (bit length 3), 16 gives 2 (bit length 4), and 0
     * gives 0.
     */
    private static int nearest2pow(int value) {
        return (value == 0 ? 0 : (32 - Integer.numberOfLeadingZeros(value - 1)) / 2);
    }

    //Hago el proceso de subida de imagenes al servidor
    private void uploadImage(final int idReporteFoto, final int numFoto, final String pathImage) {
        Log.v("json", "Inicio el envio...");
        progressDialogUploadFoto = ProgressDialog.show(this, "Enviando foto", "La carga de datos puede demorar un poco, por favor espere.");
        StringRequest postRequest = new StringRequest(Request.Method.POST, Constantes.URL_UPLOAD_FOTO_REPORTE_SUCURSAL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("json", "Termino de cargar");
                        JSONParse pj = new JSONParse(response);
                        // Parsing fills pj.success, which is compared with SUCCESS_OK to choose
                        // between the success path and the error path.
                        pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);

                        if (pj.success == Constantes.SUCCESS_OK) {
                            if (modificarFoto) { //El cambio se realizó, así que borro la imagen de la cache para que la pueda mostrar igual en el recycler
                                // The server path stays the same for a replaced slot, so the
                                // cached image under that URL is evicted; otherwise the row would
                                // keep showing the old picture.
                                MemoryCacheUtils.removeFromCache(Constantes.URL_UPLOAD_IMAGES + listaImagenes.get(positionFotoSeleccionada).getPathFoto(), ImageLoader.getInstance().getMemoryCache());
                                DiskCacheUtils.removeFromCache(Constantes.URL_UPLOAD_IMAGES + listaImagenes.get(positionFotoSeleccionada).getPathFoto(), ImageLoader.getInstance().getDiskCache());
                                // The replaced entry is removed and the new one is appended below,
                                // so a replaced photo moves to the end of the list.
                                listaImagenes.remove(positionFotoSeleccionada);
                            }
                            // Rebuilds the server path locally as images/<lowercased branch>_<date
                            // with "/" turned into "-">_<number>.jpg; for example, branch "Norte"
                            // and photo 2 end in "norte_…_2.jpg". Replacing the slashes keeps the
                            // date from adding path segments.
                            listaImagenes.add(new ShowImagesReporteMcProvider(String.valueOf(numFoto), "images/" + sucursal.toLowerCase() + "_" + fecha.replace("/", "-") + "_" + String.valueOf(numFoto) + ".jpg"));
                            mostrarMensajeSinImagen();
                            // A new adapter is built on the same list instance, so the
                            // RecyclerView redraws every row.
                            adapterImagenes = new ShowImagesReporteMcAdapter(listaImagenes);
                            adapterImagenes.setOnClickListener(ShowImagesReporteMcActivity.this);
                            recyclerFotos.setAdapter(adapterImagenes);
                            progressDialogUploadFoto.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(ShowImagesReporteMcActivity.this);
                            builder.setTitle("Foto cargada");
                            builder.setMessage("La foto fue cargada correctamente.");
                            builder.setCancelable(true);
                            builder.setPositiveButton("OK", null);
                            builder.create().show();
                        } else {
                            progressDialogUploadFoto.dismiss();
                            AlertDialog.Builder builder = new AlertDialog.Builder(ShowImagesReporteMcActivity.this);
                            builder.setTitle("Error al enviar foto");
                            // Not cancelable: the only way out is OK, which finishes the activity,
                            // so the user returns to the previous screen after a server-side
                            // failure.
                            builder.setMessage("Hubo un error en el servidor al cargar la foto del reporte.\nPor favor, intentelo nuevamente.\nCode: " + pj.success);
                            builder.setCancelable(false);
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            builder.create().show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error: " + error.getMessage());
                        progressDialogUploadFoto.dismiss();

                        CheckInternet checkInternet = new CheckInternet();
                        if (!checkInternet.isNetworkAvailable(ShowImagesReporteMcActivity.this)) {
                            checkInternet.mostrarMensajeErrorConexion(ShowImagesReporteMcActivity.this, CheckInternet.ERR_CONEXION);
                        } else {
                            if (error.getMessage() == null) {
                                checkInternet.mostrarMensajeErrorConexion(ShowImagesReporteMcActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                            } else {
                                Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The path from getRealPathFromUri is turned back into a file URI, so getImage can
                // open it through the content resolver.
                Bitmap bitmap = getImage(Uri.parse("file://" + pathImage)); //Retorna la imagen ya recortado en pixeles y tamano
                Map<String, String> params = new HashMap<String, String>();
                params.put("id_reporte", String.valueOf(idReporteFoto));
                params.put("num_foto", String.valueOf(numFoto));
                params.put("foto", encodeToBase64(bitmap));
                return params;
            }
        };
        // 15-second socket timeout with one retry; the list and delete requests use 10 seconds
        // with no retry.
        postRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(15), 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); //Esto hace que el tiempo de reacción del socket no sea tan grande
        requestQueue.add(postRequest);    //aqui ya estoy subiendo el volley con la peticion hecha
    }

    @Override
    public void onItemClick(View view, final int position) {
        //Creo el menu flotante
        PopupMenu popup = new PopupMenu(getApplicationContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_fotos, popup.getMenu());
        // The download entry is shown only when the stored role is exactly "ADMIN"; a missing role
        // reads as "" and keeps it hidden.
        if (sharedPreferences.getString("Rol", "").contentEquals("ADMIN")) {
            popup.getMenu().findItem(R.id.popup_menu_descargar_foto).setVisible(true);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.popup_menu_modificar_foto:
                        // The flag and index are stored before the permission check, because the
                        // flow continues in onActivityResult after the picker closes.
                        modificarFoto = true;
                        positionFotoSeleccionada = position;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                        }
                        return true;
                    case R.id.popup_menu_eliminar_foto:
                        mensajeEliminar(position);
                        return true;
                    case R.id.popup_menu_descargar_foto:
                        downloadUrlSeleccionada = Constantes.URL_UPLOAD_IMAGES + listaImagenes.get(position).getPathFoto();
                        // The file name is the part after the last "/", for example
                        // "images/x_1.jpg" becomes "x_1.jpg".
                        nombreImagenSeleccionada = listaImagenes.get(position).getPathFoto().substring(listaImagenes.get(position).getPathFoto().lastIndexOf("/") + 1);
                        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
                        return true;
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * On API 9 and above, it queries for the download list activity. A list size is never
     * negative, so the check passes whenever the query returns without throwing. Below API 9, or
     * on any exception, it returns false.
     */
    private boolean isDownloadManagerAvailable(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClassName("com.android.providers.download.ui", "com.android.providers.download.ui.DownloadList");
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                return list.size() >= 0;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Saves the image under Downloads/Mc/<name> in public external storage through the system
     * DownloadManager. On API 11 and above, the file is also scanned into the media library, and a
     * notification stays after completion.
     */
    private void downloadImage(String downloadUrl, String nombreImagen) {
        if(isDownloadManagerAvailable(getApplicationContext())) {
            String pathDescargasMc = "/Mc";
            final File descargaMc = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + pathDescargasMc);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle("Reportes Sucursal");
            request.setDescription("Descargando " + nombreImagen);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            // The Mc folder is created first if it does not exist; a failed mkdir is not checked.
            if (!descargaMc.isDirectory()) {
                descargaMc.mkdir();
            }
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, pathDescargasMc +"/"+ nombreImagen);
            Toast.makeText(this, "Iniciando descarga ...", Toast.LENGTH_SHORT).show();
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        } else {
            Toast.makeText(this, "No es posible iniciar la descarga en este momento. Vuelva a intentarlo.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirmation dialog that cannot be dismissed by tapping outside; only "Eliminar" goes on to
     * the server call.
     */
    private void mensajeEliminar(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Eliminar imagen");
        dialog.setMessage("¿Seguro desea eliminar la imagen seleccionada?");
        dialog.setCancelable(false);
        dialog.setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                eliminarImagen(position);
            }
        });
        dialog.setNegativeButton("Cancelar", null);
        dialog.show();
    }

    /**
     * Posts the report id and the entry's number and path. getParams reads listaImagenes at send
     * time, so position must still be valid then.
     */
    private void eliminarImagen(final int position) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Eliminando imagen", "Eliminando imagen, por favor espere.");
        StringRequest postRequest = new StringRequest(Request.Method.POST, Constantes.URL_DELETE_FOTO_REPORTE_SUCURSAL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("json", "Termino de cargar");
                        JSONParse pj = new JSONParse(response);
                        pj.parseJSON(Constantes.TABLA_ACTUAIZAR_DATOS);

                        progressDialog.dismiss();
                        if (pj.success == Constantes.SUCCESS_OK) {
                            // Evicts the cached copy before the entry is removed, because its path
                            // is needed to build the cache key.
                            MemoryCacheUtils.removeFromCache(Constantes.URL_UPLOAD_IMAGES + listaImagenes.get(position).getPathFoto(), ImageLoader.getInstance().getMemoryCache());
                            DiskCacheUtils.removeFromCache(Constantes.URL_UPLOAD_IMAGES + listaImagenes.get(position).getPathFoto(), ImageLoader.getInstance().getDiskCache());
                            listaImagenes.remove(position);
                            adapterImagenes = new ShowImagesReporteMcAdapter(listaImagenes);
                            adapterImagenes.setOnClickListener(ShowImagesReporteMcActivity.this);
                            recyclerFotos.setAdapter(adapterImagenes);
                            // Called after the removal, so deleting the last photo shows the
                            // empty-state views.
                            mostrarMensajeSinImagen();
                            Toast.makeText(getApplicationContext(), "Imagen eliminada correctamente", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Error al eliminar imagen", Toast.LENGTH_SHORT).show();
                            // On a server-side failure the screen closes after the toast instead
                            // of staying on a list that may be stale.
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error");
                        progressDialog.dismiss();

                        CheckInternet checkInternet = new CheckInternet();
                        if (!checkInternet.isNetworkAvailable(ShowImagesReporteMcActivity.this)) {
                            checkInternet.mostrarMensajeErrorConexion(ShowImagesReporteMcActivity.this, CheckInternet.ERR_CONEXION);
                        } else {
                            if (error.getMessage() == null) {
                                checkInternet.mostrarMensajeErrorConexion(ShowImagesReporteMcActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                            } else {
                                Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id_reporte", idReporte);
                params.put("num_foto", listaImagenes.get(position).getNumFoto());
                params.put("foto", listaImagenes.get(position).getPathFoto());
                return params;
            }
        };
        // A single 10-second attempt with no retries.
        postRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); //Esto hace que el tiempo de reacción del socket no sea tan grande
        requestQueue.add(postRequest);
    }

    /**
     * Posts the report id, and on success replaces listaImagenes with the parsed list and attaches
     * a fresh adapter. On a server-side failure it shows a blocking dialog whose OK finishes the
     * activity.
     */
    private void getListaImagenes() {
        Log.v("json", "Inicio el envio...");
        final ProgressDialog progressDialogCargarImagenes = ProgressDialog.show(this, "Cargando imagenes", "Obteniendo imagenes, por favor espere.");
        StringRequest postRequest = new StringRequest(Request.Method.POST, Constantes.URL_GET_FOTOS_REPORTE_SUCURSAL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("json", "Termino de cargar");
                        JSONParse pj = new JSONParse(response);
                        pj.parseJSON(Constantes.TABLA_GET_FOTOS_REPORTE_SUCURSAL);

                        progressDialogCargarImagenes.dismiss();
                        if (pj.success == Constantes.SUCCESS_OK) {
                            // The field now points at the parser's list, so later adds and removes
                            // work on that instance.
                            listaImagenes = pj.listaFotosReporteSucursal;
                            mostrarMensajeSinImagen();
                            adapterImagenes = new ShowImagesReporteMcAdapter(listaImagenes);
                            adapterImagenes.setOnClickListener(ShowImagesReporteMcActivity.this);
                            recyclerFotos.setAdapter(adapterImagenes);
                        } else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ShowImagesReporteMcActivity.this);
                            alertDialogBuilder.setTitle("Error al cargar fotos");
                            alertDialogBuilder.setMessage("Hubo un error en el servidor al obtener las fotos del reporte.\nPor favor, vuelva a intentarlo.\nCode: " + pj.success);
                            alertDialogBuilder.setCancelable(false);
                            alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.v("json", "Error: " + error.getMessage());
                        progressDialogCargarImagenes.dismiss();

                        CheckInternet checkInternet = new CheckInternet();
                        if (!checkInternet.isNetworkAvailable(ShowImagesReporteMcActivity.this)) {
                            checkInternet.mostrarMensajeErrorConexion(ShowImagesReporteMcActivity.this, CheckInternet.ERR_CONEXION);
                        } else {
                            if (error.getMessage() == null) {
                                checkInternet.mostrarMensajeErrorConexion(ShowImagesReporteMcActivity.this, CheckInternet.ERR_CONEXION_LENTA);
                            } else {
                                Toast.makeText(getApplicationContext(), "Error cargando datos: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id_reporte", idReporte);
                return params;
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)); //Esto hace que el tiempo de reacción del socket no sea tan grande
        requestQueue.add(postRequest);
    }

    /**
     * Shows the placeholder image and label only when the list is empty. It must be called after
     * every change to listaImagenes.
     */
    private void mostrarMensajeSinImagen() {
        if (listaImagenes.size() > 0) {
            imgSinImagen.setVisibility(View.GONE);
            lblSinImagen.setVisibility(View.GONE);
        } else {
            imgSinImagen.setVisibility(View.VISIBLE);
            lblSinImagen.setVisibility(View.VISIBLE);
        }
    }
}
