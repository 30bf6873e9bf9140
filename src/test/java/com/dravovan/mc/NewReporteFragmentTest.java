/*
 * Robolectric tests of a branch's report tab in the new menu. sembrar stores topics, this month's
 * agenda and clients through the backend. abrir then opens sucursal3's menu on the Reporte tab and
 * keeps its spinners and labels in fields. The tests drive the form through the date picker, the
 * spinners and the send button, read the appcompat answer dialogs and check what the backend
 * stored through reportes. Every test switches Robolectric to device-like spinner selection before
 * it runs and restores the default after.
 */
package com.dravovan.mc;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravovan.mc.nuevo.NewMenuActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, job 5: a branch's MC report in the new layout (report tab). */
public class NewReporteFragmentTest extends AppTest {

    private static final Calendar HOY = Calendar.getInstance();
    /**
     * The date label uses dd/MM/yyyy.
     */
    private static final String FECHA_HOY = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(HOY.getTime());

    /**
     * The controller lets a test tear the menu down while a request is still in flight.
     */
    private ActivityController<NewMenuActivity> controlador;
    private NewMenuActivity menu;
    private Spinner universos, temas, franja;
    private TextView fecha, mails;

    /**
     * By default Robolectric calls a spinner's listener inside setSelection and then again when
     * the screen lays out, which rebuilds the topics after one was picked. A device calls it once,
     * after layout: this switch makes the shadow do so.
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
    public void reporteDeHoyConLaAgendaDeLaSemanaYLosMails() throws Exception {
        sembrar();
        abrir();
        assertEquals(FECHA_HOY, fecha.getText().toString());
        // Only this week's pair from the agenda is offered, after the placeholder.
        assertEquals(Arrays.asList("Seleccione un universo", "Bienestar", "Deporte"), items(universos));
        assertTrue(universos.isEnabled());
        assertEquals(Arrays.asList("Seleccione un tema"), items(temas));
        // Topics stay disabled until a universe is chosen.
        assertFalse(temas.isEnabled());
        // Two clients of sucursal3 today. The other branch's client is not counted.
        assertEquals("2", mails.getText().toString());

        post("new/clientes/add_cliente.php", "usuario", "sucursal3", "nombre_cliente", "Eva", "correo", "eva@x.com");
        // The refresh button asks the server again, so the third client appears.
        menu.findViewById(R.id.btnActualizarMailsNewEnviarReporteSucursal).performClick();
        esperarServidor(menu);
        assertEquals("3", mails.getText().toString());

        // Position 1 is Bienestar, whose topics are Respiración and Sueño.
        elegir(universos, 1);
        assertEquals(Arrays.asList("Seleccione un tema", "Respiración", "Sueño"), items(temas));
        assertTrue(temas.isEnabled());
        // Position 2 is Sueño. Time slot 2 is chosen next.
        elegir(temas, 2);
        elegir(franja, 2);
        enviar();
        assertEquals("Datos cargados\nLos datos fueron cargados correctamente.", dialogoCompat());
        aceptar();
        // After the answer is accepted, the universes are cleared to the placeholder and disabled.
        assertEquals("el formulario vuelve a empezar", Arrays.asList("Seleccione un universo"), items(universos));
        assertFalse(universos.isEnabled());
        // Stored as "fecha mails franja universo tema": today, 3 mails, slot 2, Bienestar and
        // Sueño.
        assertEquals("[" + FECHA_HOY + " 3 2 Bienestar Sueño]", reportes(HOY.get(Calendar.MONTH) + 1, HOY.get(Calendar.YEAR)));
    }

    @Test
    public void fechaElegidaFuturaRechazadaYMcRepetido() throws Exception {
        sembrar();
        // Tuesday 15 May 2018 falls in the third week of that month (weeks start on Sunday).
        post("new/agenda/add_agenda.php", "mes", "5", "año", "2018", "semana", "3", "universo1", "Arte", "universo2", "Ciencia");
        abrir();

        // The picker's month is 0-based, so 4 is May and the label reads 15/05/2018.
        elegirFecha(2018, 4, 15);
        assertEquals("15/05/2018", fecha.getText().toString());
        // The universes now come from May 2018's week 3 entry.
        assertEquals(Arrays.asList("Seleccione un universo", "Arte", "Ciencia"), items(universos));
        // No client was stored on that day.
        assertEquals("0", mails.getText().toString());
        // Slot 1, Arte and Pintura, Arte's only topic.
        mandarReporte(1, 1, 1);
        assertEquals("Datos cargados\nLos datos fueron cargados correctamente.", dialogoCompat());
        aceptar();

        elegirFecha(2018, 4, 15);
        // The same date, slot, universe and topic again count as a repeat.
        mandarReporte(1, 1, 1);
        assertEquals("MC repetido\nLos datos correspondientes al MC que estas enviando, ya fueron cargados.", dialogoCompat());
        aceptar();
        // Only the first of the two sends was stored.
        assertEquals("[15/05/2018 0 1 Arte Pintura]", reportes(5, 2018));

        // Cloned so that HOY stays today. add rolls over month and year ends.
        Calendar mañana = (Calendar) HOY.clone();
        mañana.add(Calendar.DAY_OF_MONTH, 1);
        elegirFecha(mañana.get(Calendar.YEAR), mañana.get(Calendar.MONTH), mañana.get(Calendar.DAY_OF_MONTH));
        // The date rejection is a framework AlertDialog, unlike the appcompat report answers.
        android.app.AlertDialog rechazo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fecha incorrecta", shadowOf(rechazo).getTitle().toString());
        assertEquals("La fecha ingresada es incorrecta.", shadowOf(rechazo).getMessage().toString());
        // The rejected date leaves today in the label.
        assertEquals(FECHA_HOY, fecha.getText().toString());
        // The date shown is the one asked for: today's mails, not tomorrow's.
        menu.findViewById(R.id.btnActualizarMailsNewEnviarReporteSucursal).performClick();
        esperarServidor(menu);
        assertEquals("2", mails.getText().toString());

        // Month 5 is June. June 2018 has no agenda, so the form warns and returns to today.
        elegirFecha(2018, 5, 10);
        assertEquals("No se encontraron temas para la fecha seleccionada", ShadowToast.getTextOfLatestToast());
        assertEquals("vuelve a hoy", FECHA_HOY, fecha.getText().toString());
    }

    @Test
    public void faltaElegirUniversoOTema() throws Exception {
        sembrar();
        abrir();
        // With nothing chosen, the universe check fails first.
        enviar();
        assertEquals("Datos incompletos\nTenes que seleccionar un universo.", dialogoCompat());
        aceptar();
        // Position 2 is Deporte, after Bienestar.
        elegir(universos, 2);
        enviar();
        assertEquals("Datos incompletos\nTenes que seleccionar un tema.", dialogoCompat());
        aceptar();
        // Neither incomplete send stored a report.
        assertEquals("[]", reportes(HOY.get(Calendar.MONTH) + 1, HOY.get(Calendar.YEAR)));
    }

    @Test
    public void sinConexionAlEnviarAvisaYConservaElFormulario() throws Exception {
        sembrar();
        abrir();
        elegir(universos, 2);
        elegir(temas, 1);
        apagarBackend(() -> {
            // With no active network, sending is refused at once.
            shadowOf((ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            enviar();
        });
        // A dialog titled with the connection error string must be showing.
        dialogo(menu.getString(R.string.str_titulo_error_conexion));
        // Failing to send keeps the chosen universe and topic.
        assertEquals("Deporte", universos.getSelectedItem().toString());
        assertEquals("Fútbol", temas.getSelectedItem().toString());
    }

    @Test
    public void elReporteQueSeContestaConLaPantallaCerradaNoLaUsa() throws Exception {
        sembrar();
        abrir();
        elegir(universos, 2);
        elegir(temas, 1);
        // Taken before the teardown so that its pending count can still be read after destroy.
        Fragment reporte = menu.getSupportFragmentManager().findFragmentById(R.id.menuFragment);
        // The click and the full teardown both happen while this thread holds backend()'s lock.
        // The test then waits for the fragment to end with no pending request, although its screen
        // is destroyed.
        synchronized (backend()) {
            menu.findViewById(R.id.btnEnviarReporteNewEnviarReporteSucursal).performClick();
            controlador.pause().stop().destroy();
        }
        esperar(() -> pendientes(reporte) == 0);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Topics of four universes; this month's agenda with Bienestar and Deporte on this week and
     * Arte and Ciencia on the others; two clients of sucursal3 today (and one of another branch).
     */
    private static void sembrar() throws Exception {
        // Each pair also posts its universe, so Bienestar is posted twice. No result is checked.
        String[][] temas = {{"Bienestar", "Respiración"}, {"Bienestar", "Sueño"}, {"Deporte", "Fútbol"},
                {"Arte", "Pintura"}, {"Ciencia", "Química"}};
        for (String[] t : temas) {
            post("new/temas/add_universo.php", "universo", t[0]);
            post("new/temas/add_tema.php", "universo", t[0], "tema", t[1]);
        }
        Calendar semana = (Calendar) HOY.clone();
        // With weeks starting on Sunday, 15 May 2018, a Tuesday, is in week 3 of May.
        semana.setFirstDayOfWeek(Calendar.SUNDAY);
        // All six possible weeks get an entry, so today's week always has one whatever the date,
        // and only it gets Bienestar and Deporte.
        for (int i = 1; i <= 6; i++) {
            boolean esta = i == semana.get(Calendar.WEEK_OF_MONTH);
            post("new/agenda/add_agenda.php", "mes", String.valueOf(HOY.get(Calendar.MONTH) + 1),
                    "año", String.valueOf(HOY.get(Calendar.YEAR)), "semana", String.valueOf(i),
                    "universo1", esta ? "Bienestar" : "Arte", "universo2", esta ? "Deporte" : "Ciencia");
        }
        post("new/clientes/add_cliente.php", "usuario", "sucursal3", "nombre_cliente", "Ana", "correo", "ana@x.com");
        post("new/clientes/add_cliente.php", "usuario", "sucursal3", "nombre_cliente", "Luis", "correo", "luis@x.com");
        // A client of another branch, which the tab must not count.
        post("new/clientes/add_cliente.php", "usuario", "sucursal1", "nombre_cliente", "Otro", "correo", "otro@x.com");
    }

