/*
 * Turns the activity's report list into ListView rows, one per entry, reading from the list
 * reference it was given rather than a copy. The activity builds a new adapter each time that list
 * changes, and each row shows a running number plus the report's date, mail count, time slot,
 * universe and topic.
 */
package com.dravovan.mc.nuevo;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravovan.mc.R;

import java.util.List;

public class NewHistorialReportesSucursalAdapter extends BaseAdapter{
    private List<NewHistorialReportesSucursalProvider> listaReportes;

    public NewHistorialReportesSucursalAdapter(List<NewHistorialReportesSucursalProvider> listaReportes) {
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
        // Every row reports id 0; the activity identifies rows by position, not by this id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as given and only inflated when none is offered; each
        // row-dependent label is set again below so no value from an earlier row remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_new_historial_resportes_sucursal,parent, false);
        }
        NewHistorialReportesSucursalProvider reporteActual=(NewHistorialReportesSucursalProvider)getItem(position);

        TextView lblTemp=convertView.findViewById(R.id.lblNumeroReporteNewHistorialReportesSucursalAdapter);
        // The shown number is the position plus one, so the first row shows 1 and numbering closes
        // up after a delete.
        lblTemp.setText(String.valueOf(position+1));

        lblTemp=convertView.findViewById(R.id.lblFechaNewHistorialReportesSucursalAdapter);
        lblTemp.setText(reporteActual.getFecha());

        lblTemp=convertView.findViewById(R.id.lblCantMailsNewHistorialReportesSucursalAdapter);
        lblTemp.setText(reporteActual.getCantMails());

        lblTemp=convertView.findViewById(R.id.lblTituloFranjaHorariaNewHistorialReportesSucursalAdapter);
        // OR-ing the flag keeps the existing paint flags and changes nothing when a recycled view
        // already has it.
        lblTemp.setPaintFlags(lblTemp.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

        lblTemp=convertView.findViewById(R.id.lblFranjaHorariaNewHistorialReportesSucursalAdapter);
        lblTemp.setText(reporteActual.getFranja());

        lblTemp=convertView.findViewById(R.id.lblUniversoNewHistorialReportesSucursalAdapter);
        // Underlined like the heading above, but this label also gets the row's value.
        lblTemp.setPaintFlags(lblTemp.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        lblTemp.setText(reporteActual.getUniverso());

        lblTemp=convertView.findViewById(R.id.lblTemaNewHistorialReportesSucursalAdapter);
        lblTemp.setText(reporteActual.getTema());

        return convertView;
    }
}
