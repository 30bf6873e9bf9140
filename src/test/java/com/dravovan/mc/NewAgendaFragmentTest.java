package com.dravovan.mc;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 9, job 3: the agenda tab of the new layout (weeks of a month and their two universes). */
public class NewAgendaFragmentTest extends AppTest {

    private static final Calendar HOY = Calendar.getInstance();
    private static final String MES = String.valueOf(HOY.get(Calendar.MONTH) + 1);
    private static final String AÑO = String.valueOf(HOY.get(Calendar.YEAR));
    private static final String[] MESES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
            "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};

    private NewMenuActivity menu;
    private ListView lista;

    @Test
    public void semanasDelMesYAnioElegidos() throws Exception {
        semana(MES, AÑO, "2", "Arte", "Ciencia");
        semana(MES, AÑO, "1", "Bienestar", "Deporte");
        semana("5", "2018", "1", "Ciencia", "Deporte");
        abrir("sucursal3", "SUCURSAL", R.id.navigation_agenda);

        assertEquals("una sola pestaña en pantalla", 1, ((ViewGroup) menu.findViewById(R.id.menuFragment)).getChildCount());
        Spinner mes = menu.findViewById(R.id.spnMesNewAgendaFragment);
        Spinner año = menu.findViewById(R.id.spnAñoNewAgendaFragment);
        assertEquals(HOY.get(Calendar.MONTH), mes.getSelectedItemPosition());
        assertEquals(AÑO, año.getSelectedItem().toString());
        assertEquals(Arrays.asList("Semana 1 Universo 1: Bienestar Universo 2: Deporte",
                "Semana 2 Universo 1: Arte Universo 2: Ciencia"), filas());

        elegir(año, "2018");
        mes.setSelection(4);
        filtrar();
        assertEquals(Arrays.asList("Semana 1 Universo 1: Ciencia Universo 2: Deporte"), filas());
        mes.setSelection(5);
        filtrar();
        assertNull(lista.getAdapter());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.txtNoDatosNewAgendaFragment).getVisibility());

        // A branch only looks: no add or delete, and a long-press offers nothing.
        Menu opciones = opciones();
        assertFalse(opciones.findItem(R.id.new_menu_agregar).isVisible());
        assertFalse(opciones.findItem(R.id.new_menu_eliminar).isVisible());
        mes.setSelection(4);
        filtrar();
        assertFalse(fila(0).performLongClick());
        assertNull(ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void adminEliminaLaAgendaDelMes() throws Exception {
        semana(MES, AÑO, "1", "Bienestar", "Deporte");
        semana(MES, AÑO, "2", "Arte", "Ciencia");
        abrir("nuevo", "ADMIN", R.id.navigation_admin_agenda);
        assertEquals("una sola pestaña en pantalla", 1, ((ViewGroup) menu.findViewById(R.id.menuFragment)).getChildCount());
        assertEquals(2, lista.getAdapter().getCount());

        AlertDialog confirmar = eliminar();
        assertEquals("Eliminar agenda", texto(confirmar, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("¿Seguro desea eliminar la agenda correspondiente al mes de " + MESES[HOY.get(Calendar.MONTH)] + "?",
                texto(confirmar, android.R.id.message));
        aceptar(confirmar);
        assertEquals("La agenda se elimino correctamente", ShadowToast.getTextOfLatestToast());
        assertNull(lista.getAdapter());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.txtNoDatosNewAgendaFragment).getVisibility());
        assertEquals(405, new JSONObject(post("new/agenda/get_agenda.php", "mes", MES, "año", AÑO)).getInt("success"));

        aceptar(eliminar());
        assertEquals("No se pudieron eliminar los datos. Volve a intentarlo mas tarde.", ShadowToast.getTextOfLatestToast());
    }

    // ---------------------------------------------------------------- helpers

    /** The user's menu with a stored session, and the agenda tab of its bottom bar tapped. */
    private void abrir(String usuario, String rol, int pestaña) throws Exception {
        sesion(usuario, usuario, rol, true);
        menu = Robolectric.buildActivity(NewMenuActivity.class).setup().get();
        esperarServidor();
        menu.findViewById(pestaña).performClick();
        esperar(() -> menu.findViewById(R.id.lstAgendaNewAgendaFragment) != null);
        lista = menu.findViewById(R.id.lstAgendaNewAgendaFragment);
        esperarServidor();
    }

    private void filtrar() throws Exception {
        menu.findViewById(R.id.btnFiltrarNewAgendaFragment).performClick();
        esperarServidor();
    }

    /** The options menu's Eliminar (visible for the ADMIN); gives the confirmation it opened. */
    private AlertDialog eliminar() throws Exception {
        Menu opciones = opciones();
        assertTrue(opciones.findItem(R.id.new_menu_eliminar).isVisible());
        opciones.performIdentifierAction(R.id.new_menu_eliminar, 0);
        esperar(() -> true);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void aceptar(AlertDialog dialogo) throws Exception {
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperarServidor();
    }

    /** Runs what is posted, then waits until the request's progress dialog (if any) is closed. */
    private static void esperarServidor() throws Exception {
        esperar(() -> true);
        Dialog ultimo = ShadowDialog.getLatestDialog();
        if (ultimo instanceof ProgressDialog) esperar(() -> !ultimo.isShowing());
    }

    private Menu opciones() throws Exception {
        esperar(() -> true);
        return buscarToolbar(menu.getWindow().getDecorView()).getMenu();
    }

    /** Texts of each row as the list lays it out. */
    private List<String> filas() {
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            StringBuilder b = new StringBuilder();
            juntar(fila(i), b);
            filas.add(b.toString().trim().replaceAll(" +", " "));
        }
        return filas;
    }

    private View fila(int posicion) {
        lista.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 720, 2000);
        return lista.getChildAt(posicion);
    }

    private static void juntar(View vista, StringBuilder b) {
        if (vista instanceof TextView) b.append(((TextView) vista).getText()).append(' ');
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) juntar(((ViewGroup) vista).getChildAt(i), b);
        }
    }

    private static String texto(Dialog dialogo, int id) {
        return ((TextView) dialogo.findViewById(id)).getText().toString();
    }

    private static void elegir(Spinner spinner, String texto) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (spinner.getAdapter().getItem(i).toString().equals(texto)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no está " + texto);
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

    /** A week of a month's agenda, stored as the agenda form stores it. */
    private static void semana(String mes, String año, String semana, String universo1, String universo2) throws Exception {
        assertEquals(1, new JSONObject(post("new/agenda/add_agenda.php", "mes", mes, "año", año, "semana", semana,
                "universo1", universo1, "universo2", universo2)).getInt("success"));
    }

    /** Posts a form to the backend replacement and returns its answer. */
    private static String post(String ruta, String... claveValor) throws Exception {
        StringBuilder cuerpo = new StringBuilder();
        for (int i = 0; i < claveValor.length; i += 2) {
            cuerpo.append(URLEncoder.encode(claveValor[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(claveValor[i + 1], "UTF-8")).append('&');
        }
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("mc.servidor") + "/cm/mc/" + ruta).openConnection();
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(cuerpo.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream leido = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) leido.write(buffer, 0, n);
            return new String(leido.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
