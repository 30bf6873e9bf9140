/*
 * Robolectric tests of the ADMIN's agenda form, NewAgregarAgendaActivity, opened from the agenda
 * tab either to add a month or to edit one week. abrirAgenda stores four universes, opens the
 * ADMIN menu and its agenda tab. abrirFormulario then opens the form through Agregar, and the
 * modify test opens it through a row's popup instead. Answers are checked on screen through toasts
 * and week visibility, and in the backend through agenda. Every test switches Robolectric to
 * device-like spinner selection before it runs and restores the default after.
 */
package com.dravovan.mc;

import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravovan.mc.nuevo.NewAgregarAgendaActivity;
import com.dravovan.mc.nuevo.NewMenuActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 9, job 4: the ADMIN's agenda form, for a whole month or for one week. */
public class NewAgregarAgendaActivityTest extends AppTest {

    /**
     * SEMANAS, U1 and U2 are parallel: index i holds week i+1's layout and its two universe
     * spinners.
     */
    private static final int[] SEMANAS = {R.id.layoutSemana1NewAgregarAgendaActivity, R.id.layoutSemana2NewAgregarAgendaActivity,
            R.id.layoutSemana3NewAgregarAgendaActivity, R.id.layoutSemana4NewAgregarAgendaActivity,
            R.id.layoutSemana5NewAgregarAgendaActivity, R.id.layoutSemana6NewAgregarAgendaActivity};
    private static final int[] U1 = {R.id.spnU1S1NewAgregarAgendaActivity, R.id.spnU1S2NewAgregarAgendaActivity,
            R.id.spnU1S3NewAgregarAgendaActivity, R.id.spnU1S4NewAgregarAgendaActivity,
            R.id.spnU1S5NewAgregarAgendaActivity, R.id.spnU1S6NewAgregarAgendaActivity};
    private static final int[] U2 = {R.id.spnU2S1NewAgregarAgendaActivity, R.id.spnU2S2NewAgregarAgendaActivity,
            R.id.spnU2S3NewAgregarAgendaActivity, R.id.spnU2S4NewAgregarAgendaActivity,
            R.id.spnU2S5NewAgregarAgendaActivity, R.id.spnU2S6NewAgregarAgendaActivity};

    /**
     * Kept so that a test can pause and resume the menu as happens when the form closes.
     */
    private ActivityController<NewMenuActivity> controlador;
    private NewMenuActivity menu;

    /**
     * By default Robolectric calls a spinner's listener inside every setSelection, even one that
     * changes nothing; the form's edit mode selects from its own listener, which then never ends.
     * A device tells the listener only of a change, after layout: this switch makes the shadow do so.
     */
    @Before
    public void seleccionRealDeSpinners() {
        // A system property, so it reaches every spinner built during the test.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void seleccionDeRobolectric() {
        // Cleared so that tests of other classes get Robolectric's default selection again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void cargarUnMesConSusSeisSemanas() throws Exception {
        NewAgregarAgendaActivity form = abrirFormulario();
        Spinner mes = form.findViewById(R.id.spnMesNewAgregarAgendaActivity);
        Spinner año = form.findViewById(R.id.spnAñoNewAgregarAgendaActivity);

        // It opens on next month (in December: January of next year, a year the list offers).
        Calendar proximo = Calendar.getInstance();
        // Adding one month rolls December over to January of the next year, which the year spinner
        // must offer.
        proximo.add(Calendar.MONTH, 1);
        assertEquals(proximo.get(Calendar.MONTH), mes.getSelectedItemPosition());
        assertEquals(String.valueOf(proximo.get(Calendar.YEAR)), año.getSelectedItem().toString());
        // Position 0 is the "Universo 1" placeholder. The universes follow in alphabetical order,
        // not in the order abrirAgenda stored them.
        assertEquals(Arrays.asList("Universo 1", "Arte", "Bienestar", "Ciencia", "Deporte"), items(form.findViewById(U1[0])));

        // September 2018 reaches a sixth week (Sunday the 30th); June 2018 does not.
        elegir(año, "2018");
        // Position 5 is June 2018. It starts on a Friday, so its Sunday-based weeks are 1-2, 3-9,
        // 10-16, 17-23 and 24-30, which is five weeks and "11111-".
        mes.setSelection(5);
        // With real selection the listener runs after layout, so the form is given a turn before
        // the weeks are read.
        esperar(() -> true);
        assertEquals("11111-", semanasVisibles(form));
        // Position 8 is September 2018. Its 1st is a Saturday, so Sunday the 30th starts a sixth
        // week.
        mes.setSelection(8);
        esperar(() -> true);
        assertEquals("111111", semanasVisibles(form));

        // One pair of different universes for each of the six weeks.
        String[][] universos = {{"Arte", "Bienestar"}, {"Ciencia", "Deporte"}, {"Bienestar", "Arte"},
                {"Deporte", "Ciencia"}, {"Arte", "Ciencia"}, {"Bienestar", "Deporte"}};
        for (int i = 0; i < 6; i++) {
            elegir(form.findViewById(U1[i]), universos[i][0]);
            elegir(form.findViewById(U2[i]), universos[i][1]);
        }
        guardar(form);
        assertEquals("La agenda se cargo correctamente", ShadowToast.getTextOfLatestToast());
        // A successful load closes the form.
        assertTrue(form.isFinishing());
        // The backend returns the six weeks in week order, each with the pair chosen for it.
        assertEquals("[1 Arte Bienestar, 2 Ciencia Deporte, 3 Bienestar Arte, 4 Deporte Ciencia, 5 Arte Ciencia, 6 Bienestar Deporte]",
                agenda("9", "2018"));
    }

