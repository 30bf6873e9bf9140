package com.dravovan.mc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravovan.mc.nuevo.NewHistorialReportesSucursalActivity;
import com.dravovan.mc.nuevo.NewMenuActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, job 6: a branch's report history, opened from the report tab's menu. */
public class NewHistorialReportesSucursalActivityTest extends AppTest {

    private static final Calendar HOY = Calendar.getInstance();
    private static final String FECHA_HOY = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(HOY.getTime());

    private NewHistorialReportesSucursalActivity historial;
    private ListView lista;

    @Test
    public void reportesDelMesYEliminarUno() throws Exception {
        sembrar();
        abrir();
        assertEquals(HOY.get(Calendar.MONTH), ((Spinner) historial.findViewById(R.id.spnMesNewHistorialResportesSucursal)).getSelectedItemPosition());
        assertEquals(Arrays.asList("1 " + FECHA_HOY + " Mails: 1 Franja horaria: 0 Bienestar Sueño",
                "2 " + FECHA_HOY + " Mails: 1 Franja horaria: 1 Deporte Fútbol"), filas());

        fila(0).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_menu_eliminar, 0);
        AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eliminar reporte", shadowOf(confirmar).getTitle().toString());
        assertEquals("¿Seguro desea eliminar el reporte seleccionado?", shadowOf(confirmar).getMessage().toString());
        confirmar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperarServidor();
        assertEquals("El reporte se elimino correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("1 " + FECHA_HOY + " Mails: 1 Franja horaria: 1 Deporte Fútbol"), filas());
        assertEquals(1, new JSONObject(post("new/reportes/get_reportes_sucursal.php", "usuario", "sucursal3",
                "mes", String.valueOf(HOY.get(Calendar.MONTH) + 1), "año", String.valueOf(HOY.get(Calendar.YEAR))))
                .getJSONArray("reporte").length());
    }

    @Test
    public void otroMesYMesSinReportes() throws Exception {
        sembrar();
        abrir();
        Spinner año = historial.findViewById(R.id.spnAñoNewHistorialResportesSucursal);
        Spinner mes = historial.findViewById(R.id.spnMesNewHistorialResportesSucursal);
        año.setSelection(0);
        mes.setSelection(4);
        filtrar();
        assertEquals("2018", año.getSelectedItem().toString());
        assertEquals(Arrays.asList("1 15/05/2018 Mails: 0 Franja horaria: 2 Arte Pintura"), filas());
        assertEquals(View.GONE, historial.findViewById(R.id.lblNoDatosNewHistorialReportesSucursal).getVisibility());

        mes.setSelection(5);
        filtrar();
        assertEquals(null, lista.getAdapter());
        assertEquals(View.VISIBLE, historial.findViewById(R.id.lblNoDatosNewHistorialReportesSucursal).getVisibility());
    }

    @Test
    public void cerrarSesionVuelveAlLogin() throws Exception {
        abrir();
        Menu opciones = buscarToolbar(historial.getWindow().getDecorView()).getMenu();
        assertTrue(opciones.findItem(R.id.new_menu_cerrar_sesion).isVisible());
        opciones.performIdentifierAction(R.id.new_menu_cerrar_sesion, 0);

        assertTrue(historial.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(historial).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences prefs = historial.getSharedPreferences("MC", Context.MODE_PRIVATE);
        assertEquals("", prefs.getString("Usuario", null));
        assertEquals(false, prefs.getBoolean("Recordar", true));
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Reports as the report tab sends them: sucursal3 twice today and once on 15/05/2018, another
     * branch today; one client of sucursal3 today.
     */
    private static void sembrar() throws Exception {
        post("new/clientes/add_cliente.php", "usuario", "sucursal3", "nombre_cliente", "Ana", "correo", "ana@x.com");
        String hoy = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(HOY.getTime());
        reporte("sucursal3", hoy, "0", "Bienestar", "Sueño");
        reporte("sucursal3", hoy, "1", "Deporte", "Fútbol");
        reporte("sucursal1", hoy, "0", "Arte", "Pintura");
        reporte("sucursal3", "05/15/2018", "2", "Arte", "Pintura");
    }

    private static void reporte(String sucursal, String fecha, String franja, String universo, String tema) throws Exception {
        post("new/reportes/add_reporte.php", "usuario", sucursal, "fecha", fecha, "franja_horaria", franja,
                "universo", universo, "tema", tema);
    }

    /** sucursal3's menu on the Reporte tab, and its options' "Historial de reportes". */
    private void abrir() throws Exception {
        sesion("sucursal3", "sucursal3", "SUCURSAL", true);
        NewMenuActivity menu = Robolectric.buildActivity(NewMenuActivity.class).setup().get();
        esperarServidor();
        menu.findViewById(R.id.navigation_reporte).performClick();
        esperar(() -> menu.findViewById(R.id.spnUniversoNewEnviarReporteSucursal) != null);
        esperarServidor();
        Menu opciones = buscarToolbar(menu.getWindow().getDecorView()).getMenu();
        assertTrue(opciones.findItem(R.id.new_menu_historial_reportes_sucursal).isVisible());
        opciones.performIdentifierAction(R.id.new_menu_historial_reportes_sucursal, 0);
        historial = siguiente(menu, NewHistorialReportesSucursalActivity.class);
        lista = historial.findViewById(R.id.lstResportesNewHistorialResportesSucursal);
        esperarServidor();
    }

    private void filtrar() throws Exception {
        historial.findViewById(R.id.btnFiltrarNewHistorialResportesSucursal).performClick();
        esperarServidor();
    }

    /** Runs what is posted, then waits until the request's progress dialog (if any) is closed. */
    private static void esperarServidor() throws Exception {
        esperar(() -> true);
        Dialog ultimo = ShadowDialog.getLatestDialog();
        if (ultimo instanceof ProgressDialog) esperar(() -> !ultimo.isShowing());
    }

    private View fila(int posicion) {
        lista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 720, 2000);
        return lista.getChildAt(posicion);
    }

    /** The texts of each row as the list lays it out, joined by blanks. */
    private List<String> filas() {
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            StringBuilder b = new StringBuilder();
            juntar(fila(i), b);
            filas.add(b.toString().trim().replaceAll(" +", " "));
        }
        return filas;
    }

    private static void juntar(View vista, StringBuilder b) {
        if (vista instanceof TextView) b.append(((TextView) vista).getText()).append(' ');
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) juntar(((ViewGroup) vista).getChildAt(i), b);
        }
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

    /** Posts a form to the backend replacement and returns its answer. */
    private static String post(String ruta, String... claveValor) throws Exception {
        StringBuilder cuerpo = new StringBuilder();
        for (int i = 0; i < claveValor.length; i += 2) {
            cuerpo.append(URLEncoder.encode(claveValor[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(claveValor[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("mc.servidor") + "/cm/mc/" + ruta).openConnection();
        con.setDoOutput(true);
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
