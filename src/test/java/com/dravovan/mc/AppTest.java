package com.dravovan.mc;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the backend replacement answers, Volley answers on the main looper. */
@RunWith(McRunner.class)
public abstract class AppTest {

    /** Runs the main looper until the condition holds (Volley's answers arrive there). */
    protected static void esperar(Callable<Boolean> condicion) throws Exception {
        long limite = System.currentTimeMillis() + 10000;
        while (!condicion.call()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < limite);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a logged-in user the way LoginActivity does. */
    protected static void sesion(String usuario, String password, String rol, boolean nuevoLayout) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MC", Context.MODE_PRIVATE).edit()
                .putString("Usuario", usuario)
                .putString("Password", com.dravovan.mc.util.EncryptPassword.encriptarPassword(password))
                .putString("Rol", rol)
                .putBoolean("Recordar", true)
                .putBoolean("Nuevo layout", nuevoLayout)
                .commit();
    }

    protected static <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
        android.content.Intent intent = shadowOf(desde).getNextStartedActivity();
        assertTrue("no se abrió " + clase.getSimpleName(),
                intent != null && intent.getComponent().getClassName().equals(clase.getName()));
        return org.robolectric.Robolectric.buildActivity(clase, intent).setup().get();
    }
}