    /** The branch's menu with a stored session, and its Reporte tab tapped. */
    private void abrir() throws Exception {
        sesion("sucursal3", "sucursal3", "SUCURSAL", true);
        controlador = Robolectric.buildActivity(NewMenuActivity.class).setup();
        menu = controlador.get();
        esperarServidor(menu);
        menu.findViewById(R.id.navigation_reporte).performClick();
        // The fragment's views exist only after the tab's transaction runs.
        esperar(() -> menu.findViewById(R.id.spnUniversoNewEnviarReporteSucursal) != null);
        // Waits for the tab's own requests for universes and mails.
        esperarServidor(menu);
        universos = menu.findViewById(R.id.spnUniversoNewEnviarReporteSucursal);
        temas = menu.findViewById(R.id.spnTemaNewEnviarReporteSucursal);
        franja = menu.findViewById(R.id.spnFranjaHorariaNewEnviarReporteSucursal);
        fecha = menu.findViewById(R.id.lblFechaNewEnviarReporteSucursal);
        mails = menu.findViewById(R.id.lblCantMailsNewEnviarReporteSucursal);
    }

    /** The date button, and the date set in the picker it opens. */
    private void elegirFecha(int año, int mes, int dia) throws Exception {
        menu.findViewById(R.id.btnEditarFechaNewEnviarReporteSucursal).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a 0-based month.
        picker.updateDate(año, mes, dia);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting a date may make requests for that day's universes and mails.
        esperarServidor(menu);
    }

