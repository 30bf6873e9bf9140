/*
 * Robolectric tests of the client kiosk, NewIngresoDatosClientesActivity, that a branch with a
 * stored session reaches straight from LoginActivity. enviar fills name and mail, taps send and
 * waits for any request. The tests then check the answer dialog, the fields and the branch's mail
 * count for today as the backend gives it. They also check that leaving asks for the branch's
 * password before the menu opens.
 */
package com.dravovan.mc;

import android.app.AlertDialog;
import android.widget.EditText;

import com.dravovan.mc.nuevo.NewIngresoDatosClientesActivity;
import com.dravovan.mc.nuevo.NewMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, job 7: the client kiosk of a branch that uses the new layout. */
public class NewIngresoDatosClientesActivityTest extends AppTest {

    @Test
    public void enviarClienteYCorreoRepetidoEnElDia() throws Exception {
        NewIngresoDatosClientesActivity kiosco = kiosco();

        // Surrounding spaces and upper case in the mail are accepted.
        enviar(kiosco, "Ana Paz", " Ana@Correo.com ");
        assertEquals("Datos cargados\nLos datos fueron cargados correctamente.\n\nGracias por participar.", dialogo());
        assertEquals("", texto(kiosco, R.id.txtNewNombreCliente));
        assertEquals("", texto(kiosco, R.id.txtNewCorreoCliente));
        // The branch's count for today goes from 0 to 1.
        assertEquals("el correo cuenta para la sucursal hoy", "1", mailsDeHoy("sucursal3"));

        // The same address in other letter case, on the same day, counts as a repeat.
        enviar(kiosco, "Ana", "ana@correo.COM");
        assertEquals("Correo repetido\nDicho correo ya fue cargado el dia de hoy.\n\nGracias por participar.", dialogo());
        // After a repeat the fields are not cleared, unlike after a success.
        assertEquals("el formulario queda como estaba", "ana@correo.COM", texto(kiosco, R.id.txtNewCorreoCliente));
        assertEquals("1", mailsDeHoy("sucursal3"));
    }

    @Test
    public void camposVaciosYCorreoMalFormadoNoSeEnvian() throws Exception {
        NewIngresoDatosClientesActivity kiosco = kiosco();

        // A name of spaces only counts as empty.
        enviar(kiosco, "  ", "ana@correo.com");
        assertEquals("Por favor, complete los campos nombre y correo", ShadowToast.getTextOfLatestToast());
        enviar(kiosco, "Ana", " ");
        assertEquals("Por favor, complete los campos nombre y correo", ShadowToast.getTextOfLatestToast());
        // An address without a dot after the "@" is rejected before anything is sent.
        enviar(kiosco, "Ana", "ana@correo");
        assertEquals("El correo ingresado posee un formato incorrecto. Por favor, ingrese uno valido.",
                ShadowToast.getTextOfLatestToast());
        // No answer dialog appeared, so none of the three attempts reached the server.
        assertNull("nada se envió", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("0", mailsDeHoy("sucursal3"));
    }

    @Test
    public void salirPideLaContrasenaYAbreElMenu() throws Exception {
        NewIngresoDatosClientesActivity kiosco = kiosco();

        // Back does not leave the kiosk but asks for the password.
        kiosco.onBackPressed();
        AlertDialog clave = dialogo("Ingrese la contraseña:");
        ((EditText) clave.findViewById(R.id.txtNuevaContraseñaUsuario)).setText("sucursal1");
        // Another branch's password is refused and the dialog stays open.
        clave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Contraseña incorrecta", ShadowToast.getTextOfLatestToast());
        assertTrue("el diálogo sigue abierto", clave.isShowing());
        assertNull(shadowOf(kiosco).getNextStartedActivity());
        assertFalse(kiosco.isFinishing());

        ((EditText) clave.findViewById(R.id.txtNuevaContraseñaUsuario)).setText("sucursal3");
        // The branch's own password, the second argument given to sesion, opens the menu and
        // closes both the kiosk and the dialog.
        clave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        siguiente(kiosco, NewMenuActivity.class);
        assertTrue(kiosco.isFinishing());
        assertFalse(clave.isShowing());
    }

    // ---------------------------------------------------------------- helpers

    /** A branch with the new layout opens the app: the login goes straight to this kiosk. */
    private static NewIngresoDatosClientesActivity kiosco() throws Exception {
        sesion("sucursal3", "sucursal3", "SUCURSAL", true);
        // setup() runs the login's start-up, which moves on by itself for a remembered session.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return siguiente(login, NewIngresoDatosClientesActivity.class);
    }

    /** Fills the form and taps send; waits for the server's answer when one was asked for. */
    private static void enviar(NewIngresoDatosClientesActivity kiosco, String nombre, String correo) throws Exception {
        ((EditText) kiosco.findViewById(R.id.txtNewNombreCliente)).setText(nombre);
        ((EditText) kiosco.findViewById(R.id.txtNewCorreoCliente)).setText(correo);
        kiosco.findViewById(R.id.btnNewEnviarDatosClientes).performClick();
        // Waits for the request when the input passed the checks.
        esperarServidor(kiosco);
    }

    private static String texto(NewIngresoDatosClientesActivity kiosco, int id) {
        return ((EditText) kiosco.findViewById(id)).getText().toString();
    }

    /** The branch's mail count for today, as the report screen asks the backend for it. */
    private static String mailsDeHoy(String sucursal) throws Exception {
        // The count is asked for with today's date as dd/MM/yyyy.
        String hoy = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        String json = post("new/clientes/get_cant_mails_sucursal.php", "usuario", sucursal, "fecha", hoy);
        // Reads cantidad_mails of the first object in datos_cliente as a string, "0" for a branch
        // with no clients today.
        return new org.json.JSONObject(json).getJSONArray("datos_cliente").getJSONObject(0).getString("cantidad_mails");
    }
}
