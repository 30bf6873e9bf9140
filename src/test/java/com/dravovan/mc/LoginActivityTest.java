/*
 * Exercises the login screen against the test backend: start through the launcher entry, a wrong
 * password, routing of each role and layout choice, the keyboard's Done key, remembered sessions
 * with log-out, and the check for a newer app version. ingresar() clears the toast history before
 * each attempt, so a toast read afterwards comes from that attempt, and then waits for the
 * server's answer. siguiente() is then given the activity the login is expected to start, and the
 * session results are read back from the shared preferences through prefs().
 */
package com.dravovan.mc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dravovan.mc.nuevo.NewIngresoDatosClientesActivity;
import com.dravovan.mc.nuevo.NewMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6 jobs 1, 2 and 4 (login side); issue 2's start test; issue 5's login test. */
public class LoginActivityTest extends AppTest {

    /** Starts the app the way the launcher does: the manifest's MAIN/LAUNCHER activity. */
    private static Activity lanzar() throws Exception {
        // Resolving the launcher intent against the manifest, instead of building LoginActivity
        // directly, also checks which activity is marked MAIN/LAUNCHER; setPackage limits the
        // query to this app.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        // Anything other than exactly one launcher activity fails the test here.
        assertEquals(1, launcher.size());
        // The resolved class name is loaded and started with the same intent, so the activity sees
        // the launcher action and category.
        return Robolectric.buildActivity(Class.forName(launcher.get(0).activityInfo.name)
                .asSubclass(Activity.class), intent).setup().get();
    }

    private static void escribir(Activity login, String usuario, String password) {
        ((EditText) login.findViewById(R.id.txtUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.txtContraseña)).setText(password);
    }

    /** Types the credentials, taps "Ingresar" and waits for the backend's answer. */
    private static void ingresar(Activity login, String usuario, String password) throws Exception {
        escribir(login, usuario, password);
        // Cleared so that a toast from an earlier attempt cannot satisfy the check that follows
        // this one.
        ShadowToast.reset();
        login.findViewById(R.id.btnLogin).performClick();
        esperarServidor(login);
    }

    @Test
    public void arrancaDesdeElLauncherYMuestraLosCamposDeIngreso() throws Exception {
        Activity login = lanzar();

        assertTrue(login instanceof LoginActivity);
        EditText usuario = login.findViewById(R.id.txtUsuario);
        EditText password = login.findViewById(R.id.txtContraseña);
        assertEquals(View.VISIBLE, usuario.getVisibility());
        assertEquals("Usuario", usuario.getHint().toString());
        assertEquals("Contraseña", password.getHint().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.chkRecordarUsuario).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
    }

    @Test
    public void unAdminVaAlMenuYUnaContraseñaErroneaMuestraElMensaje() throws Exception {
        Activity login = lanzar();

        // A wrong password keeps the screen open and starts nothing; peekNextStartedActivity is
        // null when no intent was sent.
        ingresar(login, "admin", "otra");
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());

        // The second attempt on the same screen succeeds; the login finishes itself and stores the
        // role and user name in the preferences.
        ingresar(login, "admin", "admin");
        siguiente(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertEquals("ADMIN", prefs().getString("Rol", ""));
        assertEquals("admin", prefs().getString("Usuario", ""));
    }

