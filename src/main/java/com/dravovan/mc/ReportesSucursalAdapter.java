package com.dravovan.mc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per report of the branch: date, topic, participants and mails. Rows have no listeners
 * of their own, so a tap reaches the list's item click.
 */
public class ReportesSucursalAdapter extends BaseAdapter {
    private List<ReportesSucursalProvider> listaReportes;

    public ReportesSucursalAdapter(List<ReportesSucursalProvider> listaReportes) {
        this.listaReportes = listaReportes;
    }

    @Override
    public int getCount() {
        return listaReportes.size();
    }

    @Override
    public Object getItem(int position) {
        return listaReportes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(R.layout.adapter_reportes_sucursal, parent, false);
        }

        ReportesSucursalProvider reporte = (ReportesSucursalProvider) getItem(position);

        TextView fecha = (TextView) v.findViewById(R.id.lblFechaReportesSucursalAdapter);
        fecha.setText(reporte.getFecha());

        TextView tematica = (TextView) v.findViewById(R.id.lblTematicaReportesSucursalAdapter);
        tematica.setText(reporte.getTematica());

        // The counts are Strings; an int passed to setText would be taken as a resource id.
        TextView cantParticipantes = (TextView) v.findViewById(R.id.lblCantParticipantesReportesSucursalAdapter);
        cantParticipantes.setText(reporte.getCantPart());

        TextView cantMails = (TextView) v.findViewById(R.id.lblCantMailsReportesSucursalAdapter);
        cantMails.setText(reporte.getCantMails());

        return v;
    }
}
