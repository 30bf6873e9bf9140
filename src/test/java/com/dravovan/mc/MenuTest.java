/*
 * Covers the two menu activities, the old MainActivity and the tabbed NewMenuActivity, for
 * sessions set up through sesion(). The tests check that a user deleted or given another password
 * on the server is logged out when the menu resumes, and that the layout switch moves between the
 * two menus and back. They also cover the update check from the menu, the tabs each role sees with
 * the action-bar title following the open tab, and log-out from the new menu. Helpers read the
 * toolbar's menu, the bottom navigation items and the fragments attached to the tab container.
 */
package com.dravovan.mc;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dravovan.mc.nuevo.NewAgendaFragment;
import com.dravovan.mc.nuevo.NewMenuActivity;
import com.dravovan.mc.nuevo.NewReporteFragment;
import com.dravovan.mc.nuevo.NewTemasAdminFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6 jobs 2 (log out of the new menu), 3, 4 (menu side) and 5: MainActivity and NewMenuActivity. */
public class MenuTest extends AppTest {

    /** Taps a visible item of the options menu. */
    private static void tocar(Activity activity, int id) throws Exception {
        MenuItem item = barra(activity).getMenu().findItem(id);
        // Checked first, so a hidden item fails the test with its title in the message instead of
        // being run.
        assertTrue(item.getTitle() + " no está visible", item.isVisible());
        barra(activity).getMenu().performIdentifierAction(id, 0);
        esperar(() -> true);
    }

    private static CharSequence titulo(Activity activity) {
        return ((AppCompatActivity) activity).getSupportActionBar().getTitle();
    }

    private static void pestaña(Activity menu, int id) throws Exception {
        menu.findViewById(id).performClick();
        esperar(() -> true);
    }

