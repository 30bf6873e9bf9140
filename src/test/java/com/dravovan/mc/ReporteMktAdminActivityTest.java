/*
 * A Robolectric test of the marketing report screen that an ADMIN opens from MainActivity. It
 * checks that the send action in the options menu is visible but disabled until the filter button
 * has filled the list, then that sending reports success through a toast.
 */
package com.dravovan.mc;

import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Marketing report preview (issue 8, job 7), opened from MainActivity's "Reporte MKT" as an ADMIN. */
public class ReporteMktAdminActivityTest extends AppTest {

    @Test
    public void elBotonDeMainAbreElReporteYElFiltroLlenaLaListaYHabilitaEnviar() throws Exception {
        sesion("admin", "admin", "ADMIN", false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnReporteMktAdmin).performClick();
        ReporteMktAdminActivity activity = siguiente(main, ReporteMktAdminActivity.class);
        ListView lista = activity.findViewById(R.id.lstReporteMktAdmin);
        MenuItem enviar = menu(activity).findItem(R.id.menu_enviar_datos_mkt);
        assertTrue(enviar.isVisible());
        assertFalse(enviar.isEnabled());
        // performIdentifierAction returns false for the disabled item, and no toast appears.
        assertFalse(menu(activity).performIdentifierAction(R.id.menu_enviar_datos_mkt, 0));
        assertNull(ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnFiltrarReporteMktAdmin).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lblListaReporteMktAdmin).getVisibility());
        // Nothing is seeded here, so the seven rows and the first row's values come from data the
        // backend already holds.
        assertEquals(7, lista.getAdapter().getCount());
        // getView with a null convertView builds a fresh row to read.
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("Cliente Uno", ((TextView) fila.findViewById(R.id.lblNombreReporteMktAdminAdapter)).getText().toString());
        assertEquals("cliente.uno@correo.example", ((TextView) fila.findViewById(R.id.lblCorreoReporteMktAdminAdapter)).getText().toString());
        assertEquals("CM Flores", ((TextView) fila.findViewById(R.id.lblSucursalReporteMktAdminAdapter)).getText().toString());
        assertTrue(enviar.isEnabled());

        // Once the list is filled, the same action is handled and returns true.
        assertTrue(menu(activity).performIdentifierAction(R.id.menu_enviar_datos_mkt, 0));
        assertEquals("Datos enviados correctamente", ShadowToast.getTextOfLatestToast());
    }
}
