/*
 * Tests the branch's daily draw screen from end to end. Clients are registered through the
 * backend's add-client endpoint, and the screen is reached from a branch user's main menu. Each
 * tap on Iniciar must show a progress dialog and then a Ganador dialog whose message is
 * "name\ne-mail". The winners' list is read back from the adapter's row views, so the assertions
 * compare what the screen shows. Only today's clients of the session's branch take part, each can
 * win once, and a tap after all have won reports an empty list.
 */
package com.dravovan.mc;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, job 5: the branch's daily draw among today's registered clients. */
public class SorteoDiarioSucursalActivityTest extends AppTest {

    @Test
    public void sorteaEntreLosClientesDeHoySinRepetir() throws Exception {
        // Two clients belong to sucursal1 and one to sucursal2. abrir logs in as sucursal1, so
        // only Ana and Beto can be drawn.
        cliente("Ana", "ana@correo.com", "sucursal1");
        cliente("Beto", "beto@correo.com", "sucursal1");
        cliente("Carla", "carla@correo.com", "sucursal2");
        SorteoDiarioSucursalActivity sorteo = abrir();

        String primero = sortear(sorteo);
        String segundo = sortear(sorteo);
        // The draw order is random, so the results are compared as sets. The two draws must cover
        // exactly the two branch clients, which also proves that nobody is drawn twice.
        assertEquals(new HashSet<>(Arrays.asList("Ana\nana@correo.com", "Beto\nbeto@correo.com")),
                new HashSet<>(Arrays.asList(primero, segundo)));
        // Rows are numbered in winning order from 1, with name and e-mail joined by a newline, as
        // ganadores builds them.
        assertEquals(Arrays.asList("1 " + primero, "2 " + segundo), ganadores(sorteo));

        // A third tap, with both clients already drawn, must not pick anyone.
        sorteo.findViewById(R.id.btnIniciarSorteoDiarioSucursal).performClick();
        assertEquals("Lista vacia\nNo hay mas participantes cargados en la lista del dia de hoy.", dialogo());
    }

    @Test
    public void sinClientesHoyLoDice() throws Exception {
        cliente("Carla", "carla@correo.com", "sucursal2");
        SorteoDiarioSucursalActivity sorteo = abrir();
        // Carla belongs to another branch, so the screen loads no participants and says so in a
        // toast when it opens.
        assertEquals("No se encuentran datos cargados para dicha fecha", ShadowToast.getTextOfLatestToast());

        sorteo.findViewById(R.id.btnIniciarSorteoDiarioSucursal).performClick();
        assertEquals("Lista vacia\nNo hay mas participantes cargados en la lista del dia de hoy.", dialogo());
        // ganadores also returns an empty list when the adapter is null, so this holds whether or
        // not the screen set one.
        assertEquals(0, ganadores(sorteo).size());
    }

    /** Each draw's pause runs within the tap: its result still waits on the main looper. */
    @Test
    public void girarLaPantallaConservaLosGanadoresYDescartaElSorteoEnPausa() throws Exception {
        // Makes AsyncTask background work run inline on the calling thread. This is what lets the
        // tap below leave a draw pending for recreate to drop.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cliente("Ana", "ana@correo.com", "sucursal1");
        cliente("Beto", "beto@correo.com", "sucursal1");
        sesion("sucursal1", "sucursal1", "SUCURSAL", false);
        // Built directly instead of through abrir, so the controller is kept for recreate.
        ActivityController<SorteoDiarioSucursalActivity> pantalla = Robolectric.buildActivity(SorteoDiarioSucursalActivity.class).setup();
        esperarServidor(pantalla.get());
        String primero = sortear(pantalla.get());

        // Starts a second draw and leaves it pending. After recreate the rotated screen must still
        // list only the first winner.
        pantalla.get().findViewById(R.id.btnIniciarSorteoDiarioSucursal).performClick();
        SorteoDiarioSucursalActivity girada = pantalla.recreate().get();
        assertEquals(Arrays.asList("1 " + primero), ganadores(girada));
        String segundo = sortear(girada);
        // The discarded draw is not counted, so the second winner must be the other client.
        assertNotEquals(primero, segundo);
        assertEquals(Arrays.asList("1 " + primero, "2 " + segundo), ganadores(girada));
    }

    @Test
    public void unSegundoToqueDuranteElSorteoNoSorteaOtraVez() throws Exception {
        // With inline execution, the first tap's draw is already waiting on the looper when
        // sortear taps again. That second tap must not start a draw, so only one winner row
        // appears.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cliente("Ana", "ana@correo.com", "sucursal1");
        SorteoDiarioSucursalActivity sorteo = abrir();
        sorteo.findViewById(R.id.btnIniciarSorteoDiarioSucursal).performClick();
        assertEquals("Ana\nana@correo.com", sortear(sorteo));
        assertEquals(Arrays.asList("1 Ana\nana@correo.com"), ganadores(sorteo));
    }

    // ---------------------------------------------------------------- helpers

    /** MainActivity of a branch user (as the kiosk opens it) and its daily draw button. */
    private static SorteoDiarioSucursalActivity abrir() throws Exception {
        sesion("sucursal1", "sucursal1", "SUCURSAL", false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.btnSorteoDiarioSucursal).performClick();
        // siguiente is expected to return the activity that the menu tap started, here the daily
        // draw screen.
        return siguiente(menu, SorteoDiarioSucursalActivity.class);
    }

    /** Taps "Iniciar", waits for the draw (about 3 s) and returns the winner's dialog text. */
    private static String sortear(SorteoDiarioSucursalActivity sorteo) throws Exception {
        sorteo.findViewById(R.id.btnIniciarSorteoDiarioSucursal).performClick();
        // Right after the tap, the latest dialog must be the progress dialog. Only after that is
        // the Ganador dialog looked up.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        return shadowOf(dialogo("Ganador")).getMessage().toString();
    }

    /** The winners' list as shown: number, name and e-mail. */
    private static List<String> ganadores(SorteoDiarioSucursalActivity sorteo) {
        ListView lista = sorteo.findViewById(R.id.lstGanadoresSorteoDiarioSucursal);
        ListAdapter adapter = lista.getAdapter();
        List<String> filas = new ArrayList<>();
        // The null check makes a list with no adapter read as empty instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Each row is inflated fresh with no convertView, so its texts come from the adapter
            // and not from the children on screen.
            View fila = adapter.getView(i, null, lista);
            filas.add(texto(fila, R.id.lblNumeroClienteSorteoDiarioAdapter) + " " + texto(fila, R.id.lblNombreClienteSorteoDiarioAdapter)
                    + "\n" + texto(fila, R.id.lblCorreoClienteSorteoDiarioAdapter));
        }
        return filas;
    }

    /** Registers a client today, as a branch's kiosk sends it. */
    private static void cliente(String nombre, String correo, String sucursal) throws Exception {
        // No fecha field is sent here, unlike the monthly test's helper. These tests rely on the
        // new client counting as today's.
        assertEquals("{\"success\":1}", post("sucursal/add_cliente.php", "nombre_cliente", nombre, "correo", correo, "foto", "", "usuario", sucursal));
    }
}