    /** Picks a spinner's item and lets the screen lay out, when a device tells the listener. */
    private void elegir(Spinner spinner, int posicion) throws Exception {
        spinner.setSelection(posicion);
        // The wait lets the listener run after layout and the topics request be answered.
        esperarServidor(menu);
    }

    /**
     * Fills slot, universe and topic in that order, because topics depend on the universe chosen
     * before them.
     */
    private void mandarReporte(int franjaHoraria, int universo, int tema) throws Exception {
        elegir(franja, franjaHoraria);
        elegir(universos, universo);
        elegir(temas, tema);
        enviar();
    }

    private void enviar() throws Exception {
        menu.findViewById(R.id.btnEnviarReporteNewEnviarReporteSucursal).performClick();
        // Waits for the send's answer before a test reads the dialog.
        esperarServidor(menu);
    }

    /** Title and text of the dialog on top (the report's answers are appcompat dialogs). */
    private static String dialogoCompat() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Asserts that the latest dialog is still showing, not one that was already closed.
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText() + "\n"
                + ((TextView) d.findViewById(android.R.id.message)).getText();
    }

    private static void aceptar() throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting only closes the dialog, so no server wait follows.
        esperar(() -> true);
    }

    /** sucursal3's stored reports of the month: "fecha mails franja universo tema". */
    private static String reportes(int mes, int año) throws Exception {
        // Only sucursal3's reports of the given 1-based month and year.
        JSONArray filas = new JSONObject(post("new/reportes/get_reportes_sucursal.php", "usuario", "sucursal3",
                "mes", String.valueOf(mes), "año", String.valueOf(año))).getJSONArray("reporte");
        List<String> reportes = new ArrayList<>();
        for (int i = 0; i < filas.length(); i++) {
            JSONObject f = filas.getJSONObject(i);
            reportes.add(f.getString("fecha") + " " + f.getString("cantidad_mails") + " " + f.getString("franja_horaria")
                    + " " + f.getString("universo") + " " + f.getString("tema"));
        }
        // An empty month gives "[]".
        return reportes.toString();
    }
}