    @Test
    public void semanasIncompletasOIgualesYMesYaCargado() throws Exception {
        // Stores week 1 of June 2018 beforehand, so that saving June later meets an already loaded
        // month.
        post("new/agenda/add_agenda.php", "mes", "6", "año", "2018", "semana", "1", "universo1", "Arte", "universo2", "Ciencia");
        NewAgregarAgendaActivity form = abrirFormulario();
        Spinner mes = form.findViewById(R.id.spnMesNewAgregarAgendaActivity);
        elegir(form.findViewById(R.id.spnAñoNewAgregarAgendaActivity), "2018");
        // Position 6 is July 2018. It starts on a Sunday, so its weeks are 1-7, 8-14, 15-21, 22-28
        // and 29-31, which is five weeks shown.
        mes.setSelection(6);
        esperar(() -> true);

        // Nothing is chosen yet, so the first week is reported as missing.
        guardar(form);
        assertEquals("Faltan datos para la primer semana", ShadowToast.getTextOfLatestToast());
        elegir(form.findViewById(U1[0]), "Arte");
        elegir(form.findViewById(U2[0]), "Arte");
        guardar(form);
        assertEquals("Los universos para la primer semana no pueden ser iguales", ShadowToast.getTextOfLatestToast());

        // Every week shown is checked, not only the first one.
        elegir(form.findViewById(U2[0]), "Ciencia");
        // Fills weeks 3 to 5 and leaves week 2 empty, so the next check fails on the second week.
        for (int i = 2; i < 5; i++) {
            elegir(form.findViewById(U1[i]), "Bienestar");
            elegir(form.findViewById(U2[i]), "Deporte");
        }
        guardar(form);
        assertEquals("Faltan datos para la segunda semana", ShadowToast.getTextOfLatestToast());
        elegir(form.findViewById(U1[1]), "Deporte");
        elegir(form.findViewById(U2[1]), "Deporte");
        guardar(form);
        assertEquals("Los universos para la segunda semana no pueden ser iguales", ShadowToast.getTextOfLatestToast());
        // Week 5 becomes Deporte and Deporte, and week 2 is made valid. The message names the
        // fifth week, so the check goes on past the first weeks.
        elegir(form.findViewById(U1[4]), "Deporte");
        elegir(form.findViewById(U1[1]), "Arte");
        guardar(form);
        assertEquals("Los universos para la quinta semana no pueden ser iguales", ShadowToast.getTextOfLatestToast());
        // None of the failed saves stored anything for July.
        assertEquals("nada se guardó", "[]", agenda("7", "2018"));

        // All five weeks are now valid, but June already has a week, so saving is refused as a
        // loaded month.
        elegir(form.findViewById(U1[4]), "Arte");
        mes.setSelection(5);
        esperar(() -> true);
        guardar(form);
        assertEquals("La agenda para el mes de Junio ya se encontraba cargada", ShadowToast.getTextOfLatestToast());
        // The form stays open after this refusal, and June keeps only its seeded week.
        assertFalse(form.isFinishing());
        assertEquals("[1 Arte Ciencia]", agenda("6", "2018"));
    }