    private static List<String> pestañas(Activity menu) {
        // Titles are read in menu order, the order in which the bottom bar lists them.
        Menu items = ((android.support.design.widget.BottomNavigationView) menu.findViewById(R.id.menuNavigation)).getMenu();
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) titulos.add(items.getItem(i).getTitle().toString());
        return titulos;
    }

    /** The fragments alive in the tab container. */
    private static List<Fragment> enPantalla(Activity menu) {
        List<Fragment> lista = new ArrayList<>();
        for (Fragment f : ((AppCompatActivity) menu).getSupportFragmentManager().getFragments()) {
            // Only fragments in the menuFragment container count, so any other fragment the
            // manager holds is ignored.
            if (f.getId() == R.id.menuFragment) lista.add(f);
        }
        return lista;
    }

    @Test
    public void unUsuarioBorradoOConOtraContraseñaSeCierraAlVolverAlMenu() throws Exception {
        sesion("admin", "admin", "ADMIN", false);
        // The controller is kept so the same activity can be paused and resumed.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        esperarServidor(main.get());
        assertFalse(main.get().isFinishing());
        // The logged-in admin sees the branch report button.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.btnReporteMcSucursalAdmin).getVisibility());

        // The user is deleted on the server while the menu is paused; on resume the menu checks
        // the user again, fails, clears the stored name and returns to login.
        main.pause();
        post("user/delete_usuario.php", "nombre_usuario", "admin");
        main.resume();
        esperar(() -> main.get().isFinishing());
        assertEquals("Error al verificar usuario", ShadowToast.getTextOfLatestToast());
        // The "?" default means the key must be set to empty, not removed.
        assertEquals("", prefs().getString("Usuario", "?"));
        siguiente(main.get(), LoginActivity.class);

        sesion("nuevo", "nuevo", "ADMIN", true);
        ActivityController<NewMenuActivity> nuevo = Robolectric.buildActivity(NewMenuActivity.class).setup();
        esperarServidor(nuevo.get());
        assertFalse(nuevo.get().isFinishing());

        nuevo.pause();
        // The new menu must also notice a password changed on the server; the new one is encrypted
        // with the app's EncryptPassword helper before it is sent.
        post("user/change_password.php", "nombre_usuario", "nuevo",
                "password", com.dravovan.mc.util.EncryptPassword.encriptarPassword("otra"));
        nuevo.resume();
        esperar(() -> nuevo.get().isFinishing());
        assertEquals("Error al verificar usuario", ShadowToast.getTextOfLatestToast());
        // Recordar is cleared too, so a later launch does not skip the login form.
        assertFalse(prefs().getBoolean("Recordar", true));
        siguiente(nuevo.get(), LoginActivity.class);
    }

    @Test
    public void elCambioDeLayoutVaYVuelve() throws Exception {
        sesion("admin", "admin", "ADMIN", false);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperarServidor(main);
        // The item's title names the layout it switches to.
        assertEquals("Layout nuevo", barra(main).getMenu().findItem(R.id.menu_cambiar_layout).getTitle().toString());

        // Switching sets "Nuevo layout", finishes the old menu and starts the new one; switching
        // back clears the flag and returns.
        tocar(main, R.id.menu_cambiar_layout);
        assertTrue(main.isFinishing());
        assertTrue(prefs().getBoolean("Nuevo layout", false));
        Activity nuevo = siguiente(main, NewMenuActivity.class);
        assertFalse(nuevo.isFinishing());
        assertEquals("Layout anterior", barra(nuevo).getMenu().findItem(R.id.new_menu_cambiar_layout).getTitle().toString());

        tocar(nuevo, R.id.new_menu_cambiar_layout);
        assertTrue(nuevo.isFinishing());
        assertFalse(prefs().getBoolean("Nuevo layout", true));
        main = siguiente(nuevo, MainActivity.class);
        assertFalse(main.isFinishing());
    }

    @Test
    public void buscarActualizacionesDesdeElMenu() throws Exception {
        sesion("admin", "admin", "ADMIN", false);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The seed's latest version is the manifest's.
        tocar(main, R.id.menu_actualizar_apk);
        // With matching versions the check reports no pending update; the dialog is dismissed so
        // the next check has to show a new one.
        esperar(() -> "No hay actualizaciones pendientes.".equals(mensaje()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // An older installed app is told to update.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .setLongVersionCode(0);
        // versionCode 0 is lower than the backend's latest, so the same item now asks for the
        // update.
        tocar(main, R.id.menu_actualizar_apk);
        esperar(() -> "Es necesario actualizar la aplicacion para continuar.".equals(mensaje()));
        assertEquals("Actualizacion pendiente", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private static String mensaje() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no dialog is showing or the dialog has no message, so esperar keeps
        // polling instead of matching a dismissed dialog.
        return d == null || !d.isShowing() || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
    }

    @Test
    public void lasPestañasDeSucursalYElTituloQueLasSigue() throws Exception {
        // A branch user on the new layout sees three tabs and starts on Temas.
        sesion("sucursal3", "sucursal3", "SUCURSAL", true);
        Activity menu = Robolectric.buildActivity(NewMenuActivity.class).setup().get();
        esperarServidor(menu);

        List<String> esperadas = new ArrayList<>();
        esperadas.add("Temas");
        esperadas.add("Agenda");
        esperadas.add("Reporte");
        assertEquals(esperadas, pestañas(menu));
        assertEquals("Temas", titulo(menu).toString());

        pestaña(menu, R.id.navigation_reporte);
        assertEquals("Reporte", titulo(menu).toString());
        // After each switch exactly one fragment sits in the tab container, the one for the tapped
        // tab.
        assertEquals(1, enPantalla(menu).size());
        assertTrue(enPantalla(menu).get(0) instanceof NewReporteFragment);

        pestaña(menu, R.id.navigation_agenda);
        assertEquals("Agenda", titulo(menu).toString());
        assertEquals(1, enPantalla(menu).size());
        assertTrue(enPantalla(menu).get(0) instanceof NewAgendaFragment);
    }

    @Test
    public void lasPestañasDeAdminSeReemplazanYSoloLaVisibleDaSuMenu() throws Exception {
        sesion("nuevo", "nuevo", "ADMIN", true);
        Activity menu = Robolectric.buildActivity(NewMenuActivity.class).setup().get();
        esperarServidor(menu);

        // The admin bar has five tabs; the Temas tab titles itself by the level it lists,
        // "Universos" at the top level.
        assertEquals(5, pestañas(menu).size());
        // The admin's Temas tab titles itself by the level it shows.
        assertEquals("Universos", titulo(menu).toString());
        pestaña(menu, R.id.navigation_admin_reporte_sucursal);
        assertEquals("Reporte sucursal", titulo(menu).toString());
        pestaña(menu, R.id.navigation_admin_agenda);
        assertEquals("Agenda", titulo(menu).toString());
        pestaña(menu, R.id.navigation_admin_temas);
        assertEquals("Universos", titulo(menu).toString());

        assertEquals(1, enPantalla(menu).size());
        assertTrue(enPantalla(menu).get(0) instanceof NewTemasAdminFragment);
        // On Temas, "Agregar" asks for a new topic; the agenda's form does not open.
        tocar(menu, R.id.new_menu_agregar);
        // Agregar on the Temas tab asks for a new universe in a dialog and starts no activity, so
        // only the visible tab handles the item.
        dialogo("Nuevo universo:");
        assertNull(shadowOf(menu).peekNextStartedActivity());
    }

    @Test
    public void cerrarSesionDesdeElMenuNuevo() throws Exception {
        sesion("nuevo", "nuevo", "ADMIN", true);
        Activity menu = Robolectric.buildActivity(NewMenuActivity.class).setup().get();
        esperarServidor(menu);

        // Log-out from the new menu finishes it, empties the role (the "?" default proves it was
        // written) and clears the layout flag, then opens login.
        tocar(menu, R.id.new_menu_cerrar_sesion);

        assertTrue(menu.isFinishing());
        assertEquals("", prefs().getString("Rol", "?"));
        assertFalse(prefs().getBoolean("Nuevo layout", true));
        siguiente(menu, LoginActivity.class);
    }
}
