/*
 * Robolectric tests of the agenda tab in the new menu. Each test first stores agenda weeks through
 * the backend with post, then calls abrir, which opens NewMenuActivity for a stored session of the
 * given role, taps an agenda tab and waits for the server. After that the test checks the list
 * rows, the month and year filter, and what each role may do. The fields menu and lista are filled
 * only by abrir. Every other helper reads them, so abrir must run before any of them.
 */
package com.dravovan.mc;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravovan.mc.nuevo.NewMenuActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 9, job 3: the agenda tab of the new layout (weeks of a month and their two universes). */
public class NewAgendaFragmentTest extends AppTest {

    /**
     * HOY is read once when the class loads. MES is 1-based because Calendar.MONTH counts from 0,
     * so March gives MONTH 2 and MES "3".
     */
    private static final Calendar HOY = Calendar.getInstance();
    private static final String MES = String.valueOf(HOY.get(Calendar.MONTH) + 1);
    private static final String AÑO = String.valueOf(HOY.get(Calendar.YEAR));
    /**
     * Indexed by the 0-based Calendar.MONTH, so MESES[0] is "Enero". It builds the expected month
     * name in the delete confirmation.
     */
    private static final String[] MESES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
            "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    /**
     * Set by abrir and shared by every helper of the instance.
     */
    private NewMenuActivity menu;
    private ListView lista;