    @Test
    public void guardarSinLosUniversosAvisaQueFaltanDatos() throws Exception {
        abrirAgenda();
        // A one-slot array, because a lambda can only capture effectively final locals but may
        // write into an array's slot.
        NewAgregarAgendaActivity[] form = {null};
        // The form is opened inside apagarBackend. The test then expects Guardar to report the
        // first week as missing, since no universes were loaded to choose.
        apagarBackend(() -> {
            menu(menu).performIdentifierAction(R.id.new_menu_agregar, 0);
            form[0] = siguiente(menu, NewAgregarAgendaActivity.class);
        });
        guardar(form[0]);
        assertEquals("Faltan datos para la primer semana", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void modificarUnaSemanaDesdeLaAgenda() throws Exception {
        Calendar hoy = Calendar.getInstance();
        String mes = String.valueOf(hoy.get(Calendar.MONTH) + 1), año = String.valueOf(hoy.get(Calendar.YEAR));
        post("new/agenda/add_agenda.php", "mes", mes, "año", año, "semana", "1", "universo1", "Arte", "universo2", "Ciencia");
        post("new/agenda/add_agenda.php", "mes", mes, "año", año, "semana", "2", "universo1", "Bienestar", "universo2", "Deporte");
        abrirAgenda();
        ListView lista = menu.findViewById(R.id.lstAgendaNewAgendaFragment);

        // For the ADMIN the long-press on week 2's row is consumed and opens a popup, unlike for a
        // branch.
        assertTrue(fila(lista, 1).performLongClick());
        Menu popup = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // The popup offers Modificar but keeps Eliminar hidden.
        assertFalse(popup.findItem(R.id.popup_new_menu_eliminar).isVisible());
        popup.performIdentifierAction(R.id.popup_new_menu_modificar, 0);
        NewAgregarAgendaActivity form = siguiente(menu, NewAgregarAgendaActivity.class);

        Spinner spnMes = form.findViewById(R.id.spnMesNewAgregarAgendaActivity);
        Spinner spnAño = form.findViewById(R.id.spnAñoNewAgregarAgendaActivity);
        assertEquals(hoy.get(Calendar.MONTH), spnMes.getSelectedItemPosition());
        assertEquals(año, spnAño.getSelectedItem().toString());
        // In edit mode month and year are shown but locked.
        assertFalse(spnMes.isEnabled());
        assertFalse(spnAño.isEnabled());
        // Only the edited week's layout is shown, here week 2 as "-1----".
        assertEquals("-1----", semanasVisibles(form));
        assertEquals("Bienestar", ((Spinner) form.findViewById(U1[1])).getSelectedItem().toString());
        assertEquals("Deporte", ((Spinner) form.findViewById(U2[1])).getSelectedItem().toString());

        // Only universe 2 of week 2 changes, from Deporte to Arte.
        elegir(form.findViewById(U2[1]), "Arte");
        guardar(form);
        assertEquals("La agenda se modifico correctamente", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        // Week 1 keeps its universes and week 2 gets the new one.
        assertEquals("[1 Arte Ciencia, 2 Bienestar Arte]", agenda(mes, año));

        // Back on the agenda, it shows the change.
        controlador.pause().resume();
        esperarServidor(menu);
        // getView builds the row for position 1 directly, without needing the list to lay out.
        View semana2 = lista.getAdapter().getView(1, null, lista);
        assertEquals("Arte", ((TextView) semana2.findViewById(R.id.lblUniverso2NewAgendaFragmentAdapter)).getText().toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Four universes in the backend, then the new-layout ADMIN's menu on its agenda tab. */
    private void abrirAgenda() throws Exception {
        // Stored out of alphabetical order. The form lists them sorted after its placeholder.
        for (String universo : new String[]{"Deporte", "Arte", "Ciencia", "Bienestar"}) {
            post("new/temas/add_universo.php", "universo", universo);
        }
        sesion("nuevo", "nuevo", "ADMIN", true);
        // The controller is kept in a field for the later pause and resume.
        controlador = Robolectric.buildActivity(NewMenuActivity.class).setup();
        menu = controlador.get();
        esperarServidor(menu);
        menu.findViewById(R.id.navigation_admin_agenda).performClick();
        // The agenda fragment's list exists only after the tab's transaction runs.
        esperar(() -> menu.findViewById(R.id.lstAgendaNewAgendaFragment) != null);
        esperarServidor(menu);
    }

    /** The agenda tab's Agregar opens the form, which loads the universes. */
    private NewAgregarAgendaActivity abrirFormulario() throws Exception {
        abrirAgenda();
        Menu opciones = menu(menu);
        assertTrue(opciones.findItem(R.id.new_menu_agregar).isVisible());
        opciones.performIdentifierAction(R.id.new_menu_agregar, 0);
        // The activity the menu started, which the tests use as the form.
        NewAgregarAgendaActivity form = siguiente(menu, NewAgregarAgendaActivity.class);
        return form;
    }

    /** The form's Guardar, then the server's answers. */
    private static void guardar(NewAgregarAgendaActivity form) throws Exception {
        Menu opciones = menu(form);
        assertTrue(opciones.findItem(R.id.new_menu_guardar).isVisible());
        // Guardar runs the form's checks. When they pass it sends the weeks, hence the wait for
        // the server.
        opciones.performIdentifierAction(R.id.new_menu_guardar, 0);
        esperarServidor(form);
    }

    /** "1" for each week shown, "-" for each hidden. */
    private static String semanasVisibles(NewAgregarAgendaActivity form) {
        StringBuilder b = new StringBuilder();
        // GONE and INVISIBLE both count as hidden, for example "11111-" means weeks 1 to 5 shown
        // and week 6 hidden.
        for (int id : SEMANAS) b.append(form.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "-");
        return b.toString();
    }

    /** The backend's agenda of the month as "[semana universo1 universo2, ...]". */
    private static String agenda(String mes, String año) throws Exception {
        // The rows come as "semana universo1 universo2" in the backend's order, and a month with
        // no rows gives "[]".
        JSONArray filas = new JSONObject(post("new/agenda/get_agenda.php", "mes", mes, "año", año)).getJSONArray("agenda");
        List<String> semanas = new ArrayList<>();
        for (int i = 0; i < filas.length(); i++) {
            JSONObject f = filas.getJSONObject(i);
            semanas.add(f.getString("semana") + " " + f.getString("universo1") + " " + f.getString("universo2"));
        }
        return semanas.toString();
    }
}
