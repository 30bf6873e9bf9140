/*
 * Turns each NewReportesSucursalAdminFragmentProvider in the given list into one row of the report
 * ListView. getCount and getItem read straight from that list. getView inflates the row layout
 * only when no recycled view is offered, then copies six text fields of the item at that position
 * into the row's labels.
 */
package com.dravovan.mc.nuevo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravovan.mc.R;

import java.util.List;

/**
 * Shows each report of the selected sucursal as one row. It keeps the list it is given.
 */
public class NewReportesSucursalAdminFragmentAdapter extends BaseAdapter {
    private List<NewReportesSucursalAdminFragmentProvider> listaReportes;

    public NewReportesSucursalAdminFragmentAdapter(List<NewReportesSucursalAdminFragmentProvider> listaReportes) {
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
        // Every row reports id 0, so ids cannot tell rows apart; callers must rely on the
        // position.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are recycled, so every text is set on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_new_reportes_sucursal_admin_fragment, parent, false);
        }
        // getItem returns Object, and the cast holds because the list's generic type allows only
        // providers.
        NewReportesSucursalAdminFragmentProvider reporteActual = (NewReportesSucursalAdminFragmentProvider) getItem(position);

        TextView lblTemp = convertView.findViewById(R.id.lblFechaNewReportesSucursalAdminFragmentAdapter);
        lblTemp.setText(reporteActual.getFecha());

        lblTemp = convertView.findViewById(R.id.lblTurnoNewReportesSucursalAdminFragmentAdapter);
        lblTemp.setText(reporteActual.getTurno());

        lblTemp = convertView.findViewById(R.id.lblCantMailsNewReportesSucursalAdminFragmentAdapter);
        lblTemp.setText(reporteActual.getCantMails());

        lblTemp = convertView.findViewById(R.id.lblCantParticipantesNewReportesSucursalAdminFragmentAdapter);
        // The fragment always fills this field with an empty string, so this label is blank for
        // every fetched report.
        lblTemp.setText(reporteActual.getCantParticipantes());

        lblTemp = convertView.findViewById(R.id.lblUniversoNewReportesSucursalAdminFragmentAdapter);
        lblTemp.setText(reporteActual.getUniverso());

        lblTemp = convertView.findViewById(R.id.lblTemaNewReportesSucursalAdminFragmentAdapter);
        lblTemp.setText(reporteActual.getTema());

        return convertView;
    }
}
