/*
 * Drives the three admin report tabs of NewMenuActivity under Robolectric against the test
 * backend. Each test seeds report and client rows through AppTest's post, opens a tab with
 * abrirTab, sets the year, month or branch filters and clicks the filter button, then reads list
 * rows, chart data sets and toasts. The loaders cargarMesNuevoLayout and cargarMesViejoLayout
 * write into the current month, so the expected counts match the month the tabs open on. Several
 * tests call both loaders, so the numbers shown add up rows from the two layouts. The helpers dia,
 * formateado and textos turn seeded dates and shown values into plain strings for assertEquals.
 */
package com.dravovan.mc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravovan.mc.nuevo.NewMenuActivity;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The new layout's three admin report tabs (issue 10), opened from NewMenuActivity's bottom bar. */
public class NewReportesAdminTabsTest extends AppTest {

    /**
     * One snapshot of the current date shared by every test, so the dates the loaders post and the
     * month and year picked in the spinners all come from the same instant.
     */
    private static final Calendar HOY = Calendar.getInstance();
    /**
     * Zero-based month, used both as the month spinner's position and as this month's chart entry
     * index; dia adds one to print it.
     */
    private static final int MES = HOY.get(Calendar.MONTH);
    /**
     * Year as text, matched against the year spinner's entries by elegir and compared with the
     * line chart's data-set label.
     */
    private static final String AÑO = String.valueOf(HOY.get(Calendar.YEAR));

