/*
 * Adapter that draws each theme string as a numbered row in the themes ListView. It keeps the list
 * it is given rather than a copy, so changes to that list show the next time rows are drawn.
 */
package com.dravovan.mc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ActualizarListaTematicasAdapter extends BaseAdapter {
    private List<String> listaTematicas;
    public ActualizarListaTematicasAdapter(List<String> listaTematicas) {
        this.listaTematicas=listaTematicas;
    }

    @Override
    public int getCount() {
        return listaTematicas.size();
    }

    @Override
    public Object getItem(int position) {
        return listaTematicas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers use the position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v=convertView;
        // A recycled row view is reused, and only a missing one is inflated.
        if(convertView==null){
            LayoutInflater layoutInflater=LayoutInflater.from(parent.getContext());
            v=layoutInflater.inflate(R.layout.adapter_lista_tematicas,parent,false);
        }

        TextView lblNumero=(TextView)v.findViewById(R.id.lblNumeroTematicaListaTematicasAdapter);
        // Numbering is 1-based: position 0 shows 1.
        lblNumero.setText(String.valueOf(position+1));

        TextView lblTematica=(TextView)v.findViewById(R.id.lblTematicaListaTematicasAdapter);
        lblTematica.setText(String.valueOf(getItem(position)));

        return v;
    }
}
