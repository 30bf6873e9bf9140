/*
 * Checks the connection error feedback of several screens while the backend replacement is
 * stopped. abajo() wraps each scenario: with status 0 the port is simply closed, so connections
 * are refused. With a positive status, a JDK HttpServer takes the backend's port and answers every
 * path with that status and a small HTML page, and it is stopped even when the steps fail. Dialog
 * titles and messages are compared with the app's string resources, not with literals.
 */
package com.dravovan.mc;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.dravovan.mc.util.Constantes;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.URI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6 job 8: with the backend down, the screens show CheckInternet's connection dialogs with
 * the resources' strings. The backend replacement is really stopped for the test (see abajo()).
 */
public class MensajesConexionTest extends AppTest {

    /**
     * Runs the steps with the backend replacement stopped (apagarBackend); with status > 0 a bare
     * web server answers that HTTP status and an error page in its place (the front server of a
     * backend that is down).
     */
    private static void abajo(int status, Paso pasos) throws Exception {
        apagarBackend(status <= 0 ? pasos : () -> {
            HttpServer frente = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(Constantes.SERVIDOR).getPort()), 0);
            // The context "/" matches every request path.
            frente.createContext("/", ex -> {
                // A status of 503 gives "<html><body>503 Service Unavailable</body></html>"; the
                // words stay the same for any other status.
                byte[] pagina = ("<html><body>" + status + " Service Unavailable</body></html>").getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "text/html");
                // The length is sent ahead of the body, so exactly pagina.length bytes must
                // follow.
                ex.sendResponseHeaders(status, pagina.length);
                ex.getResponseBody().write(pagina);
                ex.close();
            });
            frente.start();
            try {
                pasos.correr();
            } finally {
                // stop(0) releases the port at once, even when the steps threw.
                frente.stop(0);
            }
        });
    }

    /** Waits for the dialog with the resource's title and checks its message. */
    private static void dialogo(int titulo, int mensaje) throws Exception {
        // Finds the dialog by its resource title and compares its message with the resource
        // message.
        assertEquals(texto(mensaje), shadowOf(dialogo(texto(titulo))).getMessage().toString());
    }

    private static String texto(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static Activity ingresar() {
        return ingresar(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }

    private static Activity ingresar(Activity login) {
        ((EditText) login.findViewById(R.id.txtUsuario)).setText("admin");
        ((EditText) login.findViewById(R.id.txtContraseña)).setText("admin");
        // Only clicks; callers wait for the outcome themselves.
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void sinRedElIngresoMuestraSinConexion() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The device loses its network while the login screen is open.
        ConnectivityManager red = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection, so it shows the no-connection
        // dialog and starts nothing.
        shadowOf(red).setActiveNetworkInfo(null);
        abajo(0, () -> {
            ingresar(login);
            dialogo(R.string.str_titulo_error_conexion, R.string.str_mensaje_error_conexion);
            assertTrue(shadowOf(login).peekNextStartedActivity() == null);
        });
    }

    @Test
    public void conRedPeroSinServidorElIngresoDiceElError() throws Exception {
        abajo(0, () -> {
            // With a network but nothing listening, the request is refused, and the toast carries
            // the exception's text; the toast is also the assertion message, so a failure shows
            // it.
            esperarServidor(ingresar());
            assertTrue(ShadowToast.getTextOfLatestToast(),
                    ShadowToast.getTextOfLatestToast().startsWith("Error cargando datos: java.net.ConnectException"));
        });
    }

    @Test
    public void unBackendCaidoTrasSuServidorWebMuestraConexionLentaEnUsuariosYComentarios() throws Exception {
        sesion("admin", "admin", "ADMIN", false);
        // A 503 HTML answer from the front server is shown as the slow-connection dialog, both
        // when the user list loads and when a comment is sent.
        abajo(503, () -> {
            Activity usuarios = Robolectric.buildActivity(UsuariosActivity.class).setup().get();
            esperarServidor(usuarios);
            dialogo(R.string.str_titulo_error_conexion_lenta, R.string.str_mensaje_error_conexion_lenta);
            // Dismissed so that the comment screen's dialog is the one checked next.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();

            Activity comentarios = Robolectric.buildActivity(ComentariosActivity.class).setup().get();
            ((EditText) comentarios.findViewById(R.id.txtNombreComentario)).setText("Ana");
            ((EditText) comentarios.findViewById(R.id.txtComentario)).setText("Hola");
            comentarios.findViewById(R.id.btnEnviarComentario).performClick();
            dialogo(R.string.str_titulo_error_conexion_lenta, R.string.str_mensaje_error_conexion_lenta);
            // Neither screen closes because of the error.
            assertTrue(!comentarios.isFinishing() && !usuarios.isFinishing());
        });
    }
}