    @Test
    public void semanasDelMesYAnioElegidos() throws Exception {
        // Week 2 is stored before week 1, yet the expected rows start with week 1, so the list
        // does not follow insertion order.
        semana(MES, AÑO, "2", "Arte", "Ciencia");
        semana(MES, AÑO, "1", "Bienestar", "Deporte");
        // A week of another month and year, which only a filter on May 2018 should bring up.
        semana("5", "2018", "1", "Ciencia", "Deporte");
        abrir("sucursal3", "SUCURSAL", R.id.navigation_agenda);

        // The tab's fragment must replace the container's content, not be added beside an earlier
        // one.
        assertEquals("una sola pestaña en pantalla", 1, ((ViewGroup) menu.findViewById(R.id.menuFragment)).getChildCount());
        Spinner mes = menu.findViewById(R.id.spnMesNewAgendaFragment);
        Spinner año = menu.findViewById(R.id.spnAñoNewAgendaFragment);
        // The month spinner's position equals the 0-based Calendar month, so its items run January
        // to December from position 0.
        assertEquals(HOY.get(Calendar.MONTH), mes.getSelectedItemPosition());
        assertEquals(AÑO, año.getSelectedItem().toString());
        // Each row reads "Semana N Universo 1: X Universo 2: Y" and is flattened by filas.
        assertEquals(Arrays.asList("Semana 1 Universo 1: Bienestar Universo 2: Deporte",
                "Semana 2 Universo 1: Arte Universo 2: Ciencia"), filas(lista));

        elegir(año, "2018");
        // Position 4 is May, because spinner positions are 0-based like Calendar.MONTH.
        mes.setSelection(4);
        filtrar();
        assertEquals(Arrays.asList("Semana 1 Universo 1: Ciencia Universo 2: Deporte"), filas(lista));
        // June 2018 has no weeks, so the adapter is cleared to null and the no-data label is shown
        // instead.
        mes.setSelection(5);
        filtrar();
        assertNull(lista.getAdapter());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.txtNoDatosNewAgendaFragment).getVisibility());

        // A branch only looks: no add or delete, and a long-press offers nothing.
        Menu opciones = opciones();
        assertFalse(opciones.findItem(R.id.new_menu_agregar).isVisible());
        assertFalse(opciones.findItem(R.id.new_menu_eliminar).isVisible());
        // Back to May so that there is a row to long-press.
        mes.setSelection(4);
        filtrar();
        // performLongClick returns false when no listener consumes the press, and no popup menu is
        // ever created.
        assertFalse(fila(lista, 0).performLongClick());
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void adminEliminaLaAgendaDelMes() throws Exception {
        semana(MES, AÑO, "1", "Bienestar", "Deporte");
        semana(MES, AÑO, "2", "Arte", "Ciencia");
        // The ADMIN reaches the agenda through navigation_admin_agenda, a different tab from the
        // branch's.
        abrir("nuevo", "ADMIN", R.id.navigation_admin_agenda);
        assertEquals("una sola pestaña en pantalla", 1, ((ViewGroup) menu.findViewById(R.id.menuFragment)).getChildCount());
        assertEquals(2, lista.getAdapter().getCount());

        AlertDialog confirmar = eliminar();
        // The confirmation is an appcompat AlertDialog, so its title lives in appcompat's
        // alertTitle view.
        assertEquals("Eliminar agenda", texto(confirmar, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("¿Seguro desea eliminar la agenda correspondiente al mes de " + MESES[HOY.get(Calendar.MONTH)] + "?",
                texto(confirmar, android.R.id.message));
        // Confirming sends the delete, waits for the answer and leaves an empty list.
        aceptar(confirmar);
        assertEquals("La agenda se elimino correctamente", ShadowToast.getTextOfLatestToast());
        assertNull(lista.getAdapter());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.txtNoDatosNewAgendaFragment).getVisibility());
        // Asking the backend directly shows that the month is gone: this answer's success is 405,
        // while a stored week answers 1.
        assertEquals(405, new JSONObject(post("new/agenda/get_agenda.php", "mes", MES, "año", AÑO)).getInt("success"));

        // A second delete of the now empty month gets the failure toast.
        aceptar(eliminar());
        assertEquals("No se pudieron eliminar los datos. Volve a intentarlo mas tarde.", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    /** The user's menu with a stored session, and the agenda tab of its bottom bar tapped. */
    private void abrir(String usuario, String rol, int pestaña) throws Exception {
        // The session is stored before the activity is built, because setup() creates, starts and
        // resumes it straight away.
        sesion(usuario, usuario, rol, true);
        menu = Robolectric.buildActivity(NewMenuActivity.class).setup().get();
        // Lets the requests started on opening be answered before the tab is tapped.
        esperarServidor(menu);
        menu.findViewById(pestaña).performClick();
        // The fragment's views only exist once its transaction has run. Looking the list up
        // earlier would give null.
        esperar(() -> menu.findViewById(R.id.lstAgendaNewAgendaFragment) != null);
        lista = menu.findViewById(R.id.lstAgendaNewAgendaFragment);
        // Waits for the agenda request the tab starts.
        esperarServidor(menu);
    }

    /**
     * Clicks the filter for the spinners' current month and year, then waits for the reload.
     */
    private void filtrar() throws Exception {
        menu.findViewById(R.id.btnFiltrarNewAgendaFragment).performClick();
        esperarServidor(menu);
    }

    /** The options menu's Eliminar (visible for the ADMIN); gives the confirmation it opened. */
    private AlertDialog eliminar() throws Exception {
        Menu opciones = opciones();
        assertTrue(opciones.findItem(R.id.new_menu_eliminar).isVisible());
        // Calls the Eliminar item as if tapped. The assertion just before fails the test first if
        // the item is hidden.
        opciones.performIdentifierAction(R.id.new_menu_eliminar, 0);
        esperar(() -> true);
        // The cast fails if the latest dialog is not an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void aceptar(AlertDialog dialogo) throws Exception {
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting makes a request, so the test waits for its answer before checking the toast.
        esperarServidor(menu);
    }

    private Menu opciones() throws Exception {
        esperar(() -> true);
        return menu(menu);
    }

    private static String texto(Dialog dialogo, int id) {
        // Throws NullPointerException if the dialog has no view with that id.
        return ((TextView) dialogo.findViewById(id)).getText().toString();
    }

    /** A week of a month's agenda, stored as the agenda form stores it. */
    private static void semana(String mes, String año, String semana, String universo1, String universo2) throws Exception {
        // Asserts success 1, so a week that fails to store stops the test here rather than in a
        // later row check.
        assertEquals(1, new JSONObject(post("new/agenda/add_agenda.php", "mes", mes, "año", año, "semana", semana,
                "universo1", universo1, "universo2", universo2)).getInt("success"));
    }
}
