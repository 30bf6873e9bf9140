/*
 * Tests the topic catalogue screen against the backend replacement. Before each test, three topics
 * are posted to the server, an ADMIN session is stored, and the schedule screen is opened; its
 * menu then leads to the catalogue, whose list is awaited. One test filters, adds, renames and
 * deletes, checking toasts, order and the server's own list. The other shows that an empty or
 * repeated name is refused, while the dialog stays open.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Topic catalogue (issue 8, job 1), reached from the monthly schedule's menu as an ADMIN. */
public class ActualizarListaTematicasActivityTest extends AppTest {

    private ActualizarListaTematicasActivity activity;
    private ListView lista;

    @Before
    public void abrir() throws Exception {
        for (String t : new String[]{"Arte", "Historia", "Prehistoria"}) {
            // The same text goes as both "tematica" and "tematica_nueva", so each topic is added
            // under its own name.
            post("tematicas/add_tematica.php", "tematica", t, "tematica_nueva", t);
        }
        // Stored before the schedule screen is built, so that screen starts with a logged-in
        // ADMIN.
        sesion("admin", "admin", "ADMIN", false);
        ListaTematicasAdminActivity agenda = Robolectric.buildActivity(ListaTematicasAdminActivity.class).setup().get();
        ExpandableListView agendaDelAnio = agenda.findViewById(R.id.expLstTematicasAdmin);
        // The adapter is set only once the server's answer has been handled on the main looper.
        esperar(() -> agendaDelAnio.getExpandableListAdapter() != null);
        // performIdentifierAction returns true only if an item with that id exists and was
        // handled.
        assertTrue(menu(agenda).performIdentifierAction(R.id.menu_lista_tematicas, 0));
        activity = siguiente(agenda, ActualizarListaTematicasActivity.class);
        lista = activity.findViewById(R.id.lstListadoActualizarListaTematicas);
        esperar(() -> lista.getAdapter() != null);
    }

    @Test
    public void listaFiltraAgregaRenombraYElimina() throws Exception {
        assertEquals(Arrays.asList("Arte", "Historia", "Prehistoria"), filas());

        ((EditText) activity.findViewById(R.id.txtFiltrarActualizarListaTematicas)).setText("HIS");
        // The filter ignores case and matches inside names: "HIS" keeps both "Historia" and
        // "Prehistoria".
        assertEquals(Arrays.asList("Historia", "Prehistoria"), filas());

        menu(activity).performIdentifierAction(R.id.menu_agregar, 0);
        guardar("Geografia");
        esperar(() -> filas().size() == 4);
        assertEquals("Tematica creada correctamente", ShadowToast.getTextOfLatestToast());
        // Adding clears the filter, which is why all four rows are counted above.
        assertEquals("", ((EditText) activity.findViewById(R.id.txtFiltrarActualizarListaTematicas)).getText().toString());

        // Row 0 is "Arte"; after the rename, row 1 is "Historia", which the next step deletes.
        popup(0).getMenu().performIdentifierAction(R.id.popup_menu_modificar_tematica, 0);
        guardar("Arte Moderno");
        esperar(() -> filas().contains("Arte Moderno"));
        assertEquals("Tematica actualizada correctamente", ShadowToast.getTextOfLatestToast());

        popup(1).getMenu().performIdentifierAction(R.id.popup_menu_eliminar_tematica, 0);
        AlertDialog confirmar = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirmar.findViewById(android.R.id.message)).getText().toString().contains("\"Historia\""));
        confirmar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> !filas().contains("Historia"));
        assertEquals("La tematica se elimino correctamente", ShadowToast.getTextOfLatestToast());
        // The new topic stays last, after the renamed one and the untouched one.
        assertEquals(Arrays.asList("Arte Moderno", "Prehistoria", "Geografia"), filas());
        // Checked on the server directly, not only in the list.
        assertTrue(post("tematicas/get_tematicas.php").contains("\"Arte Moderno\""));
    }

    @Test
    public void nombreVacioORepetidoSeRechaza() throws Exception {
        menu(activity).performIdentifierAction(R.id.menu_agregar, 0);
        // Runs what is posted so the dialog opened by the menu is showing before it is fetched.
        esperar(() -> true);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText nombre = dialogo.findViewById(R.id.txtNuevoNombreUsuario);

        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("La tematica no puede estar vacia", ShadowToast.getTextOfLatestToast());

        // Lower-case "arte" is refused as a duplicate of "Arte": the check ignores case.
        nombre.setText("arte");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("La tematica ya existe", ShadowToast.getTextOfLatestToast());
        // A refused name leaves the dialog open and adds no row.
        assertTrue(dialogo.isShowing());
        assertEquals(3, lista.getAdapter().getCount());
    }

    // ------------------------------------------------------------------ helpers

    /** Types the name in the open topic dialog and presses "Guardar". */
    private void guardar(String nombre) throws Exception {
        esperar(() -> true);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.txtNuevoNombreUsuario)).setText(nombre);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Long-presses the row at that position and gives the popup it opened. */
    private PopupMenu popup(int posicion) {
        // The list must be laid out, 1280 high, before it has child rows; with no scroll, the
        // child index equals the position.
        medir(lista, 1280);
        lista.getChildAt(posicion).performLongClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** The topic names the list shows. */
    private List<String> filas() {
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each item, whether or not
            // the list has laid it out.
            View fila = lista.getAdapter().getView(i, null, lista);
            nombres.add(((TextView) fila.findViewById(R.id.lblTematicaListaTematicasAdapter)).getText().toString());
        }
        return nombres;
    }
}
