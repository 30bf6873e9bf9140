/*
 * Drives the admin's monthly draw screen. Each test opens it with an admin session, picks a month
 * and year in two spinners and taps the draw button, then reads the winners from six labels or
 * checks a dialog or a toast. Clients are registered on the 10th of the chosen month through the
 * same endpoint the branch kiosk uses. A past month with at least two clients must give two
 * different winners and enable the menu's redraw item. The current month, a future month, or a
 * month with fewer than two clients gives no winners. A redraw must change the pair, and a later
 * tap on the draw button must show the redrawn pair.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Monthly draw (issue 8, job 6). MainActivity hides its button for every role, so the screen is
 * started by its intent.
 */
public class SorteoMensualActivityTest extends AppTest {

    /**
     * Fixed when the instance is built. Every other month is derived from a clone, so this value
     * never moves.
     */
    private final Calendar hoy = Calendar.getInstance();
    private SorteoMensualActivity activity;

    @Before
    public void abrir() {
        sesion("admin", "admin", "ADMIN", false);
        // JUnit makes a new instance for each test, so every test gets its own activity and
        // session.
        activity = Robolectric.buildActivity(SorteoMensualActivity.class).setup().get();
    }

    @Test
    public void mesPasadoMuestraDosGanadoresYVolverASortearSorteaOtraVez() throws Exception {
        Calendar pasado = mesPasado();
        // Even numbers go to sucursal1 and odd numbers to sucursal2, so each winner's branch can
        // be checked from the number in its name.
        for (int i = 1; i <= 10; i++) {
            cliente("Cliente " + i, "cliente" + i + "@correo.example", i % 2 == 0 ? "sucursal1" : "sucursal2", pasado);
        }
        // Before any draw, the redraw item is disabled.
        assertFalse(menu(activity).findItem(R.id.menu_volver_sortear).isEnabled());
        elegir(pasado);
        activity.findViewById(R.id.btnSortearSorteoAdmin).performClick();
        esperarServidor(activity);

        List<String> ganadores = ganadores();
        assertNotEquals(ganadores.get(0), ganadores.get(1));
        for (String ganador : ganadores) {
            int n = Integer.parseInt(ganador.replaceAll("Cliente (\\d+) .*", "$1"));
            assertEquals("Cliente " + n + " cliente" + n + "@correo.example " + (n % 2 == 0 ? "sucursal1" : "sucursal2"), ganador);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblSegundoGanadorSorteoAdmin).getVisibility());
        assertTrue(menu(activity).findItem(R.id.menu_volver_sortear).isEnabled());

