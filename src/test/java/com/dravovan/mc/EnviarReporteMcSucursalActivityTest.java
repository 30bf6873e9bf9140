/*
 * Exercises the MC report form against the server reached through post. A branch user opens it
 * from the reports list, attaches gallery photos, saves and sees the new row. An admin must pick a
 * branch and may type a custom topic. A second report for the same branch and day is refused.
 * Topics and clients are seeded through post before the screen opens, because its spinners show
 * what the server returns. Each test waits for the save button to be enabled before touching the
 * form, and saving goes through guardar so the dialog is read only after the server has answered.
 */
package com.dravovan.mc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, job 3: the new "create an MC report" screen, as a branch and as an admin. */
public class EnviarReporteMcSucursalActivityTest extends AppTest {
    /**
     * Rows and server replies show the date as zero-padded day/month/year, so expected strings are
     * built from this value.
     */
    private static final String HOY = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

    @Test
    public void sucursalCreaSuReporteConFotosYLaListaLoMuestra() throws Exception {
        post("tematicas/add_tematica.php", "tematica", "Drones");
        post("tematicas/add_tematica.php", "tematica", "Robots");
        // This client, registered for sucursal1, is why the saved row later reports one mail.
        post("sucursal/add_cliente.php", "nombre_cliente", "Ana", "correo", "ana@correo.com", "foto", "", "usuario", "sucursal1");

        sesion("sucursal1", "sucursal1", "SUCURSAL", false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        ActivityController<ReportesSucursalActivity> lista = Robolectric.buildActivity(ReportesSucursalActivity.class).setup();
        esperarServidor(lista.get());
        shadowOf(lista.get()).clickMenuItem(R.id.menu_agregar);
        // The list is paused while the report screen is in front and resumed after saving, as the
        // real lifecycle would do, before its rows are read again.
        lista.pause();
        EnviarReporteMcSucursalActivity envio = siguiente(lista.get(), EnviarReporteMcSucursalActivity.class);
        esperar(() -> envio.findViewById(R.id.btnGuardarEnviarReporteMcSucursal).isEnabled());
        // A branch user files only for itself, so the branch spinner stays hidden; the admin test
        // expects it visible.
        assertEquals(View.GONE, envio.findViewById(R.id.spnSucursalEnviarReporteMcSucursal).getVisibility());
        // Topics appear in the order they were added, with "Otra" appended last.
        assertEquals(Arrays.asList("Drones", "Robots", "Otra"), items(envio.findViewById(R.id.spnTematicaEnviarReporteMcSucursal)));

        // Three photos from the gallery; a fourth is refused; tapping the first removes it.
        elegirFoto(envio, imagen("a.jpg", 1600, 800));
        elegirFoto(envio, imagen("b.jpg", 800, 1600));
        elegirFoto(envio, imagen("c.jpg", 300, 200));
        // With three photos attached, the add action shows this dialog instead of opening the
        // gallery.
        shadowOf(envio).clickMenuItem(R.id.menu_agregar);
        assertEquals("Fotos cargadas\nTodas las fotos ya se encuentran cargadas, elimine alguna.", dialogo());
        RecyclerView fotos = envio.findViewById(R.id.recyclerFotosEnviarReporteMcSucursal);
        // A RecyclerView reports only the children it has laid out, so medir runs before each
        // count.
        medir(envio, 1280);
        assertEquals(3, fotos.getChildCount());
        // Tapping a photo removes it, so the 1600x800 image is dropped and the other two remain in
        // order.
        fotos.getChildAt(0).performClick();
        medir(envio, 1280);
        assertEquals(2, fotos.getChildCount());

        // The click is direct rather than through guardar because the empty-participants check
        // fails before any request, leaving no reply to wait for.
        envio.findViewById(R.id.btnGuardarEnviarReporteMcSucursal).performClick();
        assertEquals("La cantidad de participantes no puede estar vacia", ShadowToast.getTextOfLatestToast());
        ((EditText) envio.findViewById(R.id.txtParticipantesEnviarReporteMcSucursal)).setText("12");
        guardar(envio);
        assertEquals("Datos cargados\nLos datos fueron cargados correctamente.", dialogo());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(envio::isFinishing);

        lista.resume();
        esperarServidor(lista.get());
        ListView filas = lista.get().findViewById(R.id.lstReportesSucursal);
        assertEquals(1, filas.getAdapter().getCount());
        View fila = filas.getAdapter().getView(0, null, filas);
        // The expected row holds today's date, the first topic, the 12 participants typed in and
        // one mail from the client seeded earlier.
        assertEquals(HOY + " | Drones | 12 | 1", texto(fila, R.id.lblFechaReportesSucursalAdapter) + " | "
                + texto(fila, R.id.lblTematicaReportesSucursalAdapter) + " | "
                + texto(fila, R.id.lblCantParticipantesReportesSucursalAdapter) + " | "
                + texto(fila, R.id.lblCantMailsReportesSucursalAdapter));

        // The two photos left, in order, scaled so the longer side is 1080.
        String id = idReporte("sucursal1");
        String enviadas = post("sucursal/get_fotos_reporte_sucursal.php", "id_reporte", id);
        // Counts occurrences of the key: two photos split the reply into three pieces.
        assertEquals(2, enviadas.split("num_foto").length - 1);
        // Photo 1 was 800x1600; scaling the longer side to 1080 multiplies by 0.675, which gives
        // 540x1080.
        assertEquals("540x1080", tamano(enviadas, "1"));
        // Photo 2 was 300x200 and is scaled up by a factor of 3.6, which gives 1080x720.
        assertEquals("1080x720", tamano(enviadas, "2"));
    }

    @Test
    public void adminEligeLaSucursalYOtraTematica() throws Exception {
        post("tematicas/add_tematica.php", "tematica", "Drones");
        sesion("admin", "admin", "ADMIN", false);
        MainActivity menu = siguiente(Robolectric.buildActivity(LoginActivity.class).setup().get(), MainActivity.class);
        menu.findViewById(R.id.btnEnviarReporteMcSucursalAdmin).performClick();
        EnviarReporteMcSucursalActivity envio = siguiente(menu, EnviarReporteMcSucursalActivity.class);
        esperar(() -> envio.findViewById(R.id.btnGuardarEnviarReporteMcSucursal).isEnabled());

        Spinner sucursal = envio.findViewById(R.id.spnSucursalEnviarReporteMcSucursal);
        assertEquals(View.VISIBLE, sucursal.getVisibility());
        // The admin sees every branch in upper case; index 1 is SUCURSAL2, which is why the later
        // query asks for sucursal2.
        assertEquals(Arrays.asList("SUCURSAL1", "SUCURSAL2", "SUCURSAL3"), items(sucursal));
        sucursal.setSelection(1);
        Spinner tematica = envio.findViewById(R.id.spnTematicaEnviarReporteMcSucursal);
        // With only Drones loaded, index 1 is "Otra", and picking it should reveal the free-text
        // topic field.
        tematica.setSelection(1);
        medir(envio, 1280);
        // The condition is already true, so esperar waits for nothing beyond its own first pass
        // before the field's visibility is read.
        esperar(() -> true);
        EditText otra = envio.findViewById(R.id.txtOtraTematicaEnviarReporteMcSucursal);
        assertEquals(View.VISIBLE, otra.getVisibility());

        ((EditText) envio.findViewById(R.id.txtParticipantesEnviarReporteMcSucursal)).setText("5");
        // A text of only spaces counts as empty for the other-topic field.
        otra.setText("  ");
        envio.findViewById(R.id.btnGuardarEnviarReporteMcSucursal).performClick();
        assertEquals("El campo otra tematica no puede estar vacio", ShadowToast.getTextOfLatestToast());
        otra.setText("Karaoke");
        guardar(envio);
        assertEquals("Datos cargados\nLos datos fueron cargados correctamente.", dialogo());

        LocalDate hoy = LocalDate.now();
        // The server stores the typed text, not "Otra", as the topic, and mails is 0 because no
        // client was added for sucursal2.
        assertTrue(post("sucursal/get_reportes_mc_sucursal.php", "sucursal", "sucursal2", "anio", String.valueOf(hoy.getYear()),
                "mes", String.valueOf(hoy.getMonthValue())).contains("\"fecha\":\"" + HOY + "\",\"tematica\":\"Karaoke\","
                + "\"cantidad_participantes\":\"5\",\"cantidad_mails\":\"0\""));
        // Nothing is filed under the admin account itself; its query answers with success 405
        // instead of a report list.
        assertTrue(post("sucursal/get_reportes_mc_sucursal.php", "sucursal", "admin", "anio", String.valueOf(hoy.getYear()),
                "mes", String.valueOf(hoy.getMonthValue())).startsWith("{\"success\":405"));
    }

    @Test
    public void reporteDelDiaYaCargado() throws Exception {
        LocalDate hoy = LocalDate.now();
        // Seeds today's report directly; the fecha sent here is month/day/year without padding,
        // unlike the dd/MM/yyyy form in replies.
        post("sucursal/add_reporte_sucursal.php", "sucursal", "sucursal1", "fecha", hoy.getMonthValue() + "/" + hoy.getDayOfMonth() + "/" + hoy.getYear(),
                "tematica", "Drones", "otra_tematica", "", "cantidad_participantes", "3", "cantidad_mails", "0");
        sesion("sucursal1", "sucursal1", "SUCURSAL", false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        EnviarReporteMcSucursalActivity envio = Robolectric.buildActivity(EnviarReporteMcSucursalActivity.class).setup().get();
        esperar(() -> envio.findViewById(R.id.btnGuardarEnviarReporteMcSucursal).isEnabled());

        ((EditText) envio.findViewById(R.id.txtParticipantesEnviarReporteMcSucursal)).setText("7");
        otraTematica(envio, "Karaoke");
        guardar(envio);
        assertEquals("MC repetido\nEl reporte del dia de hoy de dicha sucursal ya fue cargado.", dialogo());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> true);
        // Unlike a successful save, OK on the repeat dialog leaves the form open.
        assertFalse(envio.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** Picks "Otra" (the only topic when none is loaded) and types its text. */
    private static void otraTematica(EnviarReporteMcSucursalActivity envio, String texto) throws Exception {
        Spinner tematica = envio.findViewById(R.id.spnTematicaEnviarReporteMcSucursal);
        tematica.setSelection(tematica.getCount() - 1);
        medir(envio, 1280);
        esperar(() -> true);
        ((EditText) envio.findViewById(R.id.txtOtraTematicaEnviarReporteMcSucursal)).setText(texto);
    }

    /** Taps "Agregar" and hands back the gallery's pick. */
    private static void elegirFoto(Activity activity, File foto) {
        // Granting storage permission first lets the add action go straight to the gallery instead
        // of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.menu_agregar);
        // The gallery is opened through a chooser, so the pick intent sits in the started intent's
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult galeria = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) galeria.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The result goes back against the chooser intent the screen started and carries a file
        // Uri for the image.
        shadowOf(activity).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
    }

    private static void guardar(EnviarReporteMcSucursalActivity envio) throws Exception {
        envio.findViewById(R.id.btnGuardarEnviarReporteMcSucursal).performClick();
        // Waiting here means the dialog read next reflects the server's reply.
        esperarServidor(envio);
    }

    private static String idReporte(String sucursal) throws Exception {
        LocalDate hoy = LocalDate.now();
        // Takes the first id_reporte in this month's list for the branch; the test filed a single
        // report, so it is the new one.
        Matcher m = Pattern.compile("\"id_reporte\":\"(\\d+)\"").matcher(post("sucursal/get_reportes_mc_sucursal.php",
                "sucursal", sucursal, "anio", String.valueOf(hoy.getYear()), "mes", String.valueOf(hoy.getMonthValue())));
        assertTrue(m.find());
        return m.group(1);
    }
}
