/*
 * Drives the comments screen, opened from the main screen's toolbar menu as a branch user, and
 * checks both outcomes of the send button. A filled form ends in a thanks dialog whose OK button
 * closes the screen. A blank field only raises a toast. Each test opens the screen through abrir,
 * fills both fields through escribir and then clicks send.
 */
package com.dravovan.mc;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6 job 7: sending a comment from the old menu. */
public class ComentariosActivityTest extends AppTest {

    /** Opens the screen from the old menu's "Comentarios" item, as a branch user. */
    private static Activity abrir() throws Exception {
        // The session must exist before MainActivity is built, because the menu item's visibility
        // is asserted right after setup.
        sesion("sucursal1", "sucursal1", "SUCURSAL", false);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar barra = barra(main);
        // Asserting visibility first keeps the test from passing by invoking an item the user
        // could not see.
        assertTrue(barra.getMenu().findItem(R.id.menu_comentarios).isVisible());
        barra.getMenu().performIdentifierAction(R.id.menu_comentarios, 0);
        return siguiente(main, ComentariosActivity.class);
    }

    private static void escribir(Activity comentarios, String nombre, String comentario) {
        ((EditText) comentarios.findViewById(R.id.txtNombreComentario)).setText(nombre);
        ((EditText) comentarios.findViewById(R.id.txtComentario)).setText(comentario);
    }

    @Test
    public void enviarUnComentarioCierraLaPantalla() throws Exception {
        Activity comentarios = abrir();
        escribir(comentarios, "Ana", "Mas premios en el sorteo");
        comentarios.findViewById(R.id.btnEnviarComentario).performClick();

        AlertDialog dialogo = dialogo("Datos cargados");
        assertEquals("Los datos fueron cargados correctamente.\n\nGracias por el aporte.",
                shadowOf(dialogo).getMessage().toString());
        // The screen stays open while the thanks dialog shows and closes only after OK, so
        // finishing is awaited rather than asserted at once.
        assertFalse(comentarios.isFinishing());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(comentarios::isFinishing);
    }

    @Test
    public void ambosCamposSonObligatorios() throws Exception {
        Activity comentarios = abrir();
        // A comment of only spaces counts as empty, so the screen's check trims before testing.
        escribir(comentarios, "Ana", "   ");
        comentarios.findViewById(R.id.btnEnviarComentario).performClick();
        assertEquals("Por favor, complete los campos nombre y comentario", ShadowToast.getTextOfLatestToast());

        // The reset makes the next assertion prove that the second click raised its own toast, not
        // that the first one was left over.
        ShadowToast.reset();
        escribir(comentarios, "", "Algo");
        comentarios.findViewById(R.id.btnEnviarComentario).performClick();
        assertEquals("Por favor, complete los campos nombre y comentario", ShadowToast.getTextOfLatestToast());
        // Nothing is sent: no progress dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(comentarios.isFinishing());
    }
}
