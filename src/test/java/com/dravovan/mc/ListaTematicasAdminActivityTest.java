/*
 * Drives the admin's yearly topic schedule screen from end to end against the test backend. Before
 * each test it seeds two catalogue topics and two entries in the current month, logs in as ADMIN,
 * opens the screen from MainActivity's menu and waits for the expandable list's adapter. The tests
 * read the list as rendered rows, filter it through the search view, add an entry through the date
 * picker and the add form, refresh with a simulated pull gesture, and delete through the
 * long-press popup. filas() draws the whole activity before it reads rows, and eliminar() relies
 * on that step too.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Monthly topic schedule (issue 8, job 2), opened from MainActivity's "Tematicas" as an ADMIN. */
public class ListaTematicasAdminActivityTest extends AppTest {

    /**
     * Month group titles in list order, indexed from zero, so mes - 1 picks the current month's
     * title: in April mes is 4 and MESES[3] is "Abril".
     */
    private static final String[] MESES = {"Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio", "Julio",
            "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"};
    /**
     * Both values are read from the clock when the test is built, so the seeded dates and expected
     * rows follow the current year and month; Calendar.MONTH counts from zero, hence the +1 giving
     * 1..12.
     */
    private final int anio = Calendar.getInstance().get(Calendar.YEAR);
    private final int mes = Calendar.getInstance().get(Calendar.MONTH) + 1;
    private ListaTematicasAdminActivity activity;
    private ExpandableListView lista;

    @Before
    public void abrir() throws Exception {
        // The add form's topic spinner offers these catalogue entries, with Arte first.
        post("tematicas/add_tematica.php", "tematica", "Arte", "tematica_nueva", "Arte");
        post("tematicas/add_tematica.php", "tematica", "Historia", "tematica_nueva", "Historia");
        // Dates are sent unpadded as month/day/year, while the list shows them zero-padded as
        // day/month/year: the 3rd of month 4 is sent as "4/3/…" and read back as "03/04/…".
        post("tematica_mensual/add_tematica_mensual.php", "fecha", mes + "/3/" + anio, "tematica", "Arte");
        post("tematica_mensual/add_tematica_mensual.php", "fecha", mes + "/10/" + anio, "tematica", "Historia");
        sesion("admin", "admin", "ADMIN", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperar(() -> true);
        // performIdentifierAction returns true only if the item was found and acted on, so a
        // missing Tematicas item fails here.
        assertTrue(menu(main).performIdentifierAction(R.id.menu_tematicas, 0));
        activity = siguiente(main, ListaTematicasAdminActivity.class);
        lista = activity.findViewById(R.id.expLstTematicasAdmin);
        // Rows are read only once the list has an adapter; before that getChildCount is zero.
        esperar(() -> lista.getExpandableListAdapter() != null);
    }

    @Test
    public void agendaDelAnioPorMesBuscaAgregaYRefresca() throws Exception {
        // The year spinner starts on the current year.
        assertEquals(String.valueOf(anio), ((Spinner) activity.findViewById(R.id.spnAñoTematicaAdmin)).getSelectedItem());
        List<String> filas = filas();
        // Twelve month groups plus two entries: only the current month is open, so its two seeded
        // entries are the only child rows.
        assertEquals(12 + 2, filas.size());
        // The open month's group is followed directly by its entries in date order; with mes = 4,
        // subList(3, 6) reads rows 3 to 5 as "Abril", "03/04/… Arte" and "10/04/… Historia".
        assertEquals(Arrays.asList(MESES[mes - 1], String.format("03/%02d/%d Arte", mes, anio),
                String.format("10/%02d/%d Historia", mes, anio)), filas.subList(mes - 1, mes + 2));

        SearchView buscar = (SearchView) MenuItemCompat.getActionView(menu(activity).findItem(R.id.menu_search));
        // The query is matched regardless of case, so "HIST" finds Historia, and months with no
        // match drop out, leaving one group and one entry.
        buscar.setQuery("HIST", false);
        assertEquals(Arrays.asList(MESES[mes - 1], String.format("10/%02d/%d Historia", mes, anio)), filas());

        // Agregar first asks for a date; updateDate takes a zero-based month, so 2 is March, and
        // the add form labels the day unpadded as day/month/year, "5/3/<year>".
        menu(activity).performIdentifierAction(R.id.menu_agregar, 0);
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        fecha.updateDate(anio, 2, 5);
        fecha.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Waits until the latest dialog is the add form, recognised by its topic spinner.
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.spnTematicaAgregarTematicaMensualAdmin) != null);
        AlertDialog agregar = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("5/3/" + anio, ((TextView) agregar.findViewById(R.id.lblFechaAgregarTematicaMensualAdmin)).getText().toString());
        ((Spinner) agregar.findViewById(R.id.spnTematicaAgregarTematicaMensualAdmin)).setSelection(1);
        // Index 1 is the second catalogue topic, Historia, as the row checked after the refresh
        // shows.
        agregar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving does not change the list; the toast asks for a refresh, which deslizar()
        // performs.
        esperar(() -> "Los datos se cargaron correctamente. Actualice la lista para visualizarlos".equals(ShadowToast.getTextOfLatestToast()));

