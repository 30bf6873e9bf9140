/*
 * Seeds MC reports for two branches through the report script, then reads what a SUCURSAL user's
 * report list shows for a chosen year and month. abrir signs in and opens the screen from the main
 * menu. elegirMes sets the spinners and presses filter. filas renders every adapter row as a "date
 * | topic | participants | mails" string, and textos flattens a dialog's visible texts. One test
 * covers filtering by branch and month and the jump to a report's photos; the other covers the
 * dialog and empty list for a month with no reports.
 */
package com.dravovan.mc;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 7, job 2: a branch's MC reports by year and month (SUCURSAL, old layout). */
public class ReportesSucursalActivityTest extends AppTest {
    /**
     * Both the seeded reports and the expected rows are built from these dates, so the two sides
     * always agree on the month.
     */
    private static final LocalDate HOY = LocalDate.now();
    /**
     * Day 15 exists in every month; in January minusMonths rolls back to December of the previous
     * year, which elegirMes covers by also selecting the year.
     */
    private static final LocalDate MES_ANTERIOR = HOY.minusMonths(1).withDayOfMonth(15);

    @Test
    public void listaLosReportesDelMesYAbreSusFotos() throws Exception {
        // Day 2 is seeded before day 1, yet the expected list starts with day 1, so the screen has
        // to order rows by date.
        reporte("sucursal1", HOY.withDayOfMonth(2), "Robots", "8", "3");
        reporte("sucursal1", HOY.withDayOfMonth(1), "Drones", "12", "5");
        // Same month but another branch, so it must not appear in sucursal1's list.
        reporte("sucursal2", HOY.withDayOfMonth(1), "De otra sucursal", "1", "1");
        // Only this report carries a photo field, and the photo screen later counts it as its
        // single item.
        String id = reporte("sucursal1", MES_ANTERIOR, "Consolas", "20", "7", "foto_1", "AAEC");

        ReportesSucursalActivity reportes = abrir();
        assertEquals(Arrays.asList(dia(HOY.withDayOfMonth(1)) + " | Drones | 12 | 5", dia(HOY.withDayOfMonth(2)) + " | Robots | 8 | 3"),
                filas(reportes));

        elegirMes(reportes, MES_ANTERIOR);
        assertEquals(Arrays.asList(dia(MES_ANTERIOR) + " | Consolas | 20 | 7"), filas(reportes));

        ListView lista = reportes.findViewById(R.id.lstReportesSucursal);
        // Tapping the previous month's only row must open that report's photos with its id, branch
        // and dd/MM/yyyy date as extras.
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
        ShowImagesReporteMcActivity fotos = siguiente(reportes, ShowImagesReporteMcActivity.class);
        assertEquals(id, fotos.getIntent().getStringExtra("id_reporte"));
        assertEquals("sucursal1", fotos.getIntent().getStringExtra("sucursal"));
        assertEquals(dia(MES_ANTERIOR), fotos.getIntent().getStringExtra("fecha"));
        RecyclerView recycler = fotos.findViewById(R.id.recyclerFotosReporteMcSucursal);
        assertEquals(1, recycler.getAdapter().getItemCount());
    }

    @Test
    public void mesSinReportesLoDiceYVaciaLaLista() throws Exception {
        reporte("sucursal1", HOY, "Drones", "12", "5");
        // The only report in the previous month belongs to sucursal2, so an empty result shows
        // that the list is filtered by branch.
        reporte("sucursal2", MES_ANTERIOR, "De otra sucursal", "1", "1");
        ReportesSucursalActivity reportes = abrir();
        assertEquals(1, filas(reportes).size());

        elegirMes(reportes, MES_ANTERIOR);
        // Title, message and button text of the dialog in view order, as textos joins them.
        assertEquals("Cargando reportes\nNo hay reportes cargados para el mes seleccionado.\nOK", textos(ShadowDialog.getLatestDialog()));
        assertNull(((ListView) reportes.findViewById(R.id.lstReportesSucursal)).getAdapter());
    }

