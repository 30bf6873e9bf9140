package com.dravovan.mc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mcbackend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the backend replacement answers, Volley answers on the main looper. */
@RunWith(McRunner.class)
public abstract class AppTest {

    /** Runs the main looper until the condition holds (Volley's answers arrive there). */
    protected static void esperar(Callable<Boolean> condicion) throws Exception {
        esperar("tiempo agotado", condicion);
    }

    protected static void esperar(String mensaje, Callable<Boolean> condicion) throws Exception {
        long limite = System.currentTimeMillis() + 30000;
        while (!condicion.call()) {
            assertTrue(mensaje, System.currentTimeMillis() < limite);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs what is posted (a dialog's buttons answer through the main looper), then runs the main
     * looper until the Volley queues of the screen and of its fragments hold no request: Volley
     * lets a request go only once its answer has been handled on the main looper.
     */
    protected static void esperarServidor(Activity pantalla) throws Exception {
        esperar(() -> true);
        esperar("sin respuesta del servidor", () -> pedidos(pantalla) == 0);
    }

    private static int pedidos(Object pantalla) throws Exception {
        int[] pedidos = {0};
        for (Field campo : pantalla.getClass().getDeclaredFields()) {
            if (campo.getType() != RequestQueue.class) continue;
            campo.setAccessible(true);
            RequestQueue cola = (RequestQueue) campo.get(pantalla);
            if (cola != null) cola.cancelAll(pedido -> {
                pedidos[0]++;
                return false;
            });
        }
        if (pantalla instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) pantalla).getSupportFragmentManager().getFragments()) pedidos[0] += pedidos(f);
        }
        return pedidos[0];
    }

    /** Requests of the screen's own queue neither answered nor cancelled. */
    protected static int pendientes(Object pantalla) throws Exception {
        Field campo = pantalla.getClass().getDeclaredField("requestQueue");
        campo.setAccessible(true);
        int[] pendientes = {0};
        ((RequestQueue) campo.get(pantalla)).cancelAll(pedido -> {
            if (!pedido.isCanceled()) pendientes[0]++;
            return false;
        });
        return pendientes[0];
    }

