package com.dravovan.mc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, job 5: the branch's daily draw among today's registered clients. */
public class SorteoDiarioSucursalActivityTest extends AppTest {

    @Test
    public void sorteaEntreLosClientesDeHoySinRepetir() throws Exception {
        cliente("Ana", "ana@correo.com", "sucursal1");
        cliente("Beto", "beto@correo.com", "sucursal1");
        cliente("Carla", "carla@correo.com", "sucursal2");
        SorteoDiarioSucursalActivity sorteo = abrir();

        String primero = sortear(sorteo);
        String segundo = sortear(sorteo);
        assertEquals(new HashSet<>(Arrays.asList("Ana\nana@correo.com", "Beto\nbeto@correo.com")),
                new HashSet<>(Arrays.asList(primero, segundo)));
        assertEquals(Arrays.asList("1 " + primero, "2 " + segundo), ganadores(sorteo));

        sorteo.findViewById(R.id.btnIniciarSorteoDiarioSucursal).performClick();
        assertEquals("Lista vacia\nNo hay mas participantes cargados en la lista del dia de hoy.", dialogo());
    }

    @Test
    public void sinClientesHoyLoDice() throws Exception {
        cliente("Carla", "carla@correo.com", "sucursal2");
        SorteoDiarioSucursalActivity sorteo = abrir();
        assertEquals("No se encuentran datos cargados para dicha fecha", ShadowToast.getTextOfLatestToast());

        sorteo.findViewById(R.id.btnIniciarSorteoDiarioSucursal).performClick();
        assertEquals("Lista vacia\nNo hay mas participantes cargados en la lista del dia de hoy.", dialogo());
        assertEquals(0, ganadores(sorteo).size());
    }

    // ---------------------------------------------------------------- helpers

    /** MainActivity of a branch user (as the kiosk opens it) and its daily draw button. */
    private static SorteoDiarioSucursalActivity abrir() throws Exception {
        sesion("sucursal1", "sucursal1", "SUCURSAL", false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.btnSorteoDiarioSucursal).performClick();
        SorteoDiarioSucursalActivity sorteo = siguiente(menu, SorteoDiarioSucursalActivity.class);
        esperar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        return sorteo;
    }

    /** Taps "Iniciar", waits for the draw (about 3 s) and returns the winner's dialog text. */
    private static String sortear(SorteoDiarioSucursalActivity sorteo) throws Exception {
        sorteo.findViewById(R.id.btnIniciarSorteoDiarioSucursal).performClick();
        AlertDialog progreso = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progreso instanceof ProgressDialog);
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != progreso);
        AlertDialog ganador = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ganador", shadowOf(ganador).getTitle().toString());
        return shadowOf(ganador).getMessage().toString();
    }

    /** The winners' list as shown: number, name and e-mail. */
    private static List<String> ganadores(SorteoDiarioSucursalActivity sorteo) {
        ListView lista = sorteo.findViewById(R.id.lstGanadoresSorteoDiarioSucursal);
        ListAdapter adapter = lista.getAdapter();
        List<String> filas = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View fila = adapter.getView(i, null, lista);
            filas.add(texto(fila, R.id.lblNumeroClienteSorteoDiarioAdapter) + " " + texto(fila, R.id.lblNombreClienteSorteoDiarioAdapter)
                    + "\n" + texto(fila, R.id.lblCorreoClienteSorteoDiarioAdapter));
        }
        return filas;
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    private static String dialogo() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        return shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage();
    }

    /** Registers a client today, as a branch's kiosk sends it. */
    private static void cliente(String nombre, String correo, String sucursal) throws Exception {
        assertEquals("{\"success\":1}", post("sucursal/add_cliente.php", "nombre_cliente", nombre, "correo", correo, "foto", "", "usuario", sucursal));
    }

    /** Posts a form to the backend, as the app does, and returns its answer. */
    private static String post(String ruta, String... claveValor) throws Exception {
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
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream leido = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) leido.write(buffer, 0, n);
            return new String(leido.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
