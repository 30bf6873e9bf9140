/*
 * Robolectric tests of the chart screen that an ADMIN reaches from MainActivity. The @Before
 * method seeds a topic, two scheduled dates, branch reports and client sign-ups relative to the
 * current month, opens the screen through its MainActivity button and keeps the bar, pie and line
 * charts. Tests then read chart data through each data set's value formatter, save each chart as a
 * PNG, filter to an empty month, refuse the write permission and cut the network.
 * servidorAlcanzable changes JVM-wide proxy properties, so the test that turns it off restores it
 * in a finally block.
 */
package com.dravovan.mc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.Spinner;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Charts (issue 8, job 5), opened from MainActivity as an ADMIN, read through the stand-in charts. */
public class ReporteGraficoActivityTest extends AppTest {

    private final int anio = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Calendar.MONTH is zero-based, so the +1 gives 1 for January through 12 for December.
     */
    private final int mes = Calendar.getInstance().get(Calendar.MONTH) + 1;
    /** Another month of the year with reports: January, or February when this is January. */
    private final int otroMes = mes == 1 ? 2 : 1;
    private ReporteGraficoActivity activity;
    private Chart<?> barras, torta, lineas;

    @Before
    public void abrir() throws Exception {
        // This month: two topics scheduled; sucursal1 and sucursal3 meet the objective, sucursal2 does one MC.
        post("tematicas/add_tematica.php", "tematica", "Arte", "tematica_nueva", "Arte");
        // Two scheduled dates this month; a branch with two reports this month counts as meeting
        // the objective, as the pie assertions below expect.
        post("tematica_mensual/add_tematica_mensual.php", "fecha", mes + "/1/" + anio, "tematica", "Arte");
        post("tematica_mensual/add_tematica_mensual.php", "fecha", mes + "/2/" + anio, "tematica", "Arte");
        reporte("sucursal1", mes + "/1/" + anio);
        reporte("sucursal1", mes + "/2/" + anio);
        reporte("sucursal3", mes + "/1/" + anio);
        reporte("sucursal3", mes + "/2/" + anio);
        // sucursal2 sends one report, so it took part without meeting the objective.
        reporte("sucursal2", mes + "/1/" + anio);
        // This single report in the other month is the only bar value outside the current month.
        reporte("sucursal1", otroMes + "/3/" + anio);
        // Client dates are dd/MM/yyyy: two sign-ups fall in the other month and one in this month,
        // which become the line chart's 2 and 1.
        cliente("ana@correo.example", String.format("03/%02d/%d", otroMes, anio));
        cliente("luis@correo.example", String.format("03/%02d/%d", otroMes, anio));
        cliente("eva@correo.example", String.format("01/%02d/%d", mes, anio));
        sesion("admin", "admin", "ADMIN", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnReporteGraficoAdmin).performClick();
        // siguiente returns the activity that the button started.
        activity = siguiente(main, ReporteGraficoActivity.class);
        barras = activity.findViewById(R.id.barChartMcRealizados);
        torta = activity.findViewById(R.id.pieChartPartSucursales);
        lineas = activity.findViewById(R.id.lineChartCantMails);
    }

    @Test
    public void mcYMailsPorMesYSucursalesDelMesConValoresFormateados() {
        assertEquals(String.valueOf(anio), ((Spinner) activity.findViewById(R.id.spnAñoReporteGrafico)).getSelectedItem());
        // The month spinner is zero-based, so this month sits at position mes - 1.
        assertEquals(mes - 1, ((Spinner) activity.findViewById(R.id.spnMesReporteGrafico)).getSelectedItemPosition());

        // Bars count reports per month: one in the other month and five this month (two from
        // sucursal1, two from sucursal3, one from sucursal2).
        assertEquals(porMes("1", "5"), valores(barras));
        // Lines count client sign-ups per month, not the reports' mail field, which is 0 in every
        // seeded report.
        assertEquals(porMes("2", "1"), valores(lineas));
        assertEquals(String.valueOf(anio), lineas.getData().getDataSetByIndex(0).getLabel());
        // Two of three branches met the objective and one did not, so 2/3 is written 66,7% and 1/3
        // 33,3% with a decimal comma; every seeded branch sent a report this month, and that empty
        // third slice is written as an empty string.
        assertEquals(Arrays.asList("66,7%", "33,3%", ""), valores(torta));
        List<String> porciones = new ArrayList<>();
        // The slices' labels are read from the first data set's entries in order.
        for (int i = 0; i < 3; i++) porciones.add(((PieEntry) torta.getData().getDataSetByIndex(0).getEntryForIndex(i)).getLabel());
        assertEquals(Arrays.asList("Cumplieron objetivo", "No cumplieron objetivo", "No realizaron MC"), porciones);
    }

    @Test
    public void cadaGraficoSeGuardaComoImagen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Laying the screen out at 3000 pixels gives the charts a size to draw into before they
        // are saved.
        medir(activity, 3000);
        File carpeta = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Mc");
        // As on a device, Download lies under the external storage root (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStorageDirectory(carpeta.getParentFile().getParentFile().toPath());
        // The selected month's text becomes part of the pie chart's file name.
        String mesTexto = ((Spinner) activity.findViewById(R.id.spnMesReporteGrafico)).getSelectedItem().toString();

