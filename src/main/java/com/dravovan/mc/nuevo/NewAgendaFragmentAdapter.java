package com.dravovan.mc.nuevo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dravovan.mc.R;

import java.util.List;

/**
 * One row per week of the month's agenda: the week and its two universes. Rows have no listeners
 * of their own, so a long press reaches the list's item long click.
 */
public class NewAgendaFragmentAdapter extends BaseAdapter {
    private List<NewAgendaFragmentProvider> listaAgenda;

    public NewAgendaFragmentAdapter(List<NewAgendaFragmentProvider> listaAgenda) {
        this.listaAgenda = listaAgenda;
    }

    @Override
    public int getCount() {
        return listaAgenda.size();
    }

    @Override
    public Object getItem(int position) {
        return listaAgenda.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_new_agenda_fragment, parent, false);
        }
        NewAgendaFragmentProvider semanaActual = (NewAgendaFragmentProvider) getItem(position);

        TextView lblTemp = convertView.findViewById(R.id.lblSemanaNewAgendaFragmentAdapter);
        lblTemp.setText(semanaActual.getSemana());

        lblTemp = convertView.findViewById(R.id.lblUniverso1NewAgendaFragmentAdapter);
        lblTemp.setText(semanaActual.getUniverso1());

        lblTemp = convertView.findViewById(R.id.lblUniverso2NewAgendaFragmentAdapter);
        lblTemp.setText(semanaActual.getUniverso2());

        return convertView;
    }
}
