/*
 * Renders each branch summary as a row with the branch name, the counts, and the completion
 * percentage followed by "%". The percentage is also parsed as an integer to choose its text
 * colour: 100 or more gets the first colour, anything lower the second. Rows are reused through
 * convertView when the list supplies one.
 */
package com.dravovan.mc;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ReporteSucursalesAdminAdapter extends BaseAdapter {
    private List<ReporteSucursalesAdminProvider> listaSucursales;

    public ReporteSucursalesAdminAdapter(List<ReporteSucursalesAdminProvider> listaSucursales) {
        this.listaSucursales = listaSucursales;
    }

    @Override
    public int getCount() {
        return listaSucursales.size();
    }

    @Override
    public Object getItem(int position) {
        return listaSucursales.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, and hasStableIds stays at BaseAdapter's default of false, so
        // these ids carry no meaning.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Obtenemos la forma
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Convertimos view
            convertView = inflater.inflate(R.layout.adapter_reporte_sucursales_admin, parent, false);
        }

        //Obtenemos sucursal
        ReporteSucursalesAdminProvider reporteSucursal = (ReporteSucursalesAdminProvider) getItem(position);

        TextView sucursal = (TextView)convertView.findViewById(R.id.lblSucursalReporteSucursalesAdminAdapter);
        sucursal.setText(reporteSucursal.getSucursal());

        TextView cantMC = (TextView)convertView.findViewById(R.id.lblCantMcReporteSucursalesAdminAdapter);
        cantMC.setText(reporteSucursal.getCantMC().toString());

        TextView cantParticipantes = (TextView)convertView.findViewById(R.id.lblCantParticipantesReporteSucursalesAdminAdapter);
        cantParticipantes.setText(reporteSucursal.getCantPart().toString());

        TextView cantMails = (TextView)convertView.findViewById(R.id.lblCantMailsReporteSucursalesAdminAdapter);
        cantMails.setText(reporteSucursal.getCantMails().toString());

        TextView porcentajeRealizados = (TextView)convertView.findViewById(R.id.lblPorcentajeMcRealizadosReporteSucursalesAdminAdapter);
        porcentajeRealizados.setText(reporteSucursal.getPorcentajeRealizados().toString() + "%");

        // The value must be a whole-number string: "100" or "120" gets the first colour, "85" the
        // second, and text such as "85.5" throws NumberFormatException. Both branches set a colour
        // because a recycled row would otherwise keep its previous one.
        if(Integer.parseInt(reporteSucursal.getPorcentajeRealizados().toString()) >= 100)
            porcentajeRealizados.setTextColor(Color.parseColor("#29A329"));
        else
            porcentajeRealizados.setTextColor(Color.parseColor("#CC0000"));

        return convertView;
    }
}
