/*
 * Checks the branch screen that lists the current month's scheduled topics, grouped by week.
 * Topics are scheduled through the admin endpoint, and the screen is opened from a branch user's
 * main menu. semanas flattens the expandable list into one string per week: the week's title, then
 * each day's date and topic. Weeks are blocks of seven days counted from day 1, and topics from
 * another month are left out. A screen destroyed before the reply arrives must not be updated by
 * it.
 */
package com.dravovan.mc;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 7, job 6: this month's scheduled topics, week by week. */
public class TematicasMesSucursalActivityTest extends AppTest {
    /**
     * Computed once for the whole class. Every date and the expected month name come from it.
     */
    private static final LocalDate HOY = LocalDate.now();
    /**
     * Indexed by month value minus one, to match the label the screen shows.
     */
    private static final String[] MESES = {"ENERO", "FEBRERO", "MARZO", "ABRIL", "MAYO", "JUNIO", "JULIO", "AGOSTO",
            "SEPTIEMBRE", "OCTUBRE", "NOVIEMBRE", "DICIEMBRE"};

    @Test
    public void semanasDelMesConFechasYTematicas() throws Exception {
        // Scheduled out of order, so the expected lines also check that days are sorted within a
        // week.
        programar(6, "Robots");
        programar(2, "Drones");
        programar(9, "Consolas");
        // (ultimo + 6) / 7 is the number of seven-day weeks: a 31-day month gives 37 / 7 = 5, and
        // a 28-day month gives 34 / 7 = 4.
        int ultimo = HOY.lengthOfMonth();
        programar(ultimo, "Karaoke");
        // A topic on the 3rd of next month must not appear in this month's weeks.
        programar(HOY.plusMonths(1).withDayOfMonth(3), "Del mes siguiente");

        TematicasMesSucursalActivity tematicas = abrir();
        assertEquals(MESES[HOY.getMonthValue() - 1], ((TextView) tematicas.findViewById(R.id.lblMesTematicasMesSucursal)).getText().toString());
        // The last day falls in the fifth week, or in the fourth in a February of 28 days.
        List<String> esperadas = new ArrayList<>(Arrays.asList(
                "1º Semana: " + dia(2) + " Drones, " + dia(6) + " Robots",
                "2º Semana: " + dia(9) + " Consolas",
                "3º Semana:",
                "4º Semana:",
                "5º Semana:").subList(0, (ultimo + 6) / 7));
        // The last day always falls in the last week kept, so Karaoke is appended to that line.
        // Days 2, 6 and 9 fall in weeks 1, 1 and 2, since (day - 1) / 7 + 1 gives those numbers.
        esperadas.set(esperadas.size() - 1, esperadas.get(esperadas.size() - 1) + " " + dia(ultimo) + " Karaoke");
        assertEquals(esperadas, semanas(tematicas));
    }

    @Test
    public void sinTematicasNiQuintaSemana() throws Exception {
        TematicasMesSucursalActivity vacia = abrir();
        // With no topics at all, the screen shows a toast and no weeks.
        assertEquals("Error al obtener datos", ShadowToast.getTextOfLatestToast());
        assertEquals(0, semanas(vacia).size());

        // Day 28 exists in every month and falls in week (28 - 1) / 7 + 1 = 4. Four weeks are
        // expected even in a longer month, so the screen lists weeks only up to the one that holds
        // the last topic.
        programar(28, "Drones");
        assertEquals(Arrays.asList("1º Semana:", "2º Semana:", "3º Semana:", "4º Semana: " + dia(28) + " Drones"), semanas(abrir()));
    }

    /** Turned or closed before the answer: the answer no longer reaches the screen. */
    @Test
    public void cerradaAntesDeLaRespuestaNoLaRecibe() throws Exception {
        programar(2, "Drones");
        sesion("sucursal1", "sucursal1", "SUCURSAL", false);
        // Runs the whole lifecycle through destroy before the request's reply is handled.
        TematicasMesSucursalActivity cerrada = Robolectric.buildActivity(TematicasMesSucursalActivity.class)
                .create().start().resume().pause().stop().destroy().get();
        // Waits until pendientes reports nothing left for the closed activity. An empty month
        // label then shows the reply was not applied.
        esperar(() -> pendientes(cerrada) == 0);
        assertEquals("", ((TextView) cerrada.findViewById(R.id.lblMesTematicasMesSucursal)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** MainActivity of a branch user (as the kiosk opens it) and its topics button. */
    private static TematicasMesSucursalActivity abrir() throws Exception {
        sesion("sucursal1", "sucursal1", "SUCURSAL", false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.btnTematicas).performClick();
        return siguiente(menu, TematicasMesSucursalActivity.class);
    }

    /** Each week as shown: its title, then date and topic of every day, all weeks expanded. */
    private static List<String> semanas(TematicasMesSucursalActivity tematicas) {
        ExpandableListView lista = tematicas.findViewById(R.id.expLstTematicasMesSucursal);
        ExpandableListAdapter adapter = lista.getExpandableListAdapter();
        List<String> semanas = new ArrayList<>();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            // Every week must already be expanded by the screen, because this helper never expands
            // groups.
            assertTrue(lista.isGroupExpanded(g));
            // The colon is added here, so a week with no days reads "3º Semana:".
            StringBuilder semana = new StringBuilder(texto(adapter.getGroupView(g, true, null, lista), R.id.lblItemTematicasMesSucursalAdapter)).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View dia = adapter.getChildView(g, c, false, null, lista);
                // The first day is preceded by a space and each later day by ", ", as in "1º
                // Semana: <date> Drones, <date> Robots".
                semana.append(c == 0 ? " " : ", ").append(texto(dia, R.id.lblFechaTematicasMesSucursalAdapter))
                        .append(' ').append(texto(dia, R.id.lblTematicaTematicasMesSucursalAdapter));
            }
            semanas.add(semana.toString());
        }
        return semanas;
    }

    private static String dia(int dia) {
        // Uses the same dd/MM/yyyy form the screen shows. The day must exist in the current month,
        // or withDayOfMonth throws.
        return HOY.withDayOfMonth(dia).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
    }

    private static void programar(int dia, String tematica) throws Exception {
        programar(HOY.withDayOfMonth(dia), tematica);
    }

    /** Schedules a topic on a day, as the admin's monthly list sends it (M/D/YYYY). */
    private static void programar(LocalDate fecha, String tematica) throws Exception {
        // No zero padding is used: the 3rd of March goes as "3/3/" followed by the year.
        assertEquals("{\"success\":1}", post("tematica_mensual/add_tematica_mensual.php",
                "fecha", fecha.getMonthValue() + "/" + fecha.getDayOfMonth() + "/" + fecha.getYear(), "tematica", tematica));
    }
}
