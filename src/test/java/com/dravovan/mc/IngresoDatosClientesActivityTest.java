/*
 * Checks the branch kiosk form, which registers a client's name, e-mail and optional camera photo,
 * and checks the password guard on leaving it. Each test reaches the kiosk through kiosco.
 * sacarFoto returns a two-colour camera thumbnail as the activity result, and enviar fills the
 * form, taps send and waits for the server. What reached the server is read in two ways: the daily
 * client list through post, and the stored photo bytes through fotoRecibida. Native graphics mode
 * gives real bitmap pixels, so the colour and width checks mean something.
 */
package com.dravovan.mc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, job 1: the client kiosk of a branch (SUCURSAL, old layout). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IngresoDatosClientesActivityTest extends AppTest {

    @Test
    public void fotoEspejadaQuitarYEnviarCliente() throws Exception {
        IngresoDatosClientesActivity kiosco = kiosco();
        ImageView foto = kiosco.findViewById(R.id.imgFotoIngresoDatosClientes);

        // The camera's thumbnail: left half red, right half blue; the screen shows it mirrored.
        sacarFoto(kiosco);
        // Mirroring swaps the halves: x=1 was red in the thumbnail and x=14 blue, so the image
        // shown has blue at 1 and red at 14.
        Bitmap mostrada = ((BitmapDrawable) foto.getDrawable()).getBitmap();
        assertEquals(Color.BLUE, mostrada.getPixel(1, 4));
        assertEquals(Color.RED, mostrada.getPixel(14, 4));

        kiosco.findViewById(R.id.btnEliminarIngresoDatosClientes).performClick();
        // Removing the photo puts the camera placeholder back.
        assertEquals(android.R.drawable.ic_menu_camera, shadowOf(foto.getDrawable()).getCreatedFromResId());
        enviar(kiosco, "Ana", "ana@correo.com");
        assertEquals("Datos cargados\nLos datos fueron cargados correctamente.\n\nGracias por participar.", dialogo());
        // A client sent after the photo was removed is stored with no photo at all.
        assertNull("sin foto tras quitarla", fotoRecibida("ana@correo.com"));

        sacarFoto(kiosco);
        enviar(kiosco, " Beto ", " Beto@Correo.COM ");
        assertEquals("Datos cargados\nLos datos fueron cargados correctamente.\n\nGracias por participar.", dialogo());
        EditText nombre = kiosco.findViewById(R.id.txtNombreCliente);
        EditText correo = kiosco.findViewById(R.id.txtCorreoCliente);
        // A successful send clears both fields and resets the photo.
        assertEquals("", nombre.getText().toString());
        assertEquals("", correo.getText().toString());
        assertEquals(android.R.drawable.ic_menu_camera, shadowOf(foto.getDrawable()).getCreatedFromResId());

        Bitmap recibida = BitmapFactory.decodeStream(new java.io.ByteArrayInputStream(fotoRecibida("beto@correo.com")));
        // A width of 16 shows that the thumbnail is sent at its own size, not rescaled.
        assertEquals(16, recibida.getWidth());
        // Channels are compared instead of exact colours, so encoding shifts in the stored image
        // do not break the check; blue leading at x=1 means the mirrored bitmap was sent.
        assertTrue("la foto enviada es la espejada", Color.blue(recibida.getPixel(1, 4)) > Color.red(recibida.getPixel(1, 4)));
        assertTrue(post("sucursal/get_lista_clientes_sorteo_diario.php", "usuario", "sucursal1")
                .contains("{\"nombre_cliente\":\"Beto\",\"correo\":\"beto@correo.com\"}"));
    }

    @Test
    public void camposVaciosYCorreoMalFormadoNoSeEnvian() throws Exception {
        IngresoDatosClientesActivity kiosco = kiosco();

        enviar(kiosco, "   ", "ana@correo.com");
        assertEquals("Por favor, complete los campos nombre y correo", ShadowToast.getTextOfLatestToast());
        enviar(kiosco, "Ana", "");
        assertEquals("Por favor, complete los campos nombre y correo", ShadowToast.getTextOfLatestToast());
        // Each address breaks a different rule: no ending after the domain, a space, an empty part
        // before the @, a one-letter ending.
        for (String malo : new String[]{"ana@correo", "ana correo@x.com", "@correo.com", "ana@correo.c"}) {
            // Resetting before each input ties every toast assertion to that input, and the
            // message argument names the failing address.
            ShadowToast.reset();
            enviar(kiosco, "Ana", malo);
            assertEquals(malo, "El correo ingresado posee un formato incorrecto. Por favor, ingrese uno valido.",
                    ShadowToast.getTextOfLatestToast());
        }
        assertNull("nada se envió", ShadowAlertDialog.getLatestAlertDialog());
        // The branch's daily list then answers with success 405 rather than listing any client.
        assertTrue(post("sucursal/get_lista_clientes_sorteo_diario.php", "usuario", "sucursal1").startsWith("{\"success\":405"));
    }

    @Test
    public void mismoCorreoDosVecesEnElDiaEsRepetido() throws Exception {
        IngresoDatosClientesActivity kiosco = kiosco();
        enviar(kiosco, "Ana", "ana@correo.com");
        assertEquals("Datos cargados\nLos datos fueron cargados correctamente.\n\nGracias por participar.", dialogo());

        // The same address in different case counts as a repeat, so the duplicate check ignores
        // case.
        enviar(kiosco, "Ana Otra", "ANA@correo.com");
        assertEquals("Correo repetido\nDicho correo ya fue cargado el dia de hoy.\n\nGracias por participar.", dialogo());
        EditText nombre = kiosco.findViewById(R.id.txtNombreCliente);
        assertEquals("el formulario queda como estaba", "Ana Otra", nombre.getText().toString());
    }

    @Test
    public void camaraPidePermisoYNecesitaCamara() throws Exception {
        IngresoDatosClientesActivity kiosco = kiosco();
        String[] camara = {Manifest.permission.CAMERA};
        // Without the permission, tapping add requests only CAMERA.
        kiosco.findViewById(R.id.btnAgregarIngresoDatosClientes).performClick();
        assertEquals(Arrays.asList(camara), Arrays.asList(shadowOf(kiosco).getLastRequestedPermission().requestedPermissions));

        // Calls the callback directly with request code 1; a denial shows the dialog instead of
        // opening the camera.
        kiosco.onRequestPermissionsResult(1, camara, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Habilitar Permiso\nPara poder utilizar la camara, es necesario que habilite el permiso.\n\n"
                + "Por favor, habilitelo y vuelva a intentarlo.", dialogo());

        // A granted permission without the camera feature yields only a toast; the capture intent
        // starts only when both hold.
        shadowOf(kiosco.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        kiosco.onRequestPermissionsResult(1, camara, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Camara no soportada", ShadowToast.getTextOfLatestToast());

        shadowOf(kiosco.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        kiosco.onRequestPermissionsResult(1, camara, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(kiosco).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void salirPideLaContrasenaDelUsuario() throws Exception {
        IngresoDatosClientesActivity kiosco = kiosco();
        ShadowActivity sombra = shadowOf(kiosco);

        // Back does not leave at once; it opens the password prompt.
        kiosco.onBackPressed();
        AlertDialog clave = dialogo("Ingrese la contraseña:");
        EditText txtClave = clave.findViewById(R.id.txtNuevaContraseñaUsuario);
        // "admin" is not the password of this branch user.
        txtClave.setText("admin");
        clave.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Contraseña incorrecta", ShadowToast.getTextOfLatestToast());
        // A wrong password keeps the prompt open, starts nothing and does not finish the kiosk.
        assertTrue("el diálogo sigue abierto", clave.isShowing());
        assertNull(sombra.getNextStartedActivity());
        assertFalse(kiosco.isFinishing());
        // Cancel closes the prompt, and the kiosk stays open.
        clave.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(kiosco.isFinishing());

        // Up asks the same; the keyboard's Done checks too.
        sombra.clickMenuItem(android.R.id.home);
        clave = dialogo("Ingrese la contraseña:");
        txtClave = clave.findViewById(R.id.txtNuevaContraseñaUsuario);
        txtClave.setText("sucursal1");
        // Done on the keyboard submits like the positive button: the right password opens
        // MainActivity, finishes the kiosk and dismisses the prompt.
        txtClave.onEditorAction(EditorInfo.IME_ACTION_DONE);
        siguiente(kiosco, MainActivity.class);
        assertTrue(kiosco.isFinishing());
        assertFalse(clave.isShowing());
    }

    // ---------------------------------------------------------------- helpers

    /** A branch user with the old layout opens the app: the login goes straight to the kiosk. */
    private static IngresoDatosClientesActivity kiosco() throws Exception {
        sesion("sucursal1", "sucursal1", "SUCURSAL", false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return siguiente(login, IngresoDatosClientesActivity.class);
    }

    /** Taps "take photo" and hands back the camera's thumbnail (16x8, left red, right blue). */
    private static void sacarFoto(IngresoDatosClientesActivity kiosco) {
        // Granting the permission and the camera feature up front makes the tap start capture
        // directly, with no prompt and no no-camera toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        kiosco.findViewById(R.id.btnAgregarIngresoDatosClientes).performClick();
        ShadowActivity.IntentForResult camara = shadowOf(kiosco).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());

        // 16x8, with x below 8 red and the rest blue, so mirroring shows on every row.
        Bitmap miniatura = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 8; y++) miniatura.setPixel(x, y, x < 8 ? Color.RED : Color.BLUE);
        }
        // With no output file requested, a capture result carries its thumbnail bitmap in the
        // "data" extra, which is where the screen reads it.
        shadowOf(kiosco).receiveResult(camara.intent, Activity.RESULT_OK, new Intent().putExtra("data", miniatura));
    }

    /** Fills the form and taps send; waits for the server's answer when one was asked for. */
    private static void enviar(IngresoDatosClientesActivity kiosco, String nombre, String correo) throws Exception {
        ((EditText) kiosco.findViewById(R.id.txtNombreCliente)).setText(nombre);
        ((EditText) kiosco.findViewById(R.id.txtCorreoCliente)).setText(correo);
        kiosco.findViewById(R.id.btnEnviarDatosClientes).performClick();
        esperarServidor(kiosco);
    }

    /**
     * The photo the backend stand-in keeps for today's client with that e-mail (no endpoint gives
     * it back): read from the one Backend that McRunner started, outside the sandbox.
     */
    private static byte[] fotoRecibida(String correo) throws Exception {
        // Reflection reads the private client list, since no server call returns the photo.
        Field clientes = mcbackend.Backend.class.getDeclaredField("clientes");
        clientes.setAccessible(true);
        for (Object c : (List<?>) clientes.get(backend())) {
            Field correoCliente = c.getClass().getDeclaredField("correo");
            Field foto = c.getClass().getDeclaredField("foto");
            correoCliente.setAccessible(true);
            foto.setAccessible(true);
            // The match is exact, so callers pass the stored lowercase address; a client saved
            // without a photo yields null.
            if (correo.equals(correoCliente.get(c))) return (byte[]) foto.get(c);
        }
        // An unknown address fails the test instead of returning null, which keeps "no photo"
        // apart from "no client".
        throw new AssertionError("cliente no recibido: " + correo);
    }
}
