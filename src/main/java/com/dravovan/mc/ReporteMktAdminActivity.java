/*
 * Shows a marketing report screen for an administrator. Two spinners are filled from string-array
 * resources. Pressing the filter button reveals the list label and fills the list with a fixed set
 * of seven client rows through ReporteMktAdminAdapter. The send-data menu item starts disabled
 * when the menu is built and is enabled only after that first fill; choosing it shows a
 * confirmation toast. The filter click relies on onCreateOptionsMenu having already run, because
 * that is where itemEnviarDatos is assigned.
 */
package com.dravovan.mc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ReporteMktAdminActivity extends AppCompatActivity {

    Button btnFiltrar;
    Spinner spnAño, spnMes;
    ListView lstClientes;
    /**
     * Assigned in onCreateOptionsMenu, not in onCreate, and read later by the filter button's
     * click handler.
     */
    MenuItem itemEnviarDatos;
    TextView lblLista;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reporte_mkt_admin);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setLogo(R.mipmap.ic_logo_corto);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        // Opens the same preferences file, "MC", that ReporteSucursalesAdminActivity opens, and
        // cerrarSesion passes it to LoginActivity.
        sharedPreferences = getSharedPreferences("MC", MODE_PRIVATE);

        btnFiltrar = (Button)findViewById(R.id.btnFiltrarReporteMktAdmin);
        spnAño = (Spinner)findViewById(R.id.spnAñoReporteMktAdmin);
        spnMes = (Spinner)findViewById(R.id.spnMesReporteMktAdmin);
        lstClientes = (ListView)findViewById(R.id.lstReporteMktAdmin);
        lblLista = (TextView)findViewById(R.id.lblListaReporteMktAdmin);

        SpinnerAdapter adapter = ArrayAdapter.createFromResource(this, R.array.spinner_año, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spnAño.setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(this, R.array.spinner_mes, android.support.v7.appcompat.R.layout.support_simple_spinner_dropdown_item);
        spnMes.setAdapter(adapter);

        btnFiltrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lblLista.setVisibility(View.VISIBLE);
                // The list is built anew on every click, so each press replaces the adapter with a
                // fresh copy of the same rows whatever the spinners hold.
                List<ReporteMktAdminProvider> lista = new ArrayList<>();
                lista.add(new ReporteMktAdminProvider("Cliente Uno","cliente.uno@correo.example","CM Flores"));
                lista.add(new ReporteMktAdminProvider("Cliente Dos","cliente.dos@correo.example","CM Belgrano"));
                lista.add(new ReporteMktAdminProvider("Cliente Tres","cliente.tres@correo.example","CM Unicenter"));
                // Same client as the first row but a different branch; both rows are kept, so one
                // client can appear once per branch.
                lista.add(new ReporteMktAdminProvider("Cliente Uno","cliente.uno@correo.example","CM Unicenter"));
                lista.add(new ReporteMktAdminProvider("Cliente Cuatro","cliente.cuatro@correo.example","CM Flores"));
                lista.add(new ReporteMktAdminProvider("Cliente Cinco","cliente.cinco@correo.example","CM Caballito"));
                lista.add(new ReporteMktAdminProvider("Cliente Seis","cliente.seis@correo.example","CM Abasto"));
                lstClientes.setAdapter(new ReporteMktAdminAdapter(lista));

                // Sending becomes possible only once a list has been shown.
                itemEnviarDatos.setEnabled(true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // setVisible returns the item itself, so this one chain both shows the item and keeps a
        // reference to it for enabling later.
        itemEnviarDatos = menu.findItem(R.id.menu_enviar_datos_mkt).setVisible(true);
        itemEnviarDatos.setEnabled(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_enviar_datos_mkt) {
            // Only a toast is shown here; nothing is read from the list.
            Toast.makeText(this, "Datos enviados correctamente", Toast.LENGTH_LONG).show();
        } else if (id == R.id.menu_cerrar_sesion) {
            cerrarSesion();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
    /**
     * Hands the session preferences to LoginActivity.cerrarSesion, then closes this screen.
     */
    private void cerrarSesion() {
        LoginActivity.cerrarSesion(ReporteMktAdminActivity.this, sharedPreferences);
        finish();
    }
}
