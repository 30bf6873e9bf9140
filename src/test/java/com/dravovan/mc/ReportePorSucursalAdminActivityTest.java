/*
 * Robolectric tests of the per-branch yearly report screen that an ADMIN opens from MainActivity.
 * The @Before method seeds two topics, two reports of sucursal1 and one of sucursal2 and a photo
 * for the second inserted report, then opens the screen and filters. filas lays the screen out and
 * flattens each shown row of the expandable list to one line of text, and the edit and delete
 * tests reach their dialogs through the popup that a long press opens. Results are checked both on
 * screen and by querying the backend with post.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One branch's reports per year (issue 8, job 3), opened from MainActivity as an ADMIN. */
public class ReportePorSucursalAdminActivityTest extends AppTest {

    private final int anio = Calendar.getInstance().get(Calendar.YEAR);
    private final int mes = Calendar.getInstance().get(Calendar.MONTH) + 1;
    /**
     * Rows read as day/month/year, topic, participants and mails; this one is the March report
     * that the seeding sends as 3/5.
     */
    private final String marzo = "05/03/" + anio + " Arte Participantes: 10 Mails: 5";
    /**
     * The sucursal1 report on day 2 of the current month; %02d pads a month such as 7 to 07.
     */
    private final String delMes = String.format("02/%02d/%d Historia Participantes: 8 Mails: 4", mes, anio);
    private MainActivity main;
    private ReportePorSucursalAdminActivity activity;
    private ExpandableListView lista;

