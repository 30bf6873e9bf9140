/*
 * Drives the new layout's topics editor inside NewMenuActivity as an ADMIN at three levels:
 * universes, one universe's topics, and one topic's materials or bullets. abrir seeds the backend
 * and builds the activity, setting the menu and lista fields that every helper reads, so each test
 * calls it first. Navigation goes through row taps, the topic popup and back; edits go through the
 * action bar's Agregar or a long-press popup, both ending in a name dialog that responder fills.
 * Each test checks the visible rows with filas and the stored state with matriz, which reads the
 * whole matrix from get_matriz.php.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dravovan.mc.nuevo.NewMenuActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, job 2: the ADMIN's topics editor in the new layout (universos → temas → materiales/bullets). */
public class NewTemasAdminFragmentTest extends AppTest {

    /**
     * Set by abrir: the activity whose first tab is the topics editor.
     */
    private NewMenuActivity menu;
    /**
     * The editor's one list, reused at every level, so filas and fila read whichever level is
     * shown.
     */
    private ListView lista;

    @Test
    public void bajarPorLosNivelesYVolverConElBotonYConAtras() throws Exception {
        abrir();
        assertEquals("Universos", titulo());
        // Rows come sorted and numbered from 1 even though Deporte was added first; universes and
        // topics show the arrow.
        assertEquals(Arrays.asList("1 Bienestar >", "2 Deporte >"), filas());
        // At the top level the breadcrumb layout is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.layoutHistorialNewTemasFragment).getVisibility());

        tocar(0);
        assertEquals("Temas", titulo());
        assertEquals("Bienestar", historial());
        assertEquals(Arrays.asList("1 Respiración >", "2 Sueño >"), filas());

        // Tapping a topic does not go down a level; it opens a popup to choose materials or
        // bullets.
        tocar(0);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_new_menu_materiales, 0);
        assertEquals("Materiales", titulo());
        // The breadcrumb joins universe and topic with two blanks on each side of the >.
        assertEquals("Bienestar  >  Respiración", historial());
        // Material rows show no arrow, since this is the bottom level.
        assertEquals(Arrays.asList("1 Colchoneta"), filas());
        assertEquals(View.GONE, menu.findViewById(R.id.txtNoDataNewTemasAdminFragment).getVisibility());

        // The on-screen back button leaves the materials for the same universe's topics.
        menu.findViewById(R.id.btnVolverNewTemasAdminFragment).performClick();
        assertEquals("Temas", titulo());
        assertEquals("Bienestar", historial());
        assertEquals(Arrays.asList("1 Respiración >", "2 Sueño >"), filas());

