/*
 * Tests the admin's user administration screen against the backend replacement, reached through
 * the main menu's users item with an admin session. The list is read back from the adapter's row
 * views as "name rol", plus " NUEVO" when the marker shows. Row actions go through a long press
 * and the row's popup menu. Each create, rename, role, password, layout or delete change is
 * confirmed by a dialog or toast and by the reloaded list. Some results are also checked against
 * the backend's login validation or by logging in, and changing the connected user's own password
 * ends the session and returns to login.
 */
package com.dravovan.mc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.dravovan.mc.nuevo.NewIngresoDatosClientesActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6 job 6: user administration (UsuariosActivity) against the backend replacement. */
public class UsuariosActivityTest extends AppTest {

    /** Opens the screen as the admin's old menu does and waits for the list. */
    private static Activity abrir() throws Exception {
        sesion("admin", "admin", "ADMIN", false);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for MainActivity's server work before using its toolbar menu.
        esperarServidor(main);
        barra(main).getMenu().performIdentifierAction(R.id.menu_usuarios, 0);
        Activity usuarios = siguiente(main, UsuariosActivity.class);
        // Polls until the list has an adapter, so callers can read filas right after abrir without
        // a null check.
        esperar(() -> lista(usuarios).getAdapter() != null);
        return usuarios;
    }

    private static ListView lista(Activity usuarios) {
        return usuarios.findViewById(R.id.lstUsuariosActivity);
    }

