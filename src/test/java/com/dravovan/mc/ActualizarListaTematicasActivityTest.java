package com.dravovan.mc;

import android.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dravovan.mc.util.Constantes;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
            post("tematicas/add_tematica.php", "tematica", t, "tematica_nueva", t);
        }
        sesion("admin", "admin", "ADMIN", false);
        ListaTematicasAdminActivity agenda = Robolectric.buildActivity(ListaTematicasAdminActivity.class).setup().get();
        ExpandableListView agendaDelAnio = agenda.findViewById(R.id.expLstTematicasAdmin);
        esperar(() -> agendaDelAnio.getExpandableListAdapter() != null);
        assertTrue(menu(agenda).performIdentifierAction(R.id.menu_lista_tematicas, 0));
        activity = siguiente(agenda, ActualizarListaTematicasActivity.class);
        lista = activity.findViewById(R.id.lstListadoActualizarListaTematicas);
        esperar(() -> lista.getAdapter() != null);
    }

    @Test
    public void listaFiltraAgregaRenombraYElimina() throws Exception {
        assertEquals(Arrays.asList("Arte", "Historia", "Prehistoria"), filas());

        ((EditText) activity.findViewById(R.id.txtFiltrarActualizarListaTematicas)).setText("HIS");
        assertEquals(Arrays.asList("Historia", "Prehistoria"), filas());

        menu(activity).performIdentifierAction(R.id.menu_agregar, 0);
        guardar("Geografia");
        esperar(() -> filas().size() == 4);
        assertEquals("Tematica creada correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) activity.findViewById(R.id.txtFiltrarActualizarListaTematicas)).getText().toString());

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
        assertEquals(Arrays.asList("Arte Moderno", "Prehistoria", "Geografia"), filas());
        assertTrue(post("tematicas/get_tematicas.php").contains("\"Arte Moderno\""));
    }

    @Test
    public void nombreVacioORepetidoSeRechaza() throws Exception {
        menu(activity).performIdentifierAction(R.id.menu_agregar, 0);
        esperar(() -> true);
        AlertDialog dialogo = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText nombre = dialogo.findViewById(R.id.txtNuevoNombreUsuario);

        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("La tematica no puede estar vacia", ShadowToast.getTextOfLatestToast());

        nombre.setText("arte");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("La tematica ya existe", ShadowToast.getTextOfLatestToast());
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
        lista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 720, 1280);
        lista.getChildAt(posicion).performLongClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** The topic names the list shows. */
    private List<String> filas() {
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View fila = lista.getAdapter().getView(i, null, lista);
            nombres.add(((TextView) fila.findViewById(R.id.lblTematicaListaTematicasAdapter)).getText().toString());
        }
        return nombres;
    }

    private static Menu menu(android.app.Activity activity) {
        return buscarToolbar(activity.getWindow().getDecorView()).getMenu();
    }

    private static Toolbar buscarToolbar(View vista) {
        if (vista instanceof Toolbar) return (Toolbar) vista;
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                Toolbar t = buscarToolbar(((ViewGroup) vista).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Posts a form to the backend replacement, as the app's other screens would. */
    private static String post(String ruta, String... claveValor) throws Exception {
        StringBuilder cuerpo = new StringBuilder();
        for (int i = 0; i < claveValor.length; i += 2) {
            cuerpo.append(URLEncoder.encode(claveValor[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(claveValor[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection c = (HttpURLConnection) new URL(Constantes.SERVIDOR + "/cm/mc/" + ruta).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = in.read()) >= 0; ) b.write(n);
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
