/*
 * Hosts the main bottom-navigation screen, whose menu and fragments depend on the "Rol" stored in
 * the "MC" preferences ("ADMIN" or anything else). Each tab tap goes through selectFragment, which
 * records the tab id, builds the matching fragment and swaps it into R.id.menuFragment. On every
 * onResume, validarUsuario posts the stored user and password to the server, saves the returned
 * role and layout flag, and either moves to MainActivity when the flag is false or logs out when
 * validation fails. mSelectedItem and frag, set together by selectFragment, are read by
 * onSaveInstanceState and onBackPressed.
 */
package com.dravovan.mc.nuevo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dravovan.mc.LoginActivity;
import com.dravovan.mc.MainActivity;
import com.dravovan.mc.R;
import com.dravovan.mc.UsuariosActivity;
import com.dravovan.mc.util.CheckInternet;
import com.dravovan.mc.util.JSONParse;

import java.util.HashMap;
import java.util.Map;
import com.dravovan.mc.util.Constantes;

public class NewMenuActivity extends AppCompatActivity {

    private BottomNavigationView mBottomNav;
    /**
     * Id of the current tab. It is saved across recreation and lets onBackPressed spot the admin
     * topics tab.
     */
    private int mSelectedItem;
    private static final String SELECTED_ITEM = "arg_selected_item";
    private SharedPreferences sharedPreferences;
    private RequestQueue requestQueue;
    /**
     * Last fragment built by selectFragment; onBackPressed casts it when the admin topics tab is
     * selected.
     */
    private Fragment frag = null;
    /**
     * Kept so the Volley listener in validarUsuario, where this is the listener, can start
     * MainActivity.
     */
    private Context context;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, NewMenuActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_menu);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_account_circle);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        context = this;
        requestQueue = Volley.newRequestQueue(this);
        sharedPreferences = getSharedPreferences("MC", Context.MODE_PRIVATE);

        // Admins get no home button, so the client data screen is reachable through it only for
        // other roles until setBackMenu turns it on again.
        if(sharedPreferences.getString("Rol", "").contentEquals("ADMIN")){
            if(getSupportActionBar()!= null){
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

        mBottomNav = (BottomNavigationView) findViewById(R.id.menuNavigation);
        // The role read here picks which navigation menu, and so which tab ids, exist for the rest
        // of the session.
        if(sharedPreferences.getString("Rol","").contentEquals ("ADMIN")){
            mBottomNav.inflateMenu(R.menu.navigation_admin);
        }
        else{
            mBottomNav.inflateMenu(R.menu.navigation);
        }

        mBottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                selectFragment(item);
                // Returning true marks the tapped item as selected in the bar.
                return true;
            }
        });

        MenuItem selectedItem;
        // After recreation, the saved item id is looked up; a menu without it (the role changed)
        // shows its first entry. On a first start, the first menu entry is shown.
        if (savedInstanceState != null) {
            mSelectedItem = savedInstanceState.getInt(SELECTED_ITEM, 0);
            selectedItem = mBottomNav.getMenu().findItem(mSelectedItem);
            if (selectedItem == null) {
                selectedItem = mBottomNav.getMenu().getItem(0);
            }
        } else {
            selectedItem = mBottomNav.getMenu().getItem(0);
        }
        // selectFragment also sets mSelectedItem and the toolbar title, so the restored or default
        // tab is fully in place before the first resume.
        selectFragment(selectedItem);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SELECTED_ITEM, mSelectedItem);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CheckInternet.detenerPedidos(requestQueue);
    }

    @Override
    public void onBackPressed() {
        // On the admin topics tab, the fragment handles back navigation itself
        if(!sharedPreferences.getString("Rol","").contentEquals("ADMIN")|| mSelectedItem != R.id.navigation_admin_temas) {
            super.onBackPressed();
        }
        else{
            // The cast holds because selectFragment sets mSelectedItem to navigation_admin_temas
            // only together with a NewTemasAdminFragment.
            NewTemasAdminFragment temasAdminFragment =(NewTemasAdminFragment)frag;
            temasAdminFragment.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean menuItemSelected = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Opens the client data screen and finishes this one; coming back requires the
            // password dialog there, which starts a new NewMenuActivity.
            NewIngresoDatosClientesActivity.startActivity(this);
            finish();
        } else if (id == R.id.new_menu_usuarios) {
            UsuariosActivity.startActivity(this);
        } else if (id == R.id.new_menu_cambiar_layout) {
            // Clearing the flag and opening MainActivity switch to the other layout;
            // validarUsuario also sends the user there whenever this flag is false.
            sharedPreferences.edit().putBoolean("Nuevo layout", false).apply();
            MainActivity.startActivity(this);
            finish();
            menuItemSelected = super.onOptionsItemSelected(item);
        } else if (id == R.id.new_menu_cerrar_sesion) {
            cerrarSesion();
        }
        else{
            menuItemSelected = super.onOptionsItemSelected(item);
        }

        return menuItemSelected;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one right after onCreate, so a role or layout
        // change on the server takes effect when the user returns.
        validarUsuario();
    }

    private void cerrarSesion(){

        LoginActivity.cerrarSesion(this, sharedPreferences);
        finish();
    }

    /**
     * A new fragment instance is created on every tap, so a tab does not keep its earlier state.
     * Both admin and regular agenda ids map to NewAgendaFragment.
     */
    private void selectFragment(MenuItem item) {

        mSelectedItem = item.getItemId();
        switch (item.getItemId()) {
            case R.id.navigation_temas:
                frag = NewTemasFragment.newInstance(getString(R.string.menu_title_temas));
                break;
            case R.id.navigation_agenda:
                frag = NewAgendaFragment.newInstance();
                break;
            case R.id.navigation_reporte:
                frag = NewReporteFragment.newInstance();
                break;
            case R.id.navigation_admin_temas:
                frag = NewTemasAdminFragment.newInstance(getString(R.string.menu_title_temas));
                break;
            case R.id.navigation_admin_agenda:
                frag = NewAgendaFragment.newInstance();
                break;
            case R.id.navigation_admin_reporte_mensual:
                frag = NewReportesMensualAdminFragment.newInstance();
                break;
            case R.id.navigation_admin_reporte_sucursal:
                frag = NewReportesSucursalAdminFragment.newInstance();
                break;
            case R.id.navigation_admin_reporte_grafico:
                frag = NewReportesGraficoAdminFragment.newInstance();
                break;
        }
        updateToolbarText(item.getTitle());
        if (frag != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Replace drops whatever fragment currently fills R.id.menuFragment.
            ft.replace(R.id.menuFragment,frag, frag.getTag());
            ft.commit();
        }
    }
    /**
     * Public so a fragment can show or hide the up button; showing it swaps the account icon for a
     * left arrow, and the indicator changes even when it is hidden.
     */
    public void setBackMenu(boolean showBack){

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showBack);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left);
        }
    }

    public void updateToolbarText(CharSequence text) {

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(text);
        }
    }

    private void validarUsuario(){

        // Sends the stored "Usuario" and "Password" preferences (the encrypted form that
        // checkContraseña compares against) and parses the reply with JSONParse for
        // Constantes.TABLA_LOGIN.
        StringRequest request = new StringRequest(Request.Method.POST, Constantes.URL_VALIDAR_USUARIO, new Response.Listener<String>(){
            @Override
            public void onResponse(String response) {

                JSONParse pj = new JSONParse(response);
                pj.parseJSON(Constantes.TABLA_LOGIN);
                if(pj.success == Constantes.SUCCESS_OK){

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("Rol",pj.rolUsuario);
                    // Only non-admins take the layout flag from the server; for admins the stored
                    // value is left as it was.
                    if(!pj.rolUsuario.equals("ADMIN")){
                        editor.putBoolean("Nuevo layout", pj.nuevoLayout);
                    }
                    editor.apply();
                    // apply updates the in-memory preferences at once, so this read sees the flag
                    // just written. For example, a non-admin reply with nuevoLayout false starts
                    // MainActivity and finishes this screen, and a missing flag also counts as
                    // false.
                    if(!sharedPreferences.getBoolean("Nuevo layout",false)) {

                        MainActivity.startActivity(context);
                        finish();
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(), "Error al verificar usuario", Toast.LENGTH_SHORT).show();
                    // Any reply other than SUCCESS_OK logs the user out through
                    // LoginActivity.cerrarSesion and closes this screen.
                    cerrarSesion();
                }
            }}, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged; the user stays on this screen with the last
                // stored role.
                Log.v("json","Error");
            }
        } ){
            @Override
            protected Map<String, String> getParams()throws AuthFailureError{
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("nombre_usuario", sharedPreferences.getString("Usuario", ""));
                parameters.put("password", sharedPreferences.getString("Password", ""));
                return parameters;
            }
        };
        // 4000 ms timeout with zero retries, so each resume sends at most one validation request.
        request.setRetryPolicy(new DefaultRetryPolicy(4000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

}
