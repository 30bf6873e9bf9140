/*
 * Drives the report photo screen against the server scripts. Each test seeds today's report of a
 * branch with up to three Base64 JPEG photo fields, opens the screen as a given user and role with
 * the report's extras, and checks the list, dialogs, toasts and stored photos. Adding goes through
 * the options menu and replacing through a photo's popup menu; both then feed a gallery result
 * that triggers an upload. Deleting needs a confirmation dialog. Stored sizes are read back from
 * the server's listing, and the admin test inspects the DownloadManager request the screen queues.
 */
package com.dravovan.mc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, job 4: a report's photos (list, add, replace, delete; download for ADMIN only). */
public class ShowImagesReporteMcActivityTest extends AppTest {
    private static final LocalDate HOY = LocalDate.now();
    /**
     * The same dd/MM/yyyy date goes into the fecha extra and, with slashes turned into dashes,
     * into the downloaded file name.
     */
    private static final String FECHA = HOY.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

    @Test
    public void agregarReemplazarYEliminarFotos() throws Exception {
        // A 40x20 JPEG in slot 1, so the screen opens with one photo.
        String id = reporte("sucursal1", "foto_1", jpeg(40, 20));
        ShowImagesReporteMcActivity fotos = abrir("sucursal1", "SUCURSAL", "sucursal1", id);
        assertEquals(1, cantidad(fotos));
        assertEquals(View.GONE, fotos.findViewById(R.id.lblSinImagenesShowImagesReporteMc).getVisibility());

        agregar(fotos);
        // A 600x300 pick is stored as photo 2 at 1080x540, the same 2:1 shape at a width of 1080.
        elegirFoto(fotos, imagen("nueva.jpg", 600, 300));
        assertEquals("Foto cargada\nLa foto fue cargada correctamente.", dialogo());
        assertEquals(2, cantidad(fotos));
        assertEquals("1080x540", tamanoDe(id, "2"));

        PopupMenu menu = tocarFoto(fotos, 0);
        // Opened as SUCURSAL, so the download item exists in the menu but is hidden.
        assertFalse("descargar es solo para ADMIN", menu.getMenu().findItem(R.id.popup_menu_descargar_foto).isVisible());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        elegir(menu, R.id.popup_menu_modificar_foto);
        // A portrait 300x600 pick that replaces photo 1 is stored as 540x1080, and the count stays
        // at 2.
        elegirFoto(fotos, imagen("otra.jpg", 300, 600));
        assertEquals("Foto cargada\nLa foto fue cargada correctamente.", dialogo());
        assertEquals(2, cantidad(fotos));
        assertEquals("la foto 1 fue reemplazada", "540x1080", tamanoDe(id, "1"));

        // Two rounds, each deleting the first photo after confirming, so the count goes from 2 to
        // 1 to 0.
        for (int quedan = 1; quedan >= 0; quedan--) {
            elegir(tocarFoto(fotos, 0), R.id.popup_menu_eliminar_foto);
            assertEquals("Eliminar imagen\n¿Seguro desea eliminar la imagen seleccionada?", dialogo());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            esperarServidor(fotos);
            assertEquals("Imagen eliminada correctamente", ShadowToast.getTextOfLatestToast());
            // Reset so the next round's toast check cannot pass on this round's toast.
            ShadowToast.reset();
            assertEquals(quedan, cantidad(fotos));
        }
        // The server side is checked too: the report has no photos left.
        assertEquals("{\"success\":1,\"reporte_sucursal\":[]}", post("sucursal/get_fotos_reporte_sucursal.php", "id_reporte", id));
        assertEquals(View.VISIBLE, fotos.findViewById(R.id.lblSinImagenesShowImagesReporteMc).getVisibility());
    }