    @Test
    public void cadaRolYLayoutVaASuPantalla() throws Exception {
        Activity login = lanzar();
        // Each case relaunches because a successful login finishes the screen; the "nuevo" account
        // turns on the new-layout flag and lands on the new menu.
        ingresar(login, "nuevo", "nuevo");
        assertTrue(prefs().getBoolean("Nuevo layout", false));
        siguiente(login, NewMenuActivity.class);

        login = lanzar();
        // sucursal1 lands on the old client-data screen and sucursal3 on the new one, so the
        // layout follows the account.
        ingresar(login, "sucursal1", "sucursal1");
        siguiente(login, IngresoDatosClientesActivity.class);

        login = lanzar();
        ingresar(login, "sucursal3", "sucursal3");
        siguiente(login, NewIngresoDatosClientesActivity.class);

        login = lanzar();
        // The mkt role has no screen to open: the login shows an information dialog, stays open
        // and starts nothing.
        ingresar(login, "mkt", "mkt");
        AlertDialog aviso = dialogo("Reporte MKT");
        assertEquals("Proximamente se podran descargar los reportes desde internet.",
                shadowOf(aviso).getMessage().toString());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void laTeclaListoDelTecladoTambienIngresa() throws Exception {
        Activity login = lanzar();
        escribir(login, "admin", "admin");

        ((EditText) login.findViewById(R.id.txtContraseña)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The Done key sends the same request as the button, so the server's answer is waited for
        // here too.
        esperarServidor(login);

        siguiente(login, MainActivity.class);
    }

    @Test
    public void conRecordarElSiguienteInicioVaDirectoYCerrarSesionVuelveAlIngreso() throws Exception {
        Activity login = lanzar();
        ((CheckBox) login.findViewById(R.id.chkRecordarUsuario)).setChecked(true);
        ingresar(login, "admin", "admin");
        siguiente(login, MainActivity.class);

        // The next start goes straight to the role's screen.
        login = lanzar();
        // With Recordar stored, the relaunched screen finishes at once and hands off to
        // MainActivity without any typing.
        assertTrue(login.isFinishing());
        Activity menu = siguiente(login, MainActivity.class);

        // The menu's log-out item clears the session and opens the login screen, which then stays.
        shadowOf(menu).clickMenuItem(R.id.menu_cerrar_sesion);
        // The defaults "?" and true make these checks fail if the keys were simply removed, so
        // log-out must write an empty user name and false.
        assertTrue(menu.isFinishing());
        assertFalse(prefs().getBoolean("Recordar", true));
        assertEquals("", prefs().getString("Usuario", "?"));
        login = siguiente(menu, LoginActivity.class);
        // The login screen opened after log-out stays open, so the cleared flag no longer
        // redirects.
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void alIngresarSinActualizacionPendienteNoHayAvisoYSeGuardaFalse() throws Exception {
        // Preset to true, so the test can see the login overwrite it with false when the versions
        // match.
        prefs().edit().putBoolean("Actualizacion", true).commit();
        Activity login = lanzar();
        ingresar(login, "admin", "admin");

        siguiente(login, MainActivity.class);
        AlertDialog ultimo = ShadowAlertDialog.getLatestAlertDialog();
        // Passes when no alert exists or when the latest alert carries some other title.
        assertTrue(ultimo == null || !"Actualizacion pendiente".contentEquals(shadowOf(ultimo).getTitle()));
        assertFalse(prefs().getBoolean("Actualizacion", true));
    }

    @Test
    public void conUnaVersionNuevaElIngresoAvisaYGuardaLaActualizacionPendiente() throws Exception {
        // The installed app is older (versionCode 0) than the backend's latest (1, the seed's).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .setLongVersionCode(0);
        // The version check runs at launch, before any login, so the dialog is waited for right
        // after the start.
        final Activity login = lanzar();
        AlertDialog aviso = dialogo("Actualizacion pendiente");
        assertEquals("Es necesario actualizar la aplicacion para continuar.", shadowOf(aviso).getMessage().toString());
        // Accepting sends a view intent for the app's store page; esperar polls until that intent
        // is the next started one.
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> shadowOf(login).peekNextStartedActivity() != null
                && Intent.ACTION_VIEW.equals(shadowOf(login).peekNextStartedActivity().getAction()));
        // getNextStartedActivity consumes the intent, so later checks of started activities see
        // what the login starts next.
        Intent tienda = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertEquals("market://details?id=com.dravovan.mc", tienda.getDataString());

        // Back from the store, the user logs in: the pending update is recorded.
        ingresar(login, "admin", "admin");
        siguiente(login, MainActivity.class);
        // With an older installed version, the login records the pending update as true.
        assertTrue(prefs().getBoolean("Actualizacion", false));

        // CANCELAR closes the login screen.
        Activity otro = lanzar();
        // A fresh launch shows the same dialog again, and its negative button finishes the screen.
        dialogo("Actualizacion pendiente").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        esperar(otro::isFinishing);
    }
}