    /** The app's preferences ("MC"), where LoginActivity keeps the session. */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MC", Context.MODE_PRIVATE);
    }

    /** Stores a logged-in user the way LoginActivity does. */
    protected static void sesion(String usuario, String password, String rol, boolean nuevoLayout) {
        prefs().edit()
                .putString("Usuario", usuario)
                .putString("Password", com.dravovan.mc.util.EncryptPassword.encriptarPassword(password))
                .putString("Rol", rol)
                .putBoolean("Recordar", true)
                .putBoolean("Nuevo layout", nuevoLayout)
                .commit();
    }

    /**
     * Waits until a screen of that class has been started, opens the latest such start and waits
     * for the new screen's first answers. The started screens are one list for the whole app: the
     * others in it are dropped.
     */
    protected static <T extends Activity> T siguiente(Activity desde, Class<T> clase) throws Exception {
        Intent[] abierta = {null};
        esperar("no se abrió " + clase.getSimpleName(), () -> {
            for (Intent i; (i = shadowOf(desde).getNextStartedActivity()) != null; ) {
                if (abierta[0] == null && i.getComponent() != null && i.getComponent().getClassName().equals(clase.getName())) abierta[0] = i;
            }
            return abierta[0] != null;
        });
        T pantalla = org.robolectric.Robolectric.buildActivity(clase, abierta[0]).setup().get();
        esperarServidor(pantalla);
        return pantalla;
    }

    // ---------------------------------------------------------------- backend replacement

    /** Posts a form to the backend replacement, as the app does, and returns its answer. */
    protected static String post(String ruta, String... claveValor) throws Exception {
        StringBuilder cuerpo = new StringBuilder();
        for (int i = 0; i < claveValor.length; i += 2) {
            cuerpo.append(URLEncoder.encode(claveValor[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(claveValor[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("mc.servidor") + "/cm/mc/" + ruta).openConnection();
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = con.getOutputStream()) {
            out.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
        try (InputStream in = con.getInputStream()) {
            return new String(leer(in), StandardCharsets.UTF_8);
        }
    }

    private static byte[] leer(InputStream in) throws Exception {
        ByteArrayOutputStream leido = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) leido.write(buffer, 0, n);
        return leido.toByteArray();
    }

    protected interface Paso {
        void correr() throws Exception;
    }

    /**
     * McRunner's private field with the backend replacement it runs outside the sandbox. Inside
     * the sandbox McRunner is another copy of the class, so the runner's is loaded through the
     * system class loader (mcbackend.Backend is the same class on both sides).
     */
    private static Field campoBackend() throws Exception {
        Class<?> runner = Class.forName(McRunner.class.getName(), true, ClassLoader.getSystemClassLoader());
        Field campo = runner.getDeclaredField("backend");
        campo.setAccessible(true);
        return campo;
    }

    /** The backend replacement that is running now. */
    protected static Backend backend() throws Exception {
        return (Backend) campoBackend().get(null);
    }

    /**
     * Runs the step with the backend replacement stopped (the harness has no switch for it): the
     * server McRunner started is stopped and a freshly started one put in its place after, so the
     * following tests find it as before.
     */
    protected static void apagarBackend(Paso paso) throws Exception {
        Field campo = campoBackend();
        ((Backend) campo.get(null)).stop();
        try {
            paso.correr();
        } finally {
            campo.set(null, Backend.start(URI.create(System.getProperty("mc.servidor")).getPort()));
        }
    }

    /** Width x height of the stored photo number n of a photos answer, fetched from its URL. */
    protected static String tamano(String fotos, String n) throws Exception {
        Matcher m = Pattern.compile("\"num_foto\":\"" + n + "\",\"foto\":\"([^\"]+)\"").matcher(fotos);
        assertTrue(fotos, m.find());
        byte[] jpeg;
        try (InputStream in = new URL(System.getProperty("mc.servidor") + "/cm/mc/sucursal/" + m.group(1)).openStream()) {
            jpeg = leer(in);
        }
        BitmapFactory.Options opciones = new BitmapFactory.Options();
        opciones.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opciones);
        return opciones.outWidth + "x" + opciones.outHeight;
    }

    /** A JPEG of that size in the app's cache, as a photo in the gallery. */
    protected static File imagen(String nombre, int ancho, int alto) throws Exception {
        File archivo = new File(RuntimeEnvironment.getApplication().getCacheDir(), nombre);
        try (FileOutputStream out = new FileOutputStream(archivo)) {
            Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return archivo;
    }

    // ---------------------------------------------------------------- screens

    /** Lays the view out at a phone's width and that height, so lists create their rows. */
    protected static View medir(View vista, int alto) {
        vista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(alto, View.MeasureSpec.EXACTLY));
        vista.layout(0, 0, 720, alto);
        return vista;
    }

    /** The same for the whole screen of the activity; gives its decor view. */
    protected static View medir(Activity activity, int alto) {
        return medir(activity.getWindow().getDecorView(), alto);
    }

    /** The row at that position of the list, laid out 2000 high. */
    protected static View fila(ListView lista, int posicion) {
        medir(lista, 2000);
        return lista.getChildAt(posicion);
    }

    /** The texts of each row as the list lays it out, joined by single blanks. */
    protected static List<String> filas(ListView lista) {
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) filas.add(textos(fila(lista, i)).trim().replaceAll(" +", " "));
        return filas;
    }

    /** The options menu of the activity's toolbar. */
    protected static Menu menu(Activity activity) {
        return buscarToolbar(activity.getWindow().getDecorView()).getMenu();
    }

    private static Toolbar buscarToolbar(View vista) {
        if (vista instanceof Toolbar) return (Toolbar) vista;
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                Toolbar t = buscarToolbar(((ViewGroup) vista).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The appcompat action bar (built by the activity and its fragments), once what is posted has run. */
    protected static Toolbar barra(Activity activity) throws Exception {
        esperar(() -> true);
        return activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
    }

    /** Waits until the alert dialog on top is showing with that title, and gives it. */
    protected static AlertDialog dialogo(String titulo) throws Exception {
        esperar("no se mostró " + titulo, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && titulo.contentEquals(shadowOf(d).getTitle());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Title and message of the alert dialog on top, which must be showing. */
    protected static String dialogo() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage();
    }

    protected static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    /** The texts of the view and its children, each followed by a blank. */
    protected static String textos(View vista) {
        StringBuilder b = new StringBuilder();
        juntar(vista, b);
        return b.toString();
    }

    private static void juntar(View vista, StringBuilder b) {
        if (vista instanceof TextView) b.append(((TextView) vista).getText()).append(' ');
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) juntar(((ViewGroup) vista).getChildAt(i), b);
        }
    }

    protected static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) items.add(spinner.getAdapter().getItem(i).toString());
        return items;
    }

    /** Selects the spinner's first item with that text. */
    protected static void elegir(Spinner spinner, String texto) {
        int posicion = items(spinner).indexOf(texto);
        assertTrue("no está " + texto, posicion >= 0);
        spinner.setSelection(posicion);
    }
}