        activity.findViewById(R.id.btnDescargarGraficoMcRealizados).performClick();
        // Only the first save's toast is checked; the other two saves are checked through their
        // files.
        assertEquals("Se guardo el grafico en la carpeta de Mc", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btnDescargarGraficoPartSucursales).performClick();
        activity.findViewById(R.id.btnDescargarGraficoCantMails).performClick();
        // Only the pie chart's file name carries the month; the bar and line names carry just the
        // year.
        for (String nombre : new String[]{"MC-Realizados-" + anio, "Part-Sucursales-" + mesTexto + "-" + anio, "Cant-Mails-" + anio}) {
            // File.length returns 0 for a missing file, so a positive length shows each PNG was
            // written.
            assertTrue(nombre, new File(carpeta, nombre + ".png").length() > 0);
        }
    }

    @Test
    public void mesSinReportesVaciaLosTresGraficos() throws Exception {
        // Steps past the month indexes that hold data: with mes 1 and otroMes 2 it skips 0 and 1
        // and picks 2; with mes 5 and otroMes 1 it skips 0 and picks 1.
        int sinDatos = 0;
        while (sinDatos == mes - 1 || sinDatos == otroMes - 1) sinDatos++;
        ((Spinner) activity.findViewById(R.id.spnMesReporteGrafico)).setSelection(sinDatos);
        // Clearing earlier toasts ensures the one checked next comes from this filter.
        ShadowToast.reset();
        activity.findViewById(R.id.btnFiltrarReporteGrafico).performClick();
        esperarServidor(activity);

        assertEquals("No hay datos cargados para la fecha seleccionada", ShadowToast.getTextOfLatestToast());
        assertNull(barras.getData());
        assertNull(torta.getData());
        assertNull(lineas.getData());
        // With empty charts, a permitted save only shows a toast instead of writing a file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btnDescargarGraficoCantMails).performClick();
        assertEquals("La tabla se encuentra vacia", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinPermisoDeEscrituraNoGuardaYLoExplica() {
        activity.findViewById(R.id.btnDescargarGraficoMcRealizados).performClick();
        // Without a granted permission, the save asks for it with request code 2 and saves nothing
        // yet.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Robolectric does not answer the permission request itself, so the denial is delivered by
        // hand.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Habilitar Permiso", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // No toast shows that nothing was saved.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinConexionAvisaYVaciaLosGraficos() throws Exception {
        ConnectivityManager red = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the connectivity check and the HTTP path are cut, so the screen sees no network and
        // any request it still makes cannot reach the backend.
        shadowOf(red).setActiveNetworkInfo(null);
        servidorAlcanzable(false);
        try {
            activity.findViewById(R.id.btnFiltrarReporteGrafico).performClick();
            esperarServidor(activity);
        } finally {
            servidorAlcanzable(true);
        }
        dialogo("Sin conexion");
        assertNull(barras.getData());
        assertNull(torta.getData());
        assertNull(lineas.getData());
    }

    // ------------------------------------------------------------------ helpers

    /**
     * With false, every HTTP request of this JVM goes through a proxy nobody listens on, so the
     * backend cannot be reached (the harness keeps it running for the other tests).
     */
    private static void servidorAlcanzable(boolean alcanzable) {
        if (alcanzable) {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        } else {
            // Port 1 on the loopback address has no listener, so each connection through this
            // proxy is refused.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "1");
            // An empty http.nonProxyHosts removes Java's default localhost and 127.* exemptions,
            // so requests to a local backend go through the dead proxy too.
            System.setProperty("http.nonProxyHosts", "");
        }
    }

    /** Each value of the chart's data set as its value formatter writes it. */
    private static List<String> valores(Chart<?> chart) {
        // Each chart carries one data set, at index 0.
        DataSet<? extends Entry> set = chart.getData().getDataSetByIndex(0);
        List<String> valores = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            assertTrue(set.getValueFormatter() instanceof ReporteGraficoValueFormatter);
            // The formatter is called with the entry's Y value, data set index 0 and no viewport
            // handler.
            valores.add(set.getValueFormatter().getFormattedValue(e.getY(), e, 0, null));
        }
        return valores;
    }

    /** One value per month up to the last with data: the other month's, this month's, else "0". */
    private List<String> porMes(String delOtroMes, String deEsteMes) {
        List<String> valores = new ArrayList<>();
        // Runs to the later of the two months: mes 4 with otroMes 1 gives [delOtroMes, 0, 0,
        // deEsteMes], and mes 1 with otroMes 2 gives [deEsteMes, delOtroMes].
        for (int m = 1; m <= Math.max(mes, otroMes); m++) {
            valores.add(m == otroMes ? delOtroMes : m == mes ? deEsteMes : "0");
        }
        return valores;
    }

    /** A report as the branch's report screen sends it (fecha M/D/YYYY). */
    private static void reporte(String sucursal, String fecha) throws Exception {
        // Every report is for Arte with five participants and zero mails.
        post("sucursal/add_reporte_sucursal.php", "sucursal", sucursal, "fecha", fecha, "tematica", "Arte",
                "otra_tematica", "", "cantidad_participantes", "5", "cantidad_mails", "0");
    }

    /** A client as sucursal1's kiosk registers it, on a past day (dd/MM/yyyy). */
    private static void cliente(String correo, String fecha) throws Exception {
        // The client's name is its address, its photo is empty, and the registering user is
        // sucursal1.
        post("sucursal/add_cliente.php", "nombre_cliente", correo, "correo", correo, "foto", "", "usuario", "sucursal1", "fecha", fecha);
    }
}