    /**
     * Monthly summary: one row per branch for the chosen month, with the MCs of both layouts; a
     * month without reports empties it.
     */
    @Test
    public void resumenMensualPorSucursal() throws Exception {
        // Loaded before the tab opens, so the first query already sees sucursal3's two clients and
        // two reports.
        cargarMesNuevoLayout();
        NewMenuActivity menu = abrirTab(R.id.navigation_admin_reporte_mensual);
        ListView lista = menu.findViewById(R.id.lstReporteSucursalesAdmin);
        // Year and month are set before the filter click; the month spinner takes MES directly as
        // its position.
        elegir(menu.findViewById(R.id.spnAñoReporteSucursalesAdmin), AÑO);
        ((Spinner) menu.findViewById(R.id.spnMesReporteSucursalesAdmin)).setSelection(MES);
        menu.findViewById(R.id.btnFiltrarReporteSucursalesAdmin).performClick();
        esperarServidor(menu);
        // With only the new layout's data there are three rows: sucursal1 shows zeros, and
        // sucursal3 shows its two reports, no participants and its two clients.
        assertEquals(3, lista.getAdapter().getCount());
        assertEquals("sucursal1 0 0 0 100%", textos(lista, 0));
        assertEquals("sucursal3 2 0 2 100%", textos(lista, 2));

        // Adds the old layout's rows to the same month without reopening the tab; the same list
        // view is refilled by the next filter click.
        cargarMesViejoLayout();
        menu.findViewById(R.id.btnFiltrarReporteSucursalesAdmin).performClick();
        esperarServidor(menu);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layoutTituloReporteSucursalesAdmin).getVisibility());
        assertEquals(4, lista.getAdapter().getCount());
        // Centro's 13 is the 10 + 3 participants of its two reports, and it registered no clients;
        // sucursal1's 12 is 5 + 7, with its three clients.
        assertEquals("Centro 2 13 0 100%", textos(lista, 0));
        assertEquals("sucursal1 2 12 3 100%", textos(lista, 1));
        // sucursal2 sent one report against the two scheduled topics and is the only row under
        // 100%.
        assertEquals("sucursal2 1 4 1 50%", textos(lista, 2));
        // sucursal3 keeps its earlier values because it has only new-layout data.
        assertEquals("sucursal3 2 0 2 100%", textos(lista, 3));

        // 2018 holds no seeded data, so the filter answers empty: the adapter is set to null
        // rather than left with the previous rows, and a toast explains why.
        elegir(menu.findViewById(R.id.spnAñoReporteSucursalesAdmin), "2018");
        menu.findViewById(R.id.btnFiltrarReporteSucursalesAdmin).performClick();
        esperarServidor(menu);
        assertNull(lista.getAdapter());
        assertEquals("No hay datos cargados para dicha fecha", ShadowToast.getTextOfLatestToast());
    }

    /** Charts: MC and mails per month of the year, and the branches' share for the month, from both layouts. */
    @Test
    public void graficosDelMes() throws Exception {
        cargarMesNuevoLayout();
        // Opening the tab alone fills the three charts for the current month, before any filter
        // click.
        NewMenuActivity menu = abrirTab(R.id.navigation_admin_reporte_grafico);
        BarChart barras = menu.findViewById(R.id.barChartMcRealizados);
        LineChart lineas = menu.findViewById(R.id.lineChartCantMails);
        PieChart torta = menu.findViewById(R.id.pieChartPartSucursales);
        // With only the new layout loaded, this month's bar and line entries are sucursal3's two
        // reports and two clients.
        assertEquals("2", formateado(barras.getData().getDataSetByIndex(0), MES));
        assertEquals("2", formateado(lineas.getData().getDataSetByIndex(0), MES));
        assertEquals("33,3%", formateado(torta.getData().getDataSetByIndex(0), 0));

        cargarMesViejoLayout();
        // The charts take the old layout's rows only once the filter is clicked again.
        menu.findViewById(R.id.btnFiltrarReporteGrafico).performClick();
        esperarServidor(menu);
        DataSet<?> mc = barras.getData().getDataSetByIndex(0);
        // The bar set holds one entry per month from January up to this month, so its size is MES
        // + 1 and the entry at index MES sits at x = MES.
        assertEquals(MES + 1, mc.getEntryCount());
        assertEquals(MES, mc.getEntryForIndex(MES).getX(), 0f);
        // Seven reports this month: the old layout's 2 + 2 + 1 plus sucursal3's 2 from the new
        // layout.
        assertEquals("7", formateado(mc, MES));
        // Earlier months got no rows, so index 0 formats as 0; when MES is 0, index 0 is this
        // month and the check is skipped.
        if (MES > 0) assertEquals("0", formateado(mc, 0));

        DataSet<?> mails = lineas.getData().getDataSetByIndex(0);
        assertEquals(AÑO, mails.getLabel());
        // Six clients this month: sucursal1's 3 and sucursal2's 1 from the old layout, plus
        // sucursal3's 2.
        assertEquals("6", formateado(mails, MES));

        DataSet<?> parte = torta.getData().getDataSetByIndex(0);
        assertEquals("Cumplieron objetivo", ((PieEntry) parte.getEntryForIndex(0)).getLabel());
        // Three of the four summary rows reach 100% and sucursal2 does not, which matches the
        // 75,0% and 25,0% split.
        assertEquals("75,0%", formateado(parte, 0));
        assertEquals("No cumplieron objetivo", ((PieEntry) parte.getEntryForIndex(1)).getLabel());
        assertEquals("25,0%", formateado(parte, 1));
        // The pie's third entry formats as an empty string, so that slice prints no value.
        assertEquals("", formateado(parte, 2));
    }

    /** A month without reports says so and leaves no chart of the month shown before. */
    @Test
    public void graficosSinDatosSeVacian() throws Exception {
        cargarMesViejoLayout();
        NewMenuActivity menu = abrirTab(R.id.navigation_admin_reporte_grafico);
        PieChart torta = menu.findViewById(R.id.pieChartPartSucursales);
        // The pie must hold data first, so its null after the empty query proves the charts were
        // cleared rather than never filled.
        assertNotNull(torta.getData());

        elegir(menu.findViewById(R.id.spnAñoReporteGrafico), "2018");
        menu.findViewById(R.id.btnFiltrarReporteGrafico).performClick();
        esperarServidor(menu);

        assertEquals("No hay datos cargados para la fecha seleccionada", ShadowToast.getTextOfLatestToast());
        // All three charts drop their data, not only the pie.
        assertNull(torta.getData());
        assertNull(((BarChart) menu.findViewById(R.id.barChartMcRealizados)).getData());
        assertNull(((LineChart) menu.findViewById(R.id.lineChartCantMails)).getData());
    }

    /** Backend down on a phone without network: the no-connection dialog, and the charts emptied. */
    @Test
    public void graficosSinConexion() throws Exception {
        cargarMesViejoLayout();
        NewMenuActivity menu = abrirTab(R.id.navigation_admin_reporte_grafico);
        PieChart torta = menu.findViewById(R.id.pieChartPartSucursales);
        assertNotNull(torta.getData());

        // The click runs inside apagarBackend, and the ConnectivityManager shadow reports no
        // active network, so the failure takes the no-connection path.
        apagarBackend(() -> {
            shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            menu.findViewById(R.id.btnFiltrarReporteGrafico).performClick();
            esperarServidor(menu);
        });

        // dialogo checks for a dialog whose title is this string resource.
        dialogo(menu.getString(R.string.str_titulo_error_conexion));
        // The failed request also clears the pie that held data before.
        assertNull(torta.getData());
    }

    /** Per branch: the chosen branch's new-layout reports of the month, or the no-data text. */
    @Test
    public void reportesDeLaSucursalElegida() throws Exception {
        // After this switch the branch spinner lists two entries.
        post("user/change_usuario_layout.php", "nombre_usuario", "sucursal1", "nuevo_layout", "1");
        post("new/clientes/add_cliente.php", "usuario", "sucursal3", "nombre_cliente", "Ana", "correo", "ana@x.com");
        post("new/clientes/add_cliente.php", "usuario", "sucursal3", "nombre_cliente", "Luis", "correo", "luis@x.com");
        // Reports are posted with MM/dd/yyyy dates in Locale.US, the same pattern the loaders use.
        String hoy = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(HOY.getTime());
        post("new/reportes/add_reporte.php", "usuario", "sucursal3", "fecha", hoy, "franja_horaria", "1",
                "universo", "Bienestar", "tema", "Respiración");
        // sucursal1's report on the same day must not show up when SUCURSAL3 is filtered.
        post("new/reportes/add_reporte.php", "usuario", "sucursal1", "fecha", hoy, "franja_horaria", "0",
                "universo", "Ventas", "tema", "Cierre");

        NewMenuActivity menu = abrirTab(R.id.navigation_admin_reporte_sucursal);
        Spinner sucursal = menu.findViewById(R.id.spnSucursalNewReportesSucursalAdminFragment);
        TextView sinDatos = menu.findViewById(R.id.txtNoDatosNewReportesSucursalAdminFragment);
        ListView lista = menu.findViewById(R.id.lstReportesNewReportesSucursalAdminFragment);
        assertEquals(2, sucursal.getAdapter().getCount());

        // The spinner shows branch names in upper case, so elegir looks for SUCURSAL3 rather than
        // the posted sucursal3.
        elegir(sucursal, "SUCURSAL3");
        menu.findViewById(R.id.btnFiltrarNewAgendaFragment).performClick();
        esperarServidor(menu);

        assertEquals(View.GONE, sinDatos.getVisibility());
        // Only sucursal3's report of today appears, because the filter leaves out sucursal1's.
        assertEquals(1, lista.getAdapter().getCount());
        // The row shows the date as dd/MM/yyyy although it was posted as MM/dd/yyyy, so the
        // expected text is formatted again from HOY.
        String dia = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(HOY.getTime());
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals(dia, texto(fila, R.id.lblFechaNewReportesSucursalAdminFragmentAdapter));
        // Turno shows the posted franja_horaria value unchanged.
        assertEquals("1", texto(fila, R.id.lblTurnoNewReportesSucursalAdminFragmentAdapter));
        assertEquals("Bienestar", texto(fila, R.id.lblUniversoNewReportesSucursalAdminFragmentAdapter));
        assertEquals("Respiración", texto(fila, R.id.lblTemaNewReportesSucursalAdminFragmentAdapter));
        // The mail count 2 is the two clients sucursal3 registered before the report.
        assertEquals("2", texto(fila, R.id.lblCantMailsNewReportesSucursalAdminFragmentAdapter));

        // In this tab a year without reports empties the adapter and shows the no-data text
        // instead of a toast.
        elegir(menu.findViewById(R.id.spnAñoNewReportesSucursalAdminFragment), "2018");
        menu.findViewById(R.id.btnFiltrarNewAgendaFragment).performClick();
        esperarServidor(menu);
        assertNull(lista.getAdapter());
        assertEquals(View.VISIBLE, sinDatos.getVisibility());
    }

    /** Turned while the branches are still coming: only the turned screen takes its answer. */
    @Test
    public void girarMientrasLleganLasSucursales() throws Exception {
        sesion("nuevo", "nuevo", "ADMIN", true);
        ActivityController<NewMenuActivity> menu = Robolectric.buildActivity(NewMenuActivity.class).setup();
        esperarServidor(menu.get());
        Fragment sucursales;
        // The tab click, the wait for the branch spinner and the recreate all run while holding
        // the monitor of backend(), so, as the title says, the branch list is still on its way
        // when the activity is recreated.
        synchronized (backend()) {
            menu.get().findViewById(R.id.navigation_admin_reporte_sucursal).performClick();
            esperar(() -> menu.get().findViewById(R.id.spnSucursalNewReportesSucursalAdminFragment) != null);
            // The fragment that started the request is kept so its pending work can be awaited
            // after recreation.
            sucursales = menu.get().getSupportFragmentManager().findFragmentById(R.id.menuFragment);
            menu.recreate();
        }
        // First waits until the old fragment has nothing pending, then for the recreated
        // activity's own requests.
        esperar(() -> pendientes(sucursales) == 0);
        esperarServidor(menu.get());
        // The recreated screen's spinner has an adapter, so the branch answer reached the new
        // fragment.
        assertNotNull(((Spinner) menu.get().findViewById(R.id.spnSucursalNewReportesSucursalAdminFragment)).getAdapter());
    }

    /** The two new tabs keep the admin's options of the tabs beside them: Usuarios and Layout anterior. */
    @Test
    public void menuDeOpcionesDeLasPestañasNuevas() throws Exception {
        // Each tab gets a fresh activity, because abrirTab builds a new one on every call.
        for (int tab : new int[]{R.id.navigation_admin_reporte_mensual, R.id.navigation_admin_reporte_grafico}) {
            NewMenuActivity menu = abrirTab(tab);
            Menu opciones = new RoboMenu(menu);
            // Fills a RoboMenu through the options panel callback, so item visibility and titles
            // can be read without a real action bar.
            menu.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, opciones);

            assertTrue(opciones.findItem(R.id.new_menu_usuarios).isVisible());
            MenuItem cambiarLayout = opciones.findItem(R.id.new_menu_cambiar_layout);
            assertTrue(cambiarLayout.isVisible());
            assertEquals("Layout anterior", cambiarLayout.getTitle().toString());
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The new-layout ADMIN's menu, with the given bottom-bar tab clicked and its answers in. */
    private static NewMenuActivity abrirTab(int tab) throws Exception {
        // The session is set before the activity is built, so the menu starts as this new-layout
        // ADMIN.
        sesion("nuevo", "nuevo", "ADMIN", true);
        NewMenuActivity menu = Robolectric.buildActivity(NewMenuActivity.class).setup().get();
        // The first wait covers what the menu loads on start and the second covers the tab's own
        // query, so callers get a tab already showing data.
        esperarServidor(menu);
        menu.findViewById(tab).performClick();
        esperarServidor(menu);
        return menu;
    }

    /** This month in the new layout's data: sucursal3 registers two clients today and sends two reports. */
    private static void cargarMesNuevoLayout() throws Exception {
        String hoy = new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(HOY.getTime());
        for (String correo : new String[]{"ana@x.com", "luis@x.com"}) {
            post("new/clientes/add_cliente.php", "usuario", "sucursal3", "nombre_cliente", "Cliente", "correo", correo);
        }
        // Two reports on the same day, in franjas 0 and 1, both for sucursal3, give the new layout
        // a count of 2 for the month.
        for (String franja : new String[]{"0", "1"}) {
            post("new/reportes/add_reporte.php", "usuario", "sucursal3", "fecha", hoy, "franja_horaria", franja,
                    "universo", "Bienestar", "tema", "Sueño");
        }
    }

    /**
     * This month in the old layout's data, which the summary and the charts read: two topics
     * scheduled; reports Centro 2, sucursal1 2, sucursal2 1, sucursal3 none; clients registered
     * today, sucursal1 3 and sucursal2 1.
     */
    private static void cargarMesViejoLayout() throws Exception {
        // Two topics are scheduled on days 3 and 10 of this month; every report below cites Tema
        // A.
        post("tematica_mensual/add_tematica_mensual.php", "fecha", dia(3), "tematica", "Tema A");
        post("tematica_mensual/add_tematica_mensual.php", "fecha", dia(10), "tematica", "Tema B");
        // Participants are 10 and 3 for Centro, 5 and 7 for sucursal1 and 4 for sucursal2; the
        // sums 13, 12 and 4 are what the summary rows show.
        reporte("Centro", 1, 10);
        reporte("Centro", 2, 3);
        reporte("sucursal1", 1, 5);
        reporte("sucursal1", 2, 7);
        reporte("sucursal2", 1, 4);
        // These clients go through the old layout's sucursal/add_cliente.php, not the new clientes
        // endpoint.
        for (String correo : new String[]{"a@x.com", "b@x.com", "c@x.com"}) {
            post("sucursal/add_cliente.php", "usuario", "sucursal1", "nombre_cliente", "Cliente", "correo", correo);
        }
        post("sucursal/add_cliente.php", "usuario", "sucursal2", "nombre_cliente", "Cliente", "correo", "d@x.com");
    }

    /**
     * Each old-layout report cites topic Tema A on the given day of this month.
     */
    private static void reporte(String sucursal, int dia, int participantes) throws Exception {
        post("sucursal/add_reporte_sucursal.php", "sucursal", sucursal, "fecha", dia(dia), "tematica", "Tema A",
                "cantidad_participantes", String.valueOf(participantes));
    }

    /** A day of this month as M/d/yyyy. */
    private static String dia(int dia) {
        // Month and day are not zero-padded: MES 0 and day 10 give 1/10/ followed by AÑO.
        return (MES + 1) + "/" + dia + "/" + AÑO;
    }

    /** The value of the entry as the chart writes it. */
    private static String formateado(DataSet<?> set, int i) {
        // Looks the entry up by position in the set, not by x value; for the bar set the two
        // coincide.
        Entry entry = set.getEntryForIndex(i);
        // Calls the set's MPAndroidChart value formatter with data-set index 0 and no viewport
        // handler, so the string is the formatter's own text, percent sign and decimal separator
        // included.
        return set.getValueFormatter().getFormattedValue(entry.getY(), entry, 0, null);
    }

    /** The texts of a row as the list's adapter draws it, joined by blanks. */
    private static String textos(ListView lista, int fila) {
        // getView with a null convertView inflates a fresh row, and the text joined by AppTest's
        // textos(View) is trimmed so no blank remains at either end.
        return textos(lista.getAdapter().getView(fila, null, lista)).trim();
    }
}