    @Before
    public void abrir() throws Exception {
        post("tematicas/add_tematica.php", "tematica", "Arte", "tematica_nueva", "Arte");
        post("tematicas/add_tematica.php", "tematica", "Historia", "tematica_nueva", "Historia");
        // Dates go in as month/day/year, so 3/5 is 5 March and shows as 05/03.
        reporte("sucursal1", "3/5/" + anio, "Arte", "10", "5");
        reporte("sucursal1", mes + "/2/" + anio, "Historia", "8", "4");
        reporte("sucursal2", mes + "/2/" + anio, "Arte", "7", "1");
        // id_reporte 2 is the second report added above, sucursal1's on day 2 of this month, as
        // the view-images test confirms.
        post("sucursal/upload_foto_reporte_sucursal.php", "id_reporte", "2", "num_foto", "1",
                "foto", Base64.getEncoder().encodeToString(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3}));
        sesion("admin", "admin", "ADMIN", false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnReporteMcPorSucursalAdmin).performClick();
        activity = siguiente(main, ReportePorSucursalAdminActivity.class);
        lista = activity.findViewById(R.id.expLstReporteSucursalAdmin);
        Spinner sucursales = activity.findViewById(R.id.spnSucursalReportePorSucursalAdmin);
        assertEquals(View.GONE, activity.findViewById(R.id.progReportePorSucursalAdmin).getVisibility());
        // The branch spinner starts on SUCURSAL1 and the year spinner on this year, so the first
        // filter lists sucursal1's year.
        assertEquals("SUCURSAL1", sucursales.getSelectedItem());
        assertEquals(String.valueOf(anio), ((Spinner) activity.findViewById(R.id.spnAñoReportePorSucursalAdmin)).getSelectedItem());
        filtrar();
    }

    @Test
    public void muestraElAnioDeLaSucursalPorMesYBuscaPorTematica() throws Exception {
        List<String> filas = filas();
        // Twelve month headers plus the reports of the open month: only the current month starts
        // open, so one report row, or two when this month is March and both reports fall in it.
        assertEquals(12 + (mes == 3 ? 2 : 1), filas.size());
        // The current month's report sits right below its header.
        assertEquals(delMes, filas.get(filas.indexOf(mesDelAnio(mes)) + 1));

        buscar("ARTE");
        // The search ignores case: "ARTE" matches Arte and leaves only March and its report.
        assertEquals(Arrays.asList("Marzo", marzo), filas());
        buscar("");
        // After the search is cleared both months are open: twelve headers plus both reports make
        // fourteen rows.
        assertEquals(14, filas().size());
    }

    @Test
    public void modificarReporteCambiaFechaTematicaYParticipantesYMueveSusFotos() throws Exception {
        // The dialog starts from the report's own date and topic.
        AlertDialog dialogo = modificar(delMes);
        TextView fecha = dialogo.findViewById(R.id.lblFechaModificarReporteMcSucursal);
        assertEquals(String.format("02/%02d/%d", mes, anio), fecha.getText().toString());
        assertEquals("Historia", ((Spinner) dialogo.findViewById(R.id.spnTematicasModificarReporteMcSucursal)).getSelectedItem());
        // The month is zero-based as in DatePicker, so mes - 1 picks day 1 of this month.
        elegirFecha(dialogo, anio, mes - 1, 1);
        assertEquals(String.format("01/%02d/%d", mes, anio), fecha.getText().toString());
        // Choosing "Otra" uses the free-text topic, whose surrounding spaces are dropped on save,
        // giving "Cine" in the row below.
        elegirTematica(dialogo, "Otra");
        ((EditText) dialogo.findViewById(R.id.txtOtraTematicaModificarReporteMcSucursal)).setText(" Cine ");
        ((EditText) dialogo.findViewById(R.id.txtCantParticipantesModificarReporteMcSucursal)).setText("12");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String nuevo = String.format("01/%02d/%d Cine Participantes: 12 Mails: 4", mes, anio);
        // The save is asynchronous, so the list is polled until the edited row appears.
        esperar(() -> filas().contains(nuevo));
        assertFalse(dialogo.isShowing());
        assertFalse(filas().contains(delMes));
        // The report's photo is stored under a name built from branch, new date and photo number,
        // so moving the date renames it.
        assertEquals(String.format("{\"success\":1,\"reporte_sucursal\":[{\"num_foto\":\"1\",\"foto\":\"images/sucursal1_01-%02d-%d_1.jpg\"}]}", mes, anio),
                post("sucursal/get_fotos_reporte_sucursal.php", "id_reporte", "2"));
    }

    @Test
    public void eliminarReporteYVerSusFotos() throws Exception {
        // Viewing images starts ShowImagesReporteMcActivity with the report id, the branch in
        // lower case and the report date as dd/MM/yyyy.
        abrirPopup(delMes).getMenu().performIdentifierAction(R.id.popup_menu_ver_imagenes_reporte, 0);
        Intent fotos = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowImagesReporteMcActivity.class.getName(), fotos.getComponent().getClassName());
        assertEquals("2", fotos.getStringExtra("id_reporte"));
        assertEquals("sucursal1", fotos.getStringExtra("sucursal"));
        assertEquals(String.format("02/%02d/%d", mes, anio), fotos.getStringExtra("fecha"));

        // The March group is closed at first, so it must be opened before its report has a row to
        // long-press.
        abrirMes("Marzo");
        abrirPopup(marzo).getMenu().performIdentifierAction(R.id.popup_menu_eliminar_reporte, 0);
        AlertDialog confirmar = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Eliminar reporte", shadowOf(confirmar).getTitle().toString());
        confirmar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete reply is asynchronous, so the test waits for its toast.
        esperar(() -> "Reporte eliminado correctamente".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(filas().contains(marzo));
        // Querying the backend confirms the March Arte report is gone from sucursal1's year, not
        // just from the list.
        assertFalse(post("sucursal/get_reporte_mc_sucursal_anual.php", "anio", String.valueOf(anio), "sucursal", "SUCURSAL1").contains("Arte"));
    }

    @Test
    public void modificarSoloLosParticipantesGuardaConLaMismaFecha() throws Exception {
        // A date picked in a dialog that was then cancelled is not kept for the next edit.
        AlertDialog cancelado = modificar(delMes);
        elegirFecha(cancelado, anio, mes - 1, 1);
        // Cancelling must drop the date picked in this dialog.
        cancelado.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The second dialog starts again from the stored date, so only the participant count
        // changes.
        AlertDialog dialogo = modificar(delMes);
        ((EditText) dialogo.findViewById(R.id.txtCantParticipantesModificarReporteMcSucursal)).setText("12");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperarServidor(activity);
        assertFalse(dialogo.isShowing());
        assertTrue(filas().contains(String.format("02/%02d/%d Historia Participantes: 12 Mails: 4", mes, anio)));
    }

    @Test
    public void modificarReporteRechazaDatosIncompletosFechaFuturaOYaUsada() throws Exception {
        // A second report on day 1 of this month makes that date already taken for the edit below.
        reporte("sucursal1", mes + "/1/" + anio, "Arte", "6", "0");
        // Filtering again loads the new report into the list.
        filtrar();
        AlertDialog dialogo = modificar(delMes);
        EditText participantes = dialogo.findViewById(R.id.txtCantParticipantesModificarReporteMcSucursal);
        participantes.setText("");
        // Each failed check shows a toast and keeps the dialog open for the next attempt.
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("La cantidad de participantes no puede estar vacia", ShadowToast.getTextOfLatestToast());

        participantes.setText("9");
        elegirTematica(dialogo, "Otra");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("El campo otra tematica no puede estar vacio", ShadowToast.getTextOfLatestToast());

        elegirTematica(dialogo, "Arte");
        elegirFecha(dialogo, anio, mes - 1, 1);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Ya hay un reporte cargado con dicha fecha", ShadowToast.getTextOfLatestToast());

        // 1 January of next year is in the future, so a "Fecha incorrecta" dialog appears and the
        // label keeps the earlier pick.
        elegirFecha(dialogo, anio + 1, 0, 1);
        assertEquals("Fecha incorrecta", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(String.format("01/%02d/%d", mes, anio),
                ((TextView) dialogo.findViewById(R.id.lblFechaModificarReporteMcSucursal)).getText().toString());
        assertTrue(dialogo.isShowing());
        // None of the rejected saves reached the backend, since the Historia report is still
        // stored.
        assertTrue(post("sucursal/get_reporte_mc_sucursal_anual.php", "anio", String.valueOf(anio), "sucursal", "sucursal1").contains("Historia"));
    }

    @Test
    public void sucursalSinReportesLoAvisaYVaciaLaLista() throws Exception {
        ((Spinner) activity.findViewById(R.id.spnSucursalReportePorSucursalAdmin)).setSelection(2);
        filtrar();
        assertEquals("No hay datos cargados de dicha sucursal", ShadowToast.getTextOfLatestToast());
        // filtrar cleared the adapter before clicking, so a null adapter shows the screen set none
        // for the empty reply.
        assertEquals(null, lista.getExpandableListAdapter());
    }

    @Test
    public void unReporteHalladoPorLaBusquedaSeEliminaYSeModifica() throws Exception {
        // A lower-case query, where the other search test uses upper case.
        buscar("arte");
        abrirPopup(marzo).getMenu().performIdentifierAction(R.id.popup_menu_eliminar_reporte, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> "Reporte eliminado correctamente".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(filas().contains(marzo));
        // Only the matched report is deleted; sucursal1's Historia report stays.
        assertTrue(post("sucursal/get_reporte_mc_sucursal_anual.php", "anio", String.valueOf(anio), "sucursal", "SUCURSAL1").contains("Historia"));
        buscar("");
        // Clearing the search brings back the remaining report without the deleted one.
        assertTrue(filas().contains(delMes));
        assertFalse(filas().contains(marzo));

        buscar("hist");
        AlertDialog dialogo = modificar(delMes);
        // The edit dialog opened from a filtered list still gets the chosen report's data.
        assertEquals(String.format("02/%02d/%d", mes, anio),
                ((TextView) dialogo.findViewById(R.id.lblFechaModificarReporteMcSucursal)).getText().toString());
        elegirFecha(dialogo, anio, mes - 1, 1);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> filas().contains(String.format("01/%02d/%d Historia Participantes: 8 Mails: 4", mes, anio)));
    }

    // ------------------------------------------------------------------ helpers

    private void filtrar() throws Exception {
        ShadowToast.reset();
        // Clearing the adapter first lets a test see whether the filter set a new one.
        lista.setAdapter((android.widget.ExpandableListAdapter) null);
        activity.findViewById(R.id.btnFiltrarReportePorSucursalAdmin).performClick();
        esperarServidor(activity);
    }

    private void buscar(String texto) {
        ((SearchView) MenuItemCompat.getActionView(menu(activity).findItem(R.id.menu_search))).setQuery(texto, false);
    }

    /** Opens the month by a tap on its row. */
    private void abrirMes(String nombre) {
        // filas and the list's children share indexes, so a row's place in filas is also its child
        // index and flat position.
        int fila = filas().indexOf(nombre);
        lista.performItemClick(lista.getChildAt(fila), fila, lista.getItemIdAtPosition(fila));
    }

    /** Long-presses the row that shows that text and gives the popup it opened. */
    private android.widget.PopupMenu abrirPopup(String texto) {
        assertTrue(filas().contains(texto));
        // Every child showing the text is long-pressed, and the last popup opened is returned.
        for (int i = 0; i < lista.getChildCount(); i++) {
            if (texto(lista.getChildAt(i)).equals(texto)) lista.getChildAt(i).performLongClick();
        }
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Opens the edit dialog of the row that shows that text, once the topics have loaded. */
    private AlertDialog modificar(String texto) throws Exception {
        abrirPopup(texto).getMenu().performIdentifierAction(R.id.popup_menu_modificar_reporte, 0);
        // Polling covers the asynchronous topic load before the dialog is handed back.
        esperar(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.spnTematicasModificarReporteMcSucursal) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void elegirFecha(AlertDialog dialogo, int anio, int mes, int dia) throws Exception {
        dialogo.findViewById(R.id.btnEditarFechaModificarReporteMcSucursal).performClick();
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, like Calendar.MONTH.
        fecha.updateDate(anio, mes, dia);
        fecha.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> true);
    }

    private void elegirTematica(AlertDialog dialogo, String tematica) throws Exception {
        Spinner spinner = dialogo.findViewById(R.id.spnTematicasModificarReporteMcSucursal);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects the item equal to the topic; if none matches, the selection is left as it
            // was.
            if (spinner.getItemAtPosition(i).equals(tematica)) spinner.setSelection(i);
        }
        esperar(() -> true);
    }

    private String mesDelAnio(int mes) {
        // mes is 1-based, hence the index mes - 1.
        return new String[]{"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio", "Agosto",
                "Septiembre", "Octubre", "Noviembre", "Diciembre"}[mes - 1];
    }

    /** The rows the list shows: month names and, for the open months, each report's texts. */
    private List<String> filas() {
        // A 5000-pixel-high layout lets the list create a child for each row these tests read;
        // rows not laid out would be missing from getChildCount.
        medir(activity, 5000);
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) filas.add(texto(lista.getChildAt(i)));
        return filas;
    }

    private static String texto(View vista) {
        // Runs of whitespace, including line breaks between a row's texts, become single spaces,
        // giving the one-line form that marzo and delMes use.
        return textos(vista).replaceAll("\\s+", " ").trim();
    }

    /** A report as the branch's report screen sends it (fecha M/D/YYYY). */
    private static void reporte(String sucursal, String fecha, String tematica, String participantes, String mails) throws Exception {
        // otra_tematica is sent empty, so the named topic is the report's topic.
        post("sucursal/add_reporte_sucursal.php", "sucursal", sucursal, "fecha", fecha, "tematica", tematica,
                "otra_tematica", "", "cantidad_participantes", participantes, "cantidad_mails", mails);
    }
}