        // A new draw among ten clients may give the same pair again: ask up to ten times.
        List<String> nuevos = ganadores;
        // Stops as soon as the pair differs. If ten redraws all return the same pair, the
        // assertion below fails.
        for (int i = 0; i < 10 && nuevos.equals(ganadores); i++) {
            assertTrue(menu(activity).performIdentifierAction(R.id.menu_volver_sortear, 0));
            esperarServidor(activity);
            nuevos = ganadores();
        }
        assertNotEquals(ganadores, nuevos);
        // Tapping the draw button again for the same month must show the last redraw's pair.
        activity.findViewById(R.id.btnSortearSorteoAdmin).performClick();
        esperarServidor(activity);
        assertEquals(nuevos, ganadores());
    }

    @Test
    public void elAnioOfreceDesde2016HastaElActualYEligeElActual() {
        Spinner anio = activity.findViewById(R.id.spnAñoSorteoAdmin);
        assertEquals(String.valueOf(hoy.get(Calendar.YEAR)), anio.getSelectedItem().toString());
        // One entry for each year from 2016 up to the current year Y, inclusive, which makes Y -
        // 2015 entries.
        assertEquals(hoy.get(Calendar.YEAR) - 2015, anio.getCount());
    }

    @Test
    public void mesActualOFuturoSeRechazaConElMensajeDeLaApp() {
        elegir(hoy);
        activity.findViewById(R.id.btnSortearSorteoAdmin).performClick();
        assertDialogo("Mes actual", "El mes seleccionado corresponde al actual, se podra obtener al ganador una vez finalizado el mismo.");

        // In December the next month falls in a year the spinner does not offer yet. So the
        // future-month case is checked only in the other months.
        if (hoy.get(Calendar.MONTH) < Calendar.DECEMBER) {
            Calendar proximo = (Calendar) hoy.clone();
            proximo.add(Calendar.MONTH, 1);
            elegir(proximo);
            activity.findViewById(R.id.btnSortearSorteoAdmin).performClick();
            assertDialogo("Fecha incorrecta", "Verifique la fecha seleccionada y vuelva a intentarlo.");
        }
        // A rejected month shows only a dialog: no toast is expected, and the first winner's label
        // stays hidden.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.lblNombreGanadorSorteoAdmin).getVisibility());
    }

    @Test
    public void mesPasadoConMenosDeDosClientesNoTieneGanadores() throws Exception {
        Calendar pasado = mesPasado();
        cliente("Cliente 1", "cliente1@correo.example", "sucursal1", pasado);
        elegir(pasado);
        activity.findViewById(R.id.btnSortearSorteoAdmin).performClick();
        esperarServidor(activity);
        // One client cannot give two winners, so the screen shows an error toast and the redraw
        // item stays disabled.
        assertEquals("Error al obtener ganadores", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.lblNombreGanadorSorteoAdmin).getVisibility());
        assertFalse(menu(activity).findItem(R.id.menu_volver_sortear).isEnabled());
    }

    // ------------------------------------------------------------------ helpers

    private Calendar mesPasado() {
        Calendar pasado = (Calendar) hoy.clone();
        pasado.add(Calendar.MONTH, -1);
        return pasado;
    }

    /** Picks that month and year in the spinners, by their text. */
    private void elegir(Calendar fecha) {
        Spinner anio = activity.findViewById(R.id.spnAñoSorteoAdmin);
        for (int i = 0; i < anio.getCount(); i++) {
            if (anio.getItemAtPosition(i).toString().equals(String.valueOf(fecha.get(Calendar.YEAR)))) anio.setSelection(i);
        }
        // Fails here if the year is not one of the spinner's entries, instead of drawing for the
        // wrong year.
        assertEquals(String.valueOf(fecha.get(Calendar.YEAR)), anio.getSelectedItem().toString());
        ((Spinner) activity.findViewById(R.id.spnMesSorteoAdmin)).setSelection(fecha.get(Calendar.MONTH));
    }

    /** "nombre correo sucursal" of the first and of the second winner. */
    private List<String> ganadores() {
        // Each line joins name, e-mail and branch with single spaces, which is the form the number
        // parse in the first test expects.
        return Arrays.asList(
                texto(R.id.lblNombreGanadorSorteoAdmin) + " " + texto(R.id.lblCorreoGanadorSorteoAdmin) + " " + texto(R.id.lblSucursalGanadorSorteoAdmin),
                texto(R.id.lblNombreSegundoGanadorSorteoAdmin) + " " + texto(R.id.lblCorreoSegundoGanadorSorteoAdmin) + " " + texto(R.id.lblSucursalSegundoGanadorSorteoAdmin));
    }

    private String texto(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertDialogo(String titulo, String mensaje) {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogo.isShowing());
        assertEquals(titulo, org.robolectric.Shadows.shadowOf(dialogo).getTitle().toString());
        assertEquals(mensaje, org.robolectric.Shadows.shadowOf(dialogo).getMessage().toString());
        // Dismissed so that the next click's dialog becomes the latest one and no dialog stays
        // open over the screen.
        dialogo.dismiss();
    }

    /** A client as a branch's kiosk registers it, on a day of that month (dd/MM/yyyy). */
    private static void cliente(String nombre, String correo, String sucursal, Calendar mes) throws Exception {
        // The day is always the 10th, which exists in every month. Calendar months start at zero,
        // hence the + 1: month index 2 becomes "10/03/" followed by the year.
        String fecha = String.format("10/%02d/%d", mes.get(Calendar.MONTH) + 1, mes.get(Calendar.YEAR));
        post("sucursal/add_cliente.php", "nombre_cliente", nombre, "correo", correo, "foto", "", "usuario", sucursal, "fecha", fecha);
    }
}