    /** The rows as shown: "name rol" plus " NUEVO" when the marker is visible. */
    private static List<String> filas(Activity usuarios) {
        ListView lista = lista(usuarios);
        List<String> filas = new ArrayList<>();
        // There is no null check on the adapter here. Callers only get here after abrir has waited
        // for the adapter.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View fila = lista.getAdapter().getView(i, null, lista);
            String texto = ((TextView) fila.findViewById(R.id.lblUsuarioUsuariosAdapter)).getText() + " "
                    + ((TextView) fila.findViewById(R.id.lblRolUsuariosAdapter)).getText();
            // The marker's visibility, not its text, decides whether the suffix is added.
            if (fila.findViewById(R.id.lblNuevoUsuariosAdapter).getVisibility() == View.VISIBLE) texto += " NUEVO";
            filas.add(texto);
        }
        return filas;
    }

    /** Long-presses the row of the user and taps the item of its popup menu. */
    private static void opcion(Activity usuarios, String usuario, int item) throws Exception {
        ListView lista = lista(usuarios);
        // Finds the row by "usuario rol" in the list as currently shown, possibly filtered, so the
        // position is that of the row on screen.
        int posicion = filas(usuarios).indexOf(usuario + " " + rol(usuarios, usuario));
        assertTrue("no se muestra " + usuario, posicion >= 0);
        // Scrolls the row into view and waits for it to have a child view. The long click is given
        // the real on-screen row, not a freshly inflated copy.
        lista.setSelection(posicion);
        esperar(() -> lista.getChildCount() > 0 && lista.getFirstVisiblePosition() <= posicion
                && posicion <= lista.getLastVisiblePosition());
        // The child index is the position minus the first visible position: position 5 with rows 3
        // to 8 visible is child 2.
        View fila = lista.getChildAt(posicion - lista.getFirstVisiblePosition());
        // Guards that the row on screen is the one asked for, which the filtered-search test
        // relies on.
        assertEquals(usuario, ((TextView) fila.findViewById(R.id.lblUsuarioUsuariosAdapter)).getText().toString());
        // The long-click listener is called directly, with the row's position also passed as its
        // id.
        lista.getOnItemLongClickListener().onItemLongClick(lista, fila, posicion, posicion);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        esperar(() -> true);
    }

    private static String rol(Activity usuarios, String usuario) {
        // Returns the rest of the first row that starts with the name and a space, so "sucursal3
        // SUCURSAL NUEVO" gives "SUCURSAL NUEVO". The trailing space keeps "sucursal1" from
        // matching "sucursal10". Returns an empty string when no row matches.
        for (String fila : filas(usuarios)) if (fila.startsWith(usuario + " ")) return fila.substring(usuario.length() + 1);
        return "";
    }

    /** Waits for the toast and then for the reloaded list to show the row (or, with "-row", not). */
    private static void esperarToast(Activity usuarios, String texto, String fila) throws Exception {
        // The toast is awaited first, then the reloaded list.
        esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
        // With a leading "-" the condition holds once the row is absent, otherwise once it is
        // present. "-sucursal2 SUCURSAL" waits until that row is gone.
        esperar(() -> fila.startsWith("-") != filas(usuarios).contains(fila.replaceFirst("^-", "")));
    }

    /** Whether the backend lets the user in with that password (as the menus revalidate it). */
    private static boolean valido(String usuario, String password) throws Exception {
        // The password is sent encrypted with the app's EncryptPassword, and success is read from
        // the raw JSON text.
        return post("user/validar_usuario.php", "nombre_usuario", usuario,
                "password", com.dravovan.mc.util.EncryptPassword.encriptarPassword(password)).contains("\"success\":1");
    }

    @Test
    public void listaYBusqueda() throws Exception {
        Activity usuarios = abrir();
        // The seeded users in the order shown, with NUEVO marking the two on the new layout.
        assertEquals(Arrays.asList("admin ADMIN", "nuevo ADMIN NUEVO", "sucursal1 SUCURSAL", "sucursal2 SUCURSAL",
                "sucursal3 SUCURSAL NUEVO", "mkt MARKETING"), filas(usuarios));

        MenuItem buscar = barra(usuarios).getMenu().findItem(R.id.menu_search);
        assertTrue(buscar.isVisible());
        SearchView searchView = (SearchView) buscar.getActionView();
        // Setting the query without submitting filters the list at once, and "SUC" leaves only the
        // three branch users.
        searchView.setQuery("SUC", false);
        assertEquals(Arrays.asList("sucursal1 SUCURSAL", "sucursal2 SUCURSAL", "sucursal3 SUCURSAL NUEVO"), filas(usuarios));

        searchView.setQuery("", false);
        // Clearing the query brings back all six rows.
        assertEquals(6, filas(usuarios).size());
    }

    @Test
    public void trasUnCambioEnLaBusquedaLaFilaTocadaEsLaQueSeMuestra() throws Exception {
        Activity usuarios = abrir();
        SearchView searchView = (SearchView) barra(usuarios).getMenu().findItem(R.id.menu_search).getActionView();
        searchView.setQuery("sucursal3", false);
        // With the filter on, sucursal3 is the only row, at position 0. The action must reach that
        // shown row, not the unfiltered list's entry at the same position.
        opcion(usuarios, "sucursal3", R.id.popup_menu_modificar_layout_usuario);
        // The reloaded list shows every user again.
        esperarToast(usuarios, "Usuario actualizado correctamente", "sucursal3 SUCURSAL");

        // After the reload the list is unfiltered, so mkt is found at its full-list position and
        // the delete dialog must name it.
        opcion(usuarios, "mkt", R.id.popup_menu_eliminar_usuario);
        assertEquals("¿Seguro desea eliminar el usuario \"mkt\"?",
                shadowOf(dialogo("Eliminar usuario")).getMessage().toString());
    }

    @Test
    public void crearConRolYLayout() throws Exception {
        Activity usuarios = abrir();
        barra(usuarios).getMenu().performIdentifierAction(R.id.menu_agregar, 0);
        AlertDialog dialogo = dialogo("Nuevo usuario:");

        ((EditText) dialogo.findViewById(R.id.txtUsuarioCrearUsuario)).setText("sucursal4");
        ((EditText) dialogo.findViewById(R.id.txtContraseñaCrearUsuario)).setText("clave4");
        Spinner rol = dialogo.findViewById(R.id.spnRolCrearUsuario);
        // Three roles are offered, and index 2 is expected to be SUCURSAL, the role the awaited
        // row shows.
        assertEquals(3, rol.getAdapter().getCount());
        rol.setSelection(2);
        ((CheckBox) dialogo.findViewById(R.id.chkNuevoLayoutCrearUsuario)).setChecked(true);
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The NUEVO suffix in the awaited row shows that the checked box was saved as the new
        // layout.
        esperarToast(usuarios, "Usuario creado correctamente", "sucursal4 SUCURSAL NUEVO");

        // The new user logs in and lands on the new layout's branch screen.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUsuario)).setText("sucursal4");
        ((EditText) login.findViewById(R.id.txtContraseña)).setText("clave4");
        login.findViewById(R.id.btnLogin).performClick();
        siguiente(login, NewIngresoDatosClientesActivity.class);
    }

    @Test
    public void crearPideNombreYContraseñaYNoRepiteUsuarios() throws Exception {
        Activity usuarios = abrir();
        barra(usuarios).getMenu().performIdentifierAction(R.id.menu_agregar, 0);
        AlertDialog dialogo = dialogo("Nuevo usuario:");
        EditText nombre = dialogo.findViewById(R.id.txtUsuarioCrearUsuario);
        EditText password = dialogo.findViewById(R.id.txtContraseñaCrearUsuario);
        View guardar = dialogo.getButton(AlertDialog.BUTTON_POSITIVE);

        // The checks run in order: empty name first, then empty password, then an existing name.
        guardar.performClick();
        assertEquals("El usuario no puede estar vacio", ShadowToast.getTextOfLatestToast());
        // "Sucursal1" differs from the existing "sucursal1" only in case, yet it must be rejected
        // as existing.
        nombre.setText("Sucursal1");
        guardar.performClick();
        assertEquals("La contraseña no puede estar vacia", ShadowToast.getTextOfLatestToast());
        password.setText("x");
        guardar.performClick();
        assertEquals("El usuario ya existe", ShadowToast.getTextOfLatestToast());
        // A rejected form leaves the dialog open so the entry can be corrected.
        assertTrue(dialogo.isShowing());
    }

    @Test
    public void renombrar() throws Exception {
        Activity usuarios = abrir();
        opcion(usuarios, "sucursal2", R.id.popup_menu_modificar_nombre_usuario);
        AlertDialog dialogo = dialogo("Nuevo nombre de usuario:");
        ((EditText) dialogo.findViewById(R.id.txtNuevoNombreUsuario)).setText("centro");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The row is matched together with its role, so the renamed user must keep SUCURSAL.
        esperarToast(usuarios, "Usuario actualizado correctamente", "centro SUCURSAL");
        assertFalse(filas(usuarios).contains("sucursal2 SUCURSAL"));
        // The old password still works under the new name, so a rename leaves the password
        // unchanged.
        assertTrue(valido("centro", "sucursal2"));
    }

    @Test
    public void cambiarRol() throws Exception {
        Activity usuarios = abrir();
        opcion(usuarios, "mkt", R.id.popup_menu_modificar_rol_usuario);
        AlertDialog dialogo = dialogo("Nuevo rol:");
        // The role choices come in this order, so item 2 is SUCURSAL.
        assertEquals("[ADMIN, MARKETING, SUCURSAL]", Arrays.toString(shadowOf(dialogo).getItems()));
        shadowOf(dialogo).clickOnItem(2);

        esperarToast(usuarios, "Usuario actualizado correctamente", "mkt SUCURSAL");
    }

    @Test
    public void cambiarContraseña() throws Exception {
        Activity usuarios = abrir();
        opcion(usuarios, "sucursal1", R.id.popup_menu_modificar_contraseña_usuario);
        AlertDialog dialogo = dialogo("Nueva contraseña:");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty password is rejected with a toast, and the same dialog is then used for the
        // second try.
        assertEquals("La contraseña no puede estar vacia", ShadowToast.getTextOfLatestToast());
        ((EditText) dialogo.findViewById(R.id.txtNuevaContraseñaUsuario)).setText("nueva1");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        esperar(() -> "Usuario actualizado correctamente".equals(ShadowToast.getTextOfLatestToast()));
        // The new password is accepted, and the seeded one, equal to the user name, no longer is.
        assertTrue(valido("sucursal1", "nueva1"));
        assertFalse(valido("sucursal1", "sucursal1"));
    }

    @Test
    public void alternarLayout() throws Exception {
        Activity usuarios = abrir();
        // Toggling takes sucursal3 off the new layout and puts sucursal1 on it; the marker in each
        // reloaded row shows the result.
        opcion(usuarios, "sucursal3", R.id.popup_menu_modificar_layout_usuario);
        esperarToast(usuarios, "Usuario actualizado correctamente", "sucursal3 SUCURSAL");

        // Reset so the second wait needs a new toast, not the identical one left by the first
        // change.
        ShadowToast.reset();
        opcion(usuarios, "sucursal1", R.id.popup_menu_modificar_layout_usuario);
        esperarToast(usuarios, "Usuario actualizado correctamente", "sucursal1 SUCURSAL NUEVO");
    }

    @Test
    public void eliminar() throws Exception {
        Activity usuarios = abrir();
        opcion(usuarios, "sucursal2", R.id.popup_menu_eliminar_usuario);
        AlertDialog dialogo = dialogo("Eliminar usuario");
        assertEquals("¿Seguro desea eliminar el usuario \"sucursal2\"?", shadowOf(dialogo).getMessage().toString());
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        esperarToast(usuarios, "El usuario se elimino correctamente", "-sucursal2 SUCURSAL");
        // The six seeded users minus the deleted one.
        assertEquals(5, filas(usuarios).size());
    }

    @Test
    public void deslizarHaciaAbajoRecargaLaLista() throws Exception {
        Activity usuarios = abrir();
        // Another admin adds a user meanwhile.
        post("user/add_usuario.php", "nombre_usuario", "otra", "nombre_usuario_nuevo", "otra", "password", "x",
                "rol", "SUCURSAL", "nuevo_layout", "0");

        // A user added straight through the backend can only show up through a reload.
        SwipeRefreshLayout refresco = usuarios.findViewById(R.id.refreshLayoutUsuarios);
        long t = SystemClock.uptimeMillis();
        float x = refresco.getWidth() / 2f;
        // A synthetic drag at the layout's horizontal middle, from y 10 down to 1200 in 40-pixel
        // steps, which must be long enough to start the refresh.
        refresco.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1200; y += 40) {
            refresco.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refresco.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, x, 1200, 0));

        assertTrue(refresco.isRefreshing());
        // The widget tells its listener when the spinner's animation ends, which needs real frames
        // drawn; Robolectric draws none, so the test calls that listener in its place.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // The reflection ties the test to the support library's private field name mListener.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresco)).onRefresh();
        // Polls until the reload brings in the user added through the backend.
        esperar(() -> filas(usuarios).contains("otra SUCURSAL"));
    }

    @Test
    public void cambiarAlUsuarioConectadoPideIngresarDeNuevo() throws Exception {
        Activity usuarios = abrir();
        // admin is the logged-in user, so changing its own password must bring the re-login notice
        // instead of a plain toast.
        opcion(usuarios, "admin", R.id.popup_menu_modificar_contraseña_usuario);
        AlertDialog dialogo = dialogo("Nueva contraseña:");
        ((EditText) dialogo.findViewById(R.id.txtNuevaContraseñaUsuario)).setText("otra");
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AlertDialog aviso = dialogo("Usuario actualizado");
        assertEquals("Por favor, inicie sesion nuevamente para realizar los cambios.", shadowOf(aviso).getMessage().toString());
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the notice closes the users screen.
        esperar(usuarios::isFinishing);
        // The "Usuario" entry of the MC preferences must hold an empty string; the "?" default
        // would show instead only if the key were missing.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("MC", Context.MODE_PRIVATE)
                .getString("Usuario", "?"));
        // Login must be the next screen started.
        siguiente(usuarios, LoginActivity.class);
    }
}
