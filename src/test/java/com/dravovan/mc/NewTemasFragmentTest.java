/*
 * Robolectric tests of the topics tab that the new menu shows to a SUCURSAL session. Each test
 * seeds universes, topics, materials and bullets through post, opens NewMenuActivity, waits for
 * its server replies with esperarServidor and then reads the topic RecyclerView. Tapping a row
 * rebuilds it, so every check fetches the row again through fila, which lays the list out before
 * asking for the view holder. The other two tests cover a missing network and replies that come
 * back after the activity has been destroyed.
 */
package com.dravovan.mc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.dravovan.mc.nuevo.NewMenuActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, job 1: the topics tab of a branch (SUCURSAL) in the new layout. */
public class NewTemasFragmentTest extends AppTest {

    @Test
    public void temasDelUniversoConMaterialesYBulletsDesplegables() throws Exception {
        // Deporte is added before Bienestar, and material Reloj before Colchoneta, so the later
        // assertions show that both lists come out in alphabetical order rather than in insertion
        // order.
        post("new/temas/add_universo.php", "universo", "Deporte");
        post("new/temas/add_universo.php", "universo", "Bienestar");
        post("new/temas/add_tema.php", "universo", "Bienestar", "tema", "Respiración");
        post("new/temas/add_tema.php", "universo", "Bienestar", "tema", "Sueño");
        post("new/temas/add_tema.php", "universo", "Deporte", "tema", "Fútbol");
        post("new/temas/add_material.php", "tema", "Respiración", "material", "Reloj");
        post("new/temas/add_material.php", "tema", "Respiración", "material", "Colchoneta");
        post("new/temas/add_bullet.php", "tema", "Respiración", "bullet", "Inhalar lento");

        NewMenuActivity menu = abrirMenu();
        Spinner universos = menu.findViewById(R.id.spnUniversosNewTemasFragment);
        RecyclerView temas = menu.findViewById(R.id.rvTemasNewTemasFragment);
        assertEquals(Arrays.asList("Bienestar", "Deporte"), items(universos));
        // Only the topics of the first listed universe, Bienestar, appear, numbered from 1; Fútbol
        // belongs to Deporte and is absent until that universe is chosen.
        assertEquals(Arrays.asList("1 Respiración", "2 Sueño"), titulos(temas));

        // A topic opens to its two sections, each closed until tapped.
        View respiracion = fila(temas, 0);
        assertEquals(View.GONE, respiracion.findViewById(R.id.expandableLayoutNewTemasFragmentAdapter).getVisibility());
        respiracion.findViewById(R.id.linearTemaNewTemasFragmentAdapter).performClick();
        // The tap rebuilt the row, so the view fetched before it no longer reflects the new state.
        respiracion = fila(temas, 0);
        assertEquals(View.VISIBLE, respiracion.findViewById(R.id.expandableLayoutNewTemasFragmentAdapter).getVisibility());
        assertEquals("•  Materiales necesarios", texto(respiracion, R.id.txtMaterialesNewTemasFragmentAdapter));
        assertEquals("•  Bullets principales", texto(respiracion, R.id.txtBulletsNewTemasFragmentAdapter));
        // Opening the topic leaves its materials section collapsed until that header is tapped.
        assertEquals(View.GONE, respiracion.findViewById(R.id.expandableMaterialesNewTemasFragmentAdapter).getVisibility());

        respiracion.findViewById(R.id.linearMaterialesNewTemasFragmentAdapter).performClick();
        respiracion = fila(temas, 0);
        assertEquals(View.VISIBLE, respiracion.findViewById(R.id.expandableMaterialesNewTemasFragmentAdapter).getVisibility());
        assertEquals(Arrays.asList("•  Colchoneta", "•  Reloj"), filas(respiracion, R.id.rvMaterialesNewTemasFragmentAdapter));
        respiracion.findViewById(R.id.linearMaterialesNewTemasFragmentAdapter).performClick();
        respiracion = fila(temas, 0);
        assertEquals(View.GONE, respiracion.findViewById(R.id.expandableMaterialesNewTemasFragmentAdapter).getVisibility());

        respiracion.findViewById(R.id.linearBulletsNewTemasFragmentAdapter).performClick();
        respiracion = fila(temas, 0);
        assertEquals(View.VISIBLE, respiracion.findViewById(R.id.expandableBulletsNewTemasFragmentAdapter).getVisibility());
        assertEquals(Arrays.asList("•  Inhalar lento"), filas(respiracion, R.id.rvBulletsNewTemasFragmentAdapter));
        respiracion.findViewById(R.id.linearBulletsNewTemasFragmentAdapter).performClick();
        respiracion = fila(temas, 0);
        assertEquals(View.GONE, respiracion.findViewById(R.id.expandableBulletsNewTemasFragmentAdapter).getVisibility());
        // Closing the bullets section must not close the topic that holds it.
        assertEquals("el tema sigue abierto", View.VISIBLE,
                respiracion.findViewById(R.id.expandableLayoutNewTemasFragmentAdapter).getVisibility());

        // A topic without materials or bullets says so in both lists.
        View sueno = fila(temas, 1);
        sueno.findViewById(R.id.linearTemaNewTemasFragmentAdapter).performClick();
        // Each tap rebuilds row 1, so each one is made on a freshly fetched view.
        fila(temas, 1).findViewById(R.id.linearMaterialesNewTemasFragmentAdapter).performClick();
        fila(temas, 1).findViewById(R.id.linearBulletsNewTemasFragmentAdapter).performClick();
        sueno = fila(temas, 1);
        // Sueño has no materials or bullets, and each empty list shows a single placeholder row
        // instead of no rows.
        assertEquals(Arrays.asList("•  No hay datos cargados"), filas(sueno, R.id.rvMaterialesNewTemasFragmentAdapter));
        assertEquals(Arrays.asList("•  No hay datos cargados"), filas(sueno, R.id.rvBulletsNewTemasFragmentAdapter));

        // Choosing the second universe, Deporte, starts a new request, and esperarServidor waits
        // for its reply before the list is read.
        universos.setSelection(1);
        esperarServidor(menu);
        assertEquals(Arrays.asList("1 Fútbol"), titulos(temas));
    }