        tocar(1);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_new_menu_bullets, 0);
        assertEquals("Bullets", titulo());
        assertEquals("Bienestar  >  Sueño", historial());
        // Sueño has no bullets, so the list is empty and the no-data text shows.
        assertEquals(new ArrayList<String>(), filas());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.txtNoDataNewTemasAdminFragment).getVisibility());

        // Back climbs one level at a time, hiding first the no-data text and then the breadcrumb.
        menu.onBackPressed();
        assertEquals("Temas", titulo());
        assertEquals(View.GONE, menu.findViewById(R.id.txtNoDataNewTemasAdminFragment).getVisibility());
        menu.onBackPressed();
        assertEquals("Universos", titulo());
        assertEquals(View.GONE, menu.findViewById(R.id.layoutHistorialNewTemasFragment).getVisibility());
        assertEquals(Arrays.asList("1 Bienestar >", "2 Deporte >"), filas());
        // A third back at the top level keeps the editor shown and the activity running.
        menu.onBackPressed();
        assertEquals("Universos", titulo());
        assertFalse("atrás en universos no cierra el menú", menu.isFinishing());
    }

    @Test
    public void agregarEnCadaNivelConVaciosYRepetidos() throws Exception {
        abrir();
        // An empty name is rejected with a toast and the dialog stays open, so responder can type
        // into the same dialog again.
        agregar("");
        assertEquals("El universo no puede estar vacio", ShadowToast.getTextOfLatestToast());
        assertTrue("el diálogo sigue abierto", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The duplicate check ignores case: deporte clashes with Deporte.
        responder("deporte");
        assertEquals("El universo ingresado ya existe", ShadowToast.getTextOfLatestToast());
        // Leading and trailing blanks are dropped; Arte then sorts first and the rows are
        // renumbered.
        responder("  Arte ");
        assertEquals(Arrays.asList("1 Arte >", "2 Bienestar >", "3 Deporte >"), filas());

        tocar(0);
        // The new universe has no topics yet, so the no-data text shows.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.txtNoDataNewTemasAdminFragment).getVisibility());
        agregar("");
        assertEquals("El tema no puede estar vacio", ShadowToast.getTextOfLatestToast());
        // Topic names are checked across all universes and without regard to case or accents on
        // capitals, so FÚTBOL clashes with Deporte's Fútbol.
        responder("FÚTBOL");
        assertEquals("un tema no se repite en otro universo", "El tema ingresado ya existe", ShadowToast.getTextOfLatestToast());
        responder("Pintura");
        assertEquals(Arrays.asList("1 Pintura >"), filas());
        assertEquals(View.GONE, menu.findViewById(R.id.txtNoDataNewTemasAdminFragment).getVisibility());

        abrirLista(0, R.id.popup_new_menu_materiales);
        agregar("");
        assertEquals("El material no puede estar vacio", ShadowToast.getTextOfLatestToast());
        responder("Pincel");
        assertEquals(Arrays.asList("1 Pincel"), filas());
        // Material names are checked only within the current topic, ignoring case.
        agregar("PINCEL");
        assertEquals("El material ingresado ya existe para el tema actual", ShadowToast.getTextOfLatestToast());
        // The rejected dialog is closed with its negative button before going back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // After back the list shows Arte's topics again, so position 0 is Pintura.
        menu.onBackPressed();
        abrirLista(0, R.id.popup_new_menu_bullets);
        agregar("");
        assertEquals("El bullet no puede estar vacio", ShadowToast.getTextOfLatestToast());
        responder("Mezclar colores");
        assertEquals(Arrays.asList("1 Mezclar colores"), filas());
        agregar("mezclar colores");
        assertEquals("El bullet ingresado ya existe para el tema actual", ShadowToast.getTextOfLatestToast());

        // matriz sorts each column, so the order in which rows were added does not matter;
        // Pintura's material and bullet sit beside the seeded rows.
        assertEquals("[Arte, Bienestar, Deporte] [Arte/Pintura, Bienestar/Respiración, Bienestar/Sueño, Deporte/Fútbol]"
                + " [Pintura/Pincel, Respiración/Colchoneta, Sueño/Antifaz] [Pintura/Mezclar colores, Respiración/Inhalar]", matriz());
    }

    @Test
    public void renombrarEnCadaNivelArrastraLoDeAbajo() throws Exception {
        abrir();
        // Position 0 is Bienestar.
        modificar(0, "");
        assertEquals("El universo no puede estar vacio", ShadowToast.getTextOfLatestToast());
        responder("DEPORTE");
        assertEquals("El universo ingresado ya existe", ShadowToast.getTextOfLatestToast());
        // Renamed to Salud, it sorts after Deporte and moves to row 2, which is why the next tap
        // uses position 1.
        responder("Salud");
        assertEquals(Arrays.asList("1 Deporte >", "2 Salud >"), filas());

        tocar(1);
        assertEquals("los temas siguen al universo", Arrays.asList("1 Respiración >", "2 Sueño >"), filas());
        // A rename runs the same cross-universe duplicate check as an add.
        modificar(0, "fútbol");
        assertEquals("El tema ingresado ya existe", ShadowToast.getTextOfLatestToast());
        responder("Aire");
        assertEquals(Arrays.asList("1 Aire >", "2 Sueño >"), filas());

        abrirLista(0, R.id.popup_new_menu_materiales);
        // The material stays with the topic after its rename to Aire.
        assertEquals("los materiales siguen al tema", Arrays.asList("1 Colchoneta"), filas());
        modificar(0, "Manta");
        assertEquals(Arrays.asList("1 Manta"), filas());
        menu.onBackPressed();
        abrirLista(0, R.id.popup_new_menu_bullets);
        assertEquals(Arrays.asList("1 Inhalar"), filas());
        modificar(0, "Exhalar");
        assertEquals(Arrays.asList("1 Exhalar"), filas());

        // Renames carried down: Salud owns Aire and Sueño, and Aire owns Manta and Exhalar.
        assertEquals("[Deporte, Salud] [Deporte/Fútbol, Salud/Aire, Salud/Sueño] [Aire/Manta, Sueño/Antifaz] [Aire/Exhalar]", matriz());
    }

    @Test
    public void eliminarEnCadaNivelArrastraLoDeAbajo() throws Exception {
        abrir();
        tocar(0);
        abrirLista(0, R.id.popup_new_menu_materiales);
        // The confirmation's title and text name the item; accepting removes the row.
        eliminar(0, "Eliminar material", "¿Seguro desea eliminar el material \"Colchoneta\"?");
        assertEquals(new ArrayList<String>(), filas());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.txtNoDataNewTemasAdminFragment).getVisibility());
        menu.onBackPressed();
        abrirLista(0, R.id.popup_new_menu_bullets);
        eliminar(0, "Eliminar bullet", "¿Seguro desea eliminar el bullet \"Inhalar\"?");
        assertEquals(new ArrayList<String>(), filas());
        // With Colchoneta and Inhalar removed, only Sueño's Antifaz remains below the topics.
        assertEquals("[Bienestar, Deporte] [Bienestar/Respiración, Bienestar/Sueño, Deporte/Fútbol] [Sueño/Antifaz] []", matriz());
        menu.onBackPressed();

        // The topic goes with its materials; the universe with its topics.
        eliminar(1, "Eliminar tema", "¿Seguro desea eliminar el tema \"Sueño\" con todos los materiales asociados a este?");
        assertEquals(Arrays.asList("1 Respiración >"), filas());
        // Sueño's material Antifaz went with it.
        assertEquals("[Bienestar, Deporte] [Bienestar/Respiración, Deporte/Fútbol] [] []", matriz());
        menu.onBackPressed();
        eliminar(0, "Eliminar universo",
                "¿Seguro desea eliminar el universo \"Bienestar\" con todos los temas y materiales asociados a este?");
        assertEquals(Arrays.asList("1 Deporte >"), filas());
        // Bienestar's last topic, Respiración, went with the universe.
        assertEquals("[Deporte] [Deporte/Fútbol] [] []", matriz());

        // Its topics are gone here too: their names are free again.
        tocar(0);
        // Adding Respiración under Deporte succeeds because the cross-universe check no longer
        // finds it.
        agregar("Respiración");
        assertEquals(Arrays.asList("1 Fútbol >", "2 Respiración >"), filas());
    }

    @Test
    public void cambiosDeOtroAdministradorEnElServidor() throws Exception {
        abrir();
        // Arte is added straight on the server, behind the open screen, so the local list still
        // lacks it.
        post("new/temas/add_universo.php", "universo", "Arte");
        agregar("Arte");
        // The local check passes and the server's own message is shown; the list is not reloaded,
        // so Arte does not appear.
        assertEquals("El universo ingresado ya se encontraba cargado.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("1 Bienestar >", "2 Deporte >"), filas());

        // Deporte is removed on the server while its row is still listed.
        post("new/temas/delete_universo.php", "universo", "Deporte");
        modificar(1, "Fútbol 5");
        // Renaming a universe the server no longer has fails with this message and leaves the rows
        // as they were.
        assertEquals("No se encontro el universo seleccionado para modificar. Volve a intentarlo mas tarde..",
                ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("1 Bienestar >", "2 Deporte >"), filas());
        eliminar(1, "Eliminar universo",
                "¿Seguro desea eliminar el universo \"Deporte\" con todos los temas y materiales asociados a este?");
        // Deleting it fails as well, and the stale row stays.
        assertEquals("No se pudieron eliminar los datos. Volve a intentarlo mas tarde.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("1 Bienestar >", "2 Deporte >"), filas());
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Two universes with topics, materials and bullets in the backend, then the new-layout ADMIN's
     * menu, whose first tab is the topics editor.
     */
    private void abrir() throws Exception {
        // Deporte goes in before Bienestar and Sueño before Respiración, so the sorted rows in the
        // tests show the editor sorts.
        post("new/temas/add_universo.php", "universo", "Deporte");
        post("new/temas/add_universo.php", "universo", "Bienestar");
        post("new/temas/add_tema.php", "universo", "Bienestar", "tema", "Sueño");
        post("new/temas/add_tema.php", "universo", "Bienestar", "tema", "Respiración");
        post("new/temas/add_tema.php", "universo", "Deporte", "tema", "Fútbol");
        post("new/temas/add_material.php", "tema", "Respiración", "material", "Colchoneta");
        post("new/temas/add_bullet.php", "tema", "Respiración", "bullet", "Inhalar");
        post("new/temas/add_material.php", "tema", "Sueño", "material", "Antifaz");
        // The session exists before the activity is built, so the menu opens as the new-layout
        // ADMIN.
        sesion("nuevo", "nuevo", "ADMIN", true);
        menu = Robolectric.buildActivity(NewMenuActivity.class).setup().get();
        // Looked up once, since the same list view serves every level.
        lista = menu.findViewById(R.id.lstTemasNewTemasAdminFragment);
        // Rows are read only after the first universe query has been answered.
        esperarServidor(menu);
    }

    private String titulo() {
        return menu.getSupportActionBar().getTitle().toString();
    }

    private String historial() {
        // Each call also asserts that the breadcrumb is visible, which holds only below the top
        // level.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.layoutHistorialNewTemasFragment).getVisibility());
        return ((TextView) menu.findViewById(R.id.txtHistorialNewTemasFragment)).getText().toString();
    }

    /** Number and text of each row, with " >" where the row shows its arrow. */
    private List<String> filas() {
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // getView with no convertView inflates each row afresh, so rows outside the visible
            // area are read too.
            View fila = lista.getAdapter().getView(i, null, lista);
            filas.add(texto(fila, R.id.lblNumeroTemaNewTemasAdminFragmentAdapter) + " " + texto(fila, R.id.lblTemaNewTemasAdminFragmentAdapter)
                    + (fila.findViewById(R.id.imgRightArrowNewTemasAdminFragmentAdapter).getVisibility() == View.VISIBLE ? " >" : ""));
        }
        return filas;
    }

    /** The row at that position as the list lays it out. */
    private View fila(int posicion) {
        // The list must be measured and laid out, here 2000 tall, before it has child views;
        // getChildAt counts from the first visible row, hence the offset.
        medir(lista, 2000);
        return lista.getChildAt(posicion - lista.getFirstVisiblePosition());
    }

    private void tocar(int posicion) {
        // The position is passed as the row id as well.
        lista.performItemClick(fila(posicion), posicion, posicion);
    }

    /** Taps a topic and picks its materials or bullets in the popup. */
    private void abrirLista(int posicion, int opcion) {
        tocar(posicion);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(opcion, 0);
    }

    /** The action bar's Agregar, then the name typed in its dialog and Agregar tapped. */
    private void agregar(String nombre) throws Exception {
        Menu opciones = menu(menu);
        MenuItem item = opciones.findItem(R.id.new_menu_agregar);
        // Agregar must be visible in the options menu at each level where this is used.
        assertTrue(item.isVisible());
        opciones.performIdentifierAction(R.id.new_menu_agregar, 0);
        esperar(() -> true);
        responder(nombre);
    }

    /** Long-press, Modificar, the new name typed and Guardar tapped. */
    private void modificar(int posicion, String nombre) throws Exception {
        fila(posicion).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_new_menu_modificar, 0);
        esperar(() -> true);
        responder(nombre);
    }

    /** Long-press, Eliminar, and the confirmation (its title and text checked) accepted. */
    private void eliminar(int posicion, String titulo, String mensaje) throws Exception {
        fila(posicion).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_new_menu_eliminar, 0);
        AlertDialog confirmar = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(titulo, shadowOf(confirmar).getTitle().toString());
        assertEquals(mensaje, shadowOf(confirmar).getMessage().toString());
        // Accepting sends the delete, and the wait that follows lets the list refresh before it is
        // read.
        confirmar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperarServidor(menu);
    }

    /** Types in the open name dialog and taps its positive button; waits for the server if it was asked. */
    private void responder(String texto) throws Exception {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialogo.findViewById(R.id.txtNuevoNombreUsuario)).setText(texto);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait runs after every positive click, whether the name was refused on the phone or
        // sent to the server.
        esperarServidor(menu);
    }

    /** The backend's matrix as "[universos] [universo/tema] [tema/material] [tema/bullet]", each sorted. */
    private static String matriz() throws Exception {
        // Read from the backend, not the screen, so it shows what the server stored.
        JSONObject json = new JSONObject(post("new/temas/get_matriz.php"));
        return columnas(json.getJSONArray("universos"), "universo") + " " + columnas(json.getJSONArray("temas"), "universo", "tema")
                + " " + columnas(json.getJSONArray("materiales"), "tema", "material")
                + " " + columnas(json.getJSONArray("bullets"), "tema", "bullet");
    }

    private static String columnas(JSONArray filas, String... campos) throws Exception {
        List<String> valores = new ArrayList<>();
        for (int i = 0; i < filas.length(); i++) {
            StringBuilder b = new StringBuilder();
            // Fields are joined with "/": a topic row with universo Bienestar and tema Sueño
            // becomes "Bienestar/Sueño".
            for (String campo : campos) b.append(b.length() > 0 ? "/" : "").append(filas.getJSONObject(i).getString(campo));
            valores.add(b.toString());
        }
        // Sorting makes the result independent of the server's row order; an empty array prints as
        // [].
        Collections.sort(valores);
        return valores.toString();
    }
}