    @Test
    public void agregarUsaElNumeroLibreYHastaTres() throws Exception {
        // Slots 1 and 3 are taken, so the added photo must land in the free slot 2.
        String id = reporte("sucursal1", "foto_1", jpeg(40, 20), "foto_3", jpeg(40, 20));
        ShowImagesReporteMcActivity fotos = abrir("sucursal1", "SUCURSAL", "sucursal1", id);
        assertEquals(2, cantidad(fotos));

        agregar(fotos);
        elegirFoto(fotos, imagen("nueva.jpg", 600, 300));
        assertEquals("Foto cargada\nLa foto fue cargada correctamente.", dialogo());
        assertEquals("1080x540", tamanoDe(id, "2"));
        assertEquals(3, cantidad(fotos));

        agregar(fotos);
        // With all three slots full, adding shows this dialog.
        assertEquals("Fotos cargadas\nTodas las fotos ya se encuentran cargadas, modifique o elimine alguna.", dialogo());
    }

    @Test
    public void fotoSinColumnaDeRutaNoCierraLaApp() throws Exception {
        String id = reporte("sucursal1");
        ShowImagesReporteMcActivity fotos = abrir("sucursal1", "SUCURSAL", "sucursal1", id);
        Uri uri = Uri.parse("content://fotos/1");
        // The cursor reports a row but no column for any name, so no file path can be read for
        // this content URI.
        shadowOf(fotos.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String columna) { return -1; }
            @Override public void close() {}
        });
        agregar(fotos);
        // The expected result is this error dialog with code 403, shown while the activity keeps
        // running.
        elegirFoto(fotos, uri);
        assertEquals("Error al enviar foto\nHubo un error en el servidor al cargar la foto del reporte.\n"
                + "Por favor, intentelo nuevamente.\nCode: 403", dialogo());
    }

    @Test
    public void adminDescargaLaFoto() throws Exception {
        String id = reporte("sucursal2", "foto_1", jpeg(40, 20));
        // Opened as ADMIN on another branch's report; the expected file name starts with that
        // branch.
        ShowImagesReporteMcActivity fotos = abrir("admin", "ADMIN", "sucursal2", id);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        PopupMenu menu = tocarFoto(fotos, 0);
        assertTrue(menu.getMenu().findItem(R.id.popup_menu_descargar_foto).isVisible());
        elegir(menu, R.id.popup_menu_descargar_foto);

        // For example, branch sucursal2, date dd/MM/yyyy and photo 1 give
        // sucursal2_dd-MM-yyyy_1.jpg.
        String nombre = "sucursal2_" + FECHA.replace("/", "-") + "_1.jpg";
        ShadowDownloadManager descargas = shadowOf((DownloadManager) fotos.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, descargas.getRequestCount());
        DownloadManager.Request pedido = null;
        // The test never receives the request id, so ids 0 to 2 are tried until one returns a
        // request.
        for (long i = 0; pedido == null && i < 3; i++) pedido = descargas.getRequest(i);
        assertNotNull(pedido);
        // The source URL is the server base from the mc.servidor system property, then the branch
        // images path and the file name.
        assertEquals(Uri.parse(System.getProperty("mc.servidor") + "/cm/mc/sucursal/images/" + nombre), shadowOf(pedido).getUri());
        // Only the end of the destination is checked, a Mc folder plus the file name; the full
        // destination is the failure message.
        assertTrue(String.valueOf(shadowOf(pedido).getDestination()), shadowOf(pedido).getDestination().toString().endsWith("/Mc/" + nombre));
        assertEquals("Descargando " + nombre, shadowOf(pedido).getDescription().toString());
        assertEquals("Iniciando descarga ...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reporteInexistenteCierraLaPantalla() throws Exception {
        // Nothing is seeded in this test, and this id is expected to produce the server error
        // dialog.
        ShowImagesReporteMcActivity fotos = abrir("sucursal1", "SUCURSAL", "sucursal1", "99");
        assertEquals("Error al cargar fotos\nHubo un error en el servidor al obtener las fotos del reporte.\n"
                + "Por favor, vuelva a intentarlo.\nCode: 405", dialogo());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Pressing OK on the error dialog must finish the activity; the test waits until
        // isFinishing is true.
        esperar(fotos::isFinishing);
    }

    // ---------------------------------------------------------------- helpers

    /** Opens a report's photos with the extras the report lists give it, and waits for the list. */
    private static ShowImagesReporteMcActivity abrir(String usuario, String rol, String sucursal, String id) throws Exception {
        sesion(usuario, usuario, rol, false);
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowImagesReporteMcActivity.class)
                .putExtra("id_reporte", id).putExtra("sucursal", sucursal).putExtra("fecha", FECHA);
        ShowImagesReporteMcActivity fotos = Robolectric.buildActivity(ShowImagesReporteMcActivity.class, intent).setup().get();
        // Returns only after the photo list has been fetched, so callers can count items right
        // away.
        esperarServidor(fotos);
        return fotos;
    }

    private static int cantidad(ShowImagesReporteMcActivity fotos) {
        // Uses the adapter count rather than the laid-out children, so it includes every photo the
        // screen holds.
        return ((RecyclerView) fotos.findViewById(R.id.recyclerFotosReporteMcSucursal)).getAdapter().getItemCount();
    }

    /** Lays the screen out, taps the photo at that position and returns its popup menu. */
    private static PopupMenu tocarFoto(ShowImagesReporteMcActivity fotos, int posicion) {
        // Without a layout pass the RecyclerView creates no child views, so getChildAt would have
        // nothing to click.
        medir(fotos, 1280);
        ((RecyclerView) fotos.findViewById(R.id.recyclerFotosReporteMcSucursal)).getChildAt(posicion).performClick();
        // getChildAt counts laid-out children, which matches adapter positions while the list is
        // at its top.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void agregar(Activity activity) {
        // READ_EXTERNAL_STORAGE is granted before the menu click, just as the test grants it
        // before choosing "Modificar foto".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.menu_agregar);
    }

    private static void elegir(PopupMenu menu, int item) {
        // Calls the popup's listener directly with the chosen item, which is how a tap would reach
        // the screen.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /** Hands back the gallery's pick (the gallery was opened by "Agregar" or "Modificar foto") and waits for the upload. */
    private static void elegirFoto(Activity activity, File foto) throws Exception {
        elegirFoto(activity, Uri.fromFile(foto));
    }

    private static void elegirFoto(Activity activity, Uri foto) throws Exception {
        // The screen started a wrapping intent; the ACTION_PICK gallery intent sits inside it as
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult galeria = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, ((Intent) galeria.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Sends RESULT_OK with the picked URI as data back to the same request the screen started.
        shadowOf(activity).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(foto));
        // The upload goes to the server, so the dialog and count checks that follow depend on this
        // wait.
        esperarServidor(activity);
    }

    private static String jpeg(int ancho, int alto) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap of the given size, compressed as JPEG at quality 90; the tests only rely
        // on its dimensions.
        Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        // With Base64.DEFAULT the output is split into lines; the string is sent as a photo
        // field's value.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    /** Seeds today's report of a branch, with photos as the report screen sends them; returns its id. */
    private static String reporte(String sucursal, String... fotos) throws Exception {
        String[] campos = {"sucursal", sucursal, "fecha", HOY.getMonthValue() + "/" + HOY.getDayOfMonth() + "/" + HOY.getYear(),
                "tematica", "Drones", "otra_tematica", "", "cantidad_participantes", "10", "cantidad_mails", "0"};
        // Grows the array so the photo pairs follow the fixed fields; for example, 12 fields plus
        // foto_1 and its data make 14.
        String[] todo = Arrays.copyOf(campos, campos.length + fotos.length);
        System.arraycopy(fotos, 0, todo, campos.length, fotos.length);
        // Takes the first run of digits that follows id_reporte in the response.
        Matcher id = Pattern.compile("\"id_reporte\":(\\d+)").matcher(post("sucursal/add_reporte_sucursal.php", todo));
        assertTrue(id.find());
        return id.group(1);
    }

    /** Width x height of the report's photo number n, fetched from its URL. */
    private static String tamanoDe(String id, String n) throws Exception {
        // Fetches the report's photo listing and passes it to tamano to pick out photo n.
        return tamano(post("sucursal/get_fotos_reporte_sucursal.php", "id_reporte", id), n);
    }
}