    // ---------------------------------------------------------------- helpers

    /** MainActivity of a branch user (as the kiosk opens it) and its "my reports" button. */
    private static ReportesSucursalActivity abrir() throws Exception {
        sesion("sucursal1", "sucursal1", "SUCURSAL", false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.btnEnviarReporteMcSucursal).performClick();
        return siguiente(menu, ReportesSucursalActivity.class);
    }

    private static void elegirMes(ReportesSucursalActivity reportes, LocalDate fecha) throws Exception {
        Spinner anio = reportes.findViewById(R.id.spnAñoReportesSucursal);
        Spinner mes = reportes.findViewById(R.id.spnMesReportesSucursal);
        // The year is looked up by its text, because its position depends on which years the
        // spinner offers.
        anio.setSelection(((ArrayAdapter<String>) anio.getAdapter()).getPosition(String.valueOf(fecha.getYear())));
        // Spinner months are zero-based: March, month 3, is position 2.
        mes.setSelection(fecha.getMonthValue() - 1);
        reportes.findViewById(R.id.btnFiltrarReportesSucursal).performClick();
        esperarServidor(reportes);
    }

    /** The list's rows as the screen shows them: date | topic | participants | mails. */
    private static List<String> filas(ReportesSucursalActivity reportes) {
        ListView lista = reportes.findViewById(R.id.lstReportesSucursal);
        ListAdapter adapter = lista.getAdapter();
        List<String> filas = new ArrayList<>();
        // A null adapter, as after an empty month, yields an empty list instead of a failure.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View fila = adapter.getView(i, null, lista);
            filas.add(texto(fila, R.id.lblFechaReportesSucursalAdapter) + " | " + texto(fila, R.id.lblTematicaReportesSucursalAdapter)
                    + " | " + texto(fila, R.id.lblCantParticipantesReportesSucursalAdapter) + " | " + texto(fila, R.id.lblCantMailsReportesSucursalAdapter));
        }
        return filas;
    }

    /** The visible texts of a dialog, one a line. */
    private static String textos(Dialog dialogo) {
        assertTrue(dialogo.isShowing());
        List<String> textos = new ArrayList<>();
        juntar(dialogo.getWindow().getDecorView(), textos);
        return String.join("\n", textos);
    }

    private static void juntar(View v, List<String> textos) {
        // A view that is not VISIBLE is skipped with its whole subtree, so hidden parts of the
        // dialog never show up; children are visited depth-first in order, which fixes the line
        // order.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons are TextViews as well, so a label such as OK is collected; empty texts are left
        // out.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) textos.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) juntar(((ViewGroup) v).getChildAt(i), textos);
        }
    }

    private static String dia(LocalDate fecha) {
        // Zero-padded day/month/year is what the list shows, while reporte sends the unpadded
        // M/D/YYYY.
        return fecha.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    /** Seeds an MC report as the report screen sends it (date M/D/YYYY); returns its id. */
    private static String reporte(String sucursal, LocalDate fecha, String tematica, String participantes, String mails,
                                  String... mas) throws Exception {
        List<String> campos = new ArrayList<>(Arrays.asList("sucursal", sucursal,
                "fecha", fecha.getMonthValue() + "/" + fecha.getDayOfMonth() + "/" + fecha.getYear(), "tematica", tematica,
                "otra_tematica", "", "cantidad_participantes", participantes, "cantidad_mails", mails));
        // Extra arguments go in as further key/value pairs, for example a photo field and its
        // content.
        campos.addAll(Arrays.asList(mas));
        String respuesta = post("sucursal/add_reporte_sucursal.php", campos.toArray(new String[0]));
        // Requires a success flag of 1 right before the numeric id; the raw response is the
        // assertion message, so a failed insert shows what the server replied.
        Matcher id = Pattern.compile("\"success\":1,\"id_reporte\":(\\d+)").matcher(respuesta);
        assertTrue(respuesta, id.find());
        return id.group(1);
    }
}