    @Test
    public void sinConexionAvisaYNoMuestraUniversos() throws Exception {
        post("new/temas/add_universo.php", "universo", "Bienestar");
        sesion("sucursal3", "sucursal3", "SUCURSAL", true);
        apagarBackend(() -> {
            // A null active network makes the app's connectivity check see no connection, while
            // apagarBackend keeps the server from answering.
            shadowOf((ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            NewMenuActivity menu = Robolectric.buildActivity(NewMenuActivity.class).setup().get();
            esperarServidor(menu);
            dialogo(menu.getString(R.string.str_titulo_error_conexion));
            // The universe spinner never receives an adapter when the load fails.
            assertNull(((Spinner) menu.findViewById(R.id.spnUniversosNewTemasFragment)).getAdapter());
        });
    }

    @Test
    public void losTemasQueLleganConLaPantallaCerradaNoSeUsan() throws Exception {
        post("new/temas/add_universo.php", "universo", "Bienestar");
        sesion("sucursal3", "sucursal3", "SUCURSAL", true);
        Fragment temas;
        // The activity is created, waited on and destroyed while this thread holds the monitor of
        // backend(), so that the topic replies are only delivered after the screen is gone.
        synchronized (backend()) {
            ActivityController<NewMenuActivity> menu = Robolectric.buildActivity(NewMenuActivity.class).setup();
            // Waits only for the tab's views to exist, not for any data.
            esperar(() -> menu.get().findViewById(R.id.spnUniversosNewTemasFragment) != null);
            // The fragment is kept so its pending requests can still be counted after the activity
            // is destroyed.
            temas = menu.get().getSupportFragmentManager().findFragmentById(R.id.menuFragment);
            menu.pause().stop().destroy();
        }
        // Passes once pendientes reports that the destroyed fragment has no request left
        // outstanding.
        esperar(() -> pendientes(temas) == 0);
    }

    // ---------------------------------------------------------------- helpers

    /** A branch with the new layout in the menu, whose first tab is Temas. */
    private static NewMenuActivity abrirMenu() throws Exception {
        sesion("sucursal3", "sucursal3", "SUCURSAL", true);
        // setup drives the activity through create, start and resume, so its first tab starts
        // loading at once.
        NewMenuActivity menu = Robolectric.buildActivity(NewMenuActivity.class).setup().get();
        esperarServidor(menu);
        return menu;
    }

    /** Lays the list out and gives the row now shown at that position (rows are rebuilt on a tap). */
    private static View fila(RecyclerView lista, int posicion) {
        // A 4000-pixel-high layout gives view holders to every row these tests use;
        // findViewHolderForAdapterPosition returns null for a position that has not been laid out.
        medir(lista, 4000);
        return lista.findViewHolderForAdapterPosition(posicion).itemView;
    }

    /** Number and name of each topic row. */
    private static List<String> titulos(RecyclerView lista) {
        List<String> titulos = new ArrayList<>();
        // The loop runs over the adapter's count and re-lays the list for every row, giving for
        // example "1 Respiración" and "2 Sueño".
        for (int i = 0; i < lista.getAdapter().getItemCount(); i++) {
            View fila = fila(lista, i);
            titulos.add(texto(fila, R.id.lblNumeroTemaNewTemasFragmentAdapter) + " " + texto(fila, R.id.lblTemaNewTemasFragmentAdapter));
        }
        return titulos;
    }

    /** The rows of a topic's nested list (materials or bullets). */
    private static List<String> filas(View fila, int idLista) {
        // The nested list is read through its child views, so only rows it has laid out are
        // counted, for instance the single placeholder row of an empty list.
        ViewGroup lista = fila.findViewById(idLista);
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            textos.add(texto(lista.getChildAt(i), R.id.txtMaterialBulletNewTemasFragmentAdapter));
        }
        return textos;
    }
}
