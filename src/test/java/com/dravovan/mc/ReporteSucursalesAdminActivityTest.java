/*
 * Seeds one January of the current year through the server scripts (a topic scheduled on two days,
 * branch reports and kiosk clients), signs in as ADMIN, opens the branch summary from the main
 * menu and checks what its filter button produces. The @Before step builds the screen and keeps
 * its list in a field. filtrar clears the last toast and the adapter before each click, and
 * assertFila renders one row through the adapter. One test checks the per-branch rows, the other a
 * month with no seeded data.
 */
package com.dravovan.mc;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** All branches in one month (issue 8, job 4), opened from MainActivity as an ADMIN. */
public class ReporteSucursalesAdminActivityTest extends AppTest {

    /**
     * Taken from the clock, so the seeded dates fall in the year the year spinner is expected to
     * show by default.
     */
    private final int anio = Calendar.getInstance().get(Calendar.YEAR);
    private ReporteSucursalesAdminActivity activity;
    private ListView lista;

    @Before
    public void abrir() throws Exception {
        // January: two topics scheduled (the objective), sucursal1 did both, sucursal2 one, sucursal3 none.
        post("tematicas/add_tematica.php", "tematica", "Arte", "tematica_nueva", "Arte");
        // Reports use M/D/YYYY, so 1/5 and 1/19 are 5 and 19 January; these two scheduled days are
        // the 2 that the percentages below are measured against.
        post("tematica_mensual/add_tematica_mensual.php", "fecha", "1/5/" + anio, "tematica", "Arte");
        post("tematica_mensual/add_tematica_mensual.php", "fecha", "1/19/" + anio, "tematica", "Arte");
        reporte("sucursal1", "1/5/" + anio, "10");
        reporte("sucursal1", "1/19/" + anio, "6");
        // Expected totals from these rows: sucursal1 has 2 reports and 10 + 6 = 16 participants,
        // sucursal2 has 1 report and 7; sucursal3 gets none and must still appear with zeros.
        reporte("sucursal2", "1/5/" + anio, "7");
        // Clients use dd/MM/yyyy, so 05/01 is the same 5 January; the mails column counts these
        // clients (2 for sucursal1, 1 for sucursal2), since the reports send an empty
        // cantidad_mails.
        cliente("sucursal1", "ana@correo.example", "05/01/" + anio);
        cliente("sucursal1", "luis@correo.example", "19/01/" + anio);
        cliente("sucursal2", "eva@correo.example", "05/01/" + anio);
        sesion("admin", "admin", "ADMIN", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reached through the admin menu button rather than built directly, so the test also
        // covers how MainActivity opens the screen.
        main.findViewById(R.id.btnReporteMcSucursalAdmin).performClick();
        activity = siguiente(main, ReporteSucursalesAdminActivity.class);
        lista = activity.findViewById(R.id.lstReporteSucursalesAdmin);
    }

    @Test
    public void cadaSucursalConSusMcParticipantesMailsYPorcentaje() throws Exception {
        assertEquals("Enero", ((Spinner) activity.findViewById(R.id.spnMesReporteSucursalesAdmin)).getSelectedItem());
        assertEquals(String.valueOf(anio), ((Spinner) activity.findViewById(R.id.spnAñoReporteSucursalesAdmin)).getSelectedItem());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutTituloReporteSucursalesAdmin).getVisibility());

        filtrar();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutTituloReporteSucursalesAdmin).getVisibility());
        assertEquals(3, lista.getAdapter().getCount());
        // 100% is 2 done out of 2 scheduled and shows green; 1 of 2 gives 50% and, like 0%, shows
        // red.
        assertFila(0, "sucursal1 2 16 2 100%", "#29A329");
        assertFila(1, "sucursal2 1 7 1 50%", "#CC0000");
        assertFila(2, "sucursal3 0 0 0 0%", "#CC0000");
    }

    @Test
    public void mesSinReportesLoAvisaYVaciaLaLista() throws Exception {
        filtrar();
        ((Spinner) activity.findViewById(R.id.spnMesReporteSucursalesAdmin)).setSelection(1);
        filtrar();
        assertEquals("No hay datos cargados para dicha fecha", ShadowToast.getTextOfLatestToast());
        assertNull(lista.getAdapter());
    }

    // ------------------------------------------------------------------ helpers

    private void filtrar() throws Exception {
        ShadowToast.reset();
        // Dropping the adapter and the last toast first means the checks that follow see only this
        // click's result.
        lista.setAdapter(null);
        activity.findViewById(R.id.btnFiltrarReporteSucursalesAdmin).performClick();
        esperarServidor(activity);
    }

    /** The texts of the row, one after another, and the colour of its percentage. */
    private void assertFila(int posicion, String textos, String color) {
        View fila = lista.getAdapter().getView(posicion, null, lista);
        int[] ids = {R.id.lblSucursalReporteSucursalesAdminAdapter, R.id.lblCantMcReporteSucursalesAdminAdapter,
                R.id.lblCantParticipantesReporteSucursalesAdminAdapter, R.id.lblCantMailsReporteSucursalesAdminAdapter,
                R.id.lblPorcentajeMcRealizadosReporteSucursalesAdminAdapter};
        StringBuilder b = new StringBuilder();
        // Joins the five labels with single spaces in column order: branch, MC count,
        // participants, mails and percentage.
        for (int id : ids) b.append(b.length() > 0 ? " " : "").append(((TextView) fila.findViewById(id)).getText());
        assertEquals(textos, b.toString());
        assertEquals(Color.parseColor(color),
                ((TextView) fila.findViewById(R.id.lblPorcentajeMcRealizadosReporteSucursalesAdminAdapter)).getCurrentTextColor());
    }

    /** A report as the branch's report screen sends it (fecha M/D/YYYY). */
    private static void reporte(String sucursal, String fecha, String participantes) throws Exception {
        post("sucursal/add_reporte_sucursal.php", "sucursal", sucursal, "fecha", fecha, "tematica", "Arte",
                "otra_tematica", "", "cantidad_participantes", participantes, "cantidad_mails", "");
    }

    /** A client as the branch's kiosk registers it, on a past day (dd/MM/yyyy). */
    private static void cliente(String sucursal, String correo, String fecha) throws Exception {
        post("sucursal/add_cliente.php", "nombre_cliente", correo, "correo", correo, "foto", "", "usuario", sucursal, "fecha", fecha);
    }
}
