package com.dravovan.mc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per client and branch: name, e-mail and branch.
 */
public class ReporteMktAdminAdapter extends BaseAdapter {
    private List<ReporteMktAdminProvider> listaClientes;

    public ReporteMktAdminAdapter(List<ReporteMktAdminProvider> listaClientes) {
        this.listaClientes = listaClientes;
    }

    @Override
    public int getCount() {
        return listaClientes.size();
    }

    @Override
    public Object getItem(int position) {
        return listaClientes.get(position);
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
            v = inflater.inflate(R.layout.adapter_reporte_mkt_admin, parent, false);
        }

        ReporteMktAdminProvider cliente = (ReporteMktAdminProvider) getItem(position);

        TextView nombre = (TextView) v.findViewById(R.id.lblNombreReporteMktAdminAdapter);
        nombre.setText(cliente.getNombre());

        TextView correo = (TextView) v.findViewById(R.id.lblCorreoReporteMktAdminAdapter);
        correo.setText(cliente.getCorreo());

        TextView sucursal = (TextView) v.findViewById(R.id.lblSucursalReporteMktAdminAdapter);
        sucursal.setText(cliente.getSucursal());

        return v;
    }
}
