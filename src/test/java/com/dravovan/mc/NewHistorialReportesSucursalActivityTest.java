/*
 * Robolectric tests of a branch's report history, NewHistorialReportesSucursalActivity. sembrar
 * stores one client and four reports through the backend. abrir then logs in as sucursal3, opens
 * the Reporte tab and picks "Historial de reportes" from its options, and keeps the history
 * activity and its list in fields. The tests check the rows of the chosen month, deleting a row
 * through a popup and a confirmation, filtering another month, and logging out back to the login
 * screen.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.dravovan.mc.nuevo.NewHistorialReportesSucursalActivity;
import com.dravovan.mc.nuevo.NewMenuActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, job 6: a branch's report history, opened from the report tab's menu. */
public class NewHistorialReportesSucursalActivityTest extends AppTest {

    private static final Calendar HOY = Calendar.getInstance();
    /**
     * The history shows dates as dd/MM/yyyy, while sembrar sends them as MM/dd/yyyy.
     */
    private static final String FECHA_HOY = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(HOY.getTime());

    private NewHistorialReportesSucursalActivity historial;
    private ListView lista;

    @Test
    public void reportesDelMesYEliminarUno() throws Exception {
        sembrar();
        abrir();
        assertEquals(HOY.get(Calendar.MONTH), ((Spinner) historial.findViewById(R.id.spnMesNewHistorialResportesSucursal)).getSelectedItemPosition());
        // Each row reads position, date, that day's mail count, time slot, universe and topic.
        // Only sucursal3's two reports of today appear, each with the one client stored today.
        assertEquals(Arrays.asList("1 " + FECHA_HOY + " Mails: 1 Franja horaria: 0 Bienestar Sueño",
                "2 " + FECHA_HOY + " Mails: 1 Franja horaria: 1 Deporte Fútbol"), filas(lista));

        // This popup uses popup_menu_eliminar, not the new menu's popup ids.
        fila(lista, 0).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_menu_eliminar, 0);
        // The confirmation is a framework AlertDialog, so its shadow gives the title and message.
        AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eliminar reporte", shadowOf(confirmar).getTitle().toString());
        assertEquals("¿Seguro desea eliminar el reporte seleccionado?", shadowOf(confirmar).getMessage().toString());
        confirmar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperarServidor(historial);
        assertEquals("El reporte se elimino correctamente", ShadowToast.getTextOfLatestToast());
        // The first number is the row's position, not an id: the Fútbol report moves up to 1.
        assertEquals(Arrays.asList("1 " + FECHA_HOY + " Mails: 1 Franja horaria: 1 Deporte Fútbol"), filas(lista));
        // The backend keeps one report of this month for sucursal3, and the other branch's report
        // of today does not count.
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
        // Position 0 of the year spinner is 2018, as the assertion after the filter confirms.
        año.setSelection(0);
        // Position 4 is May.
        mes.setSelection(4);
        filtrar();
        assertEquals("2018", año.getSelectedItem().toString());
        // No client was stored on 15/05/2018, so that report shows 0 mails.
        assertEquals(Arrays.asList("1 15/05/2018 Mails: 0 Franja horaria: 2 Arte Pintura"), filas(lista));
        // The no-data label is hidden while there are rows.
        assertEquals(View.GONE, historial.findViewById(R.id.lblNoDatosNewHistorialReportesSucursal).getVisibility());

        // June 2018 has no reports, so the adapter is cleared and the label is shown.
        mes.setSelection(5);
        filtrar();
        assertEquals(null, lista.getAdapter());
        assertEquals(View.VISIBLE, historial.findViewById(R.id.lblNoDatosNewHistorialReportesSucursal).getVisibility());
    }

    @Test
    public void cerrarSesionVuelveAlLogin() throws Exception {
        // No seeding is needed, because logging out does not depend on any report.
        abrir();
        Menu opciones = menu(historial);
        assertTrue(opciones.findItem(R.id.new_menu_cerrar_sesion).isVisible());
        opciones.performIdentifierAction(R.id.new_menu_cerrar_sesion, 0);

        assertTrue(historial.isFinishing());
        siguiente(historial, LoginActivity.class);
        SharedPreferences prefs = historial.getSharedPreferences("MC", Context.MODE_PRIVATE);
        // The defaults, null and true, differ from the expected values, so the test fails if
        // logout did not write either key.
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
        // Formats the date as MM/dd/yyyy, as the javadoc says the report tab sends dates.
        String hoy = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(HOY.getTime());
        reporte("sucursal3", hoy, "0", "Bienestar", "Sueño");
        reporte("sucursal3", hoy, "1", "Deporte", "Fútbol");
        reporte("sucursal1", hoy, "0", "Arte", "Pintura");
        // The only report of May 2018, at time slot 2.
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
        esperarServidor(menu);
        menu.findViewById(R.id.navigation_reporte).performClick();
        // Waits until the report fragment's universe spinner exists before using the options menu.
        esperar(() -> menu.findViewById(R.id.spnUniversoNewEnviarReporteSucursal) != null);
        esperarServidor(menu);
        Menu opciones = menu(menu);
        assertTrue(opciones.findItem(R.id.new_menu_historial_reportes_sucursal).isVisible());
        opciones.performIdentifierAction(R.id.new_menu_historial_reportes_sucursal, 0);
        // The history activity started from the menu.
        historial = siguiente(menu, NewHistorialReportesSucursalActivity.class);
        lista = historial.findViewById(R.id.lstResportesNewHistorialResportesSucursal);
    }

    private void filtrar() throws Exception {
        // Clicks the filter for the spinners' current month and year, then waits for the reload.
        historial.findViewById(R.id.btnFiltrarNewHistorialResportesSucursal).performClick();
        esperarServidor(historial);
    }
}