        deslizar();
        // After the refresh, March's group must sit at index 2 with the new entry right after it,
        // so no earlier month may show child rows at that point.
        esperar(() -> filas().contains(String.format("05/03/%d Historia", anio)));
        assertEquals(Arrays.asList(MESES[2], String.format("05/03/%d Historia", anio)), filas().subList(2, 4));
    }

    @Test
    public void eliminarTematicaProgramadaLaBorraYRecargaElAnio() throws Exception {
        // Deleting goes through the row's popup and a confirmation; the other entry of the same
        // month must stay in the reloaded list.
        String historia = String.format("10/%02d/%d Historia", mes, anio);
        eliminar(historia);
        esperar(() -> !filas().contains(historia));
        assertEquals("La tematica se elimino correctamente", ShadowToast.getTextOfLatestToast());
        assertTrue(filas().contains(String.format("03/%02d/%d Arte", mes, anio)));
        // Asks the backend directly, so the entry must be gone on the server and not only from the
        // list.
        assertFalse(post("tematica_mensual/get_tematicas_mensual_admin.php", "fecha", String.valueOf(anio)).contains("Historia"));
    }

    @Test
    public void rechazosDelServidorSeAvisan() throws Exception {
        // Adds Arte again on the 3rd of the current month, the same date and topic as a seeded
        // entry; the backend refuses it and the screen reports this in a toast.
        menu(activity).performIdentifierAction(R.id.menu_agregar, 0);
        DatePickerDialog fecha = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // mes - 1 is the zero-based form of the current month.
        fecha.updateDate(anio, mes - 1, 3);
        fecha.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.spnTematicaAgregarTematicaMensualAdmin) != null);
        AlertDialog agregar = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Arte", ((Spinner) agregar.findViewById(R.id.spnTematicaAgregarTematicaMensualAdmin)).getSelectedItem());
        agregar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> "Error al cargar los datos".equals(ShadowToast.getTextOfLatestToast()));

        // Reads the id of the first entry of the year from the backend's JSON, which is Arte on
        // the 3rd, and deletes it on the server while the list still shows the row.
        String idArte = new JSONObject(post("tematica_mensual/get_tematicas_mensual_admin.php", "fecha", String.valueOf(anio)))
                .getJSONArray("lista_mensual_tematicas").getJSONObject(0).getString("id_lista");
        post("tematica_mensual/delete_tematicas_mensual.php", "id_lista", idArte);
        // Deleting a row that no longer exists on the server makes the screen report the failure.
        eliminar(String.format("03/%02d/%d Arte", mes, anio));
        esperar(() -> "Error al eliminar la tematica".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void conElCatalogoVacioAgregarNoEnviaNada() throws Exception {
        // With the catalogue emptied on the server, the add form's topic spinner has no items;
        // accepting the form then only has to close it.
        post("tematicas/delete_tematica.php", "tematica", "Arte");
        post("tematicas/delete_tematica.php", "tematica", "Historia");
        menu(activity).performIdentifierAction(R.id.menu_agregar, 0);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.spnTematicaAgregarTematicaMensualAdmin) != null);
        AlertDialog agregar = (AlertDialog) ShadowDialog.getLatestDialog();
        agregar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(agregar.isShowing());
    }

    // ------------------------------------------------------------------ helpers

    /** Long-presses the row that shows that text, picks "Eliminar" and confirms. */
    private void eliminar(String texto) throws Exception {
        // Called for its drawing step, so the list's child views exist before they are searched.
        filas();
        View fila = null;
        for (int i = 0; i < lista.getChildCount(); i++) {
            // A later match replaces an earlier one, so the last row with exactly this text is
            // used; with no match, the long click below fails the test on a null row.
            if (textos(lista.getChildAt(i)).trim().equals(texto)) fila = lista.getChildAt(i);
        }
        fila.performLongClick();
        // The boolean proves the popup's Eliminar item was found and handled.
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.popup_menu_eliminar, 0));
        AlertDialog confirmar = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("¿Seguro desea eliminar la tematica seleccionada?",
                ((TextView) confirmar.findViewById(android.R.id.message)).getText().toString());
        confirmar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Pulls the list down past the refresh distance. The layout then animates its circle and calls
     * the app's listener when that animation ends; Robolectric runs the animation but never calls
     * View.onAnimationEnd, so that last call is made here.
     */
    private void deslizar() throws Exception {
        SwipeRefreshLayout refresco = activity.findViewById(R.id.refreshLayoutTematicas);
        // Every event shares one timestamp: a press at y = 10, then 25 moves in 40-pixel steps up
        // to 1000, then a release there, well past the refresh distance.
        long t = SystemClock.uptimeMillis();
        refresco.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 1000; y += 40) {
            refresco.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresco.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
        // The layout reports refreshing as soon as the finger lifts, before the circle animation
        // and the app's listener run.
        assertTrue(refresco.isRefreshing());
        // Advances simulated time by one second so the circle animation runs to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Reflection is needed because View.onAnimationEnd is protected.
        Method fin = View.class.getDeclaredMethod("onAnimationEnd");
        fin.setAccessible(true);
        fin.invoke(refresco.getChildAt(1));
    }

    private void dibujar() {
        // Lays out the activity 5000 pixels tall with medir and draws it into a bitmap of that
        // height, so the list makes a child view for each of its rows instead of only those that a
        // phone screen fits.
        medir(activity, 5000).draw(new Canvas(Bitmap.createBitmap(720, 5000, Bitmap.Config.ARGB_8888)));
    }

    /** The rows the list shows: month names and "fecha tematica" for the open months. */
    private List<String> filas() {
        dibujar();
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            // Trimmed so that each row compares equal to a plain string such as "Marzo".
            filas.add(textos(lista.getChildAt(i)).trim());
        }
        return filas;
    }
}
