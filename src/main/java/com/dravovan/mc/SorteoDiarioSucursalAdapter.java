/*
 * Lists daily draw winners for a ListView: a BaseAdapter wraps the given list of
 * SorteoDiarioSucursalProvider rows and, for each position, fills a row layout with a 1-based
 * rank, the winner's name and the winner's email.
 */
package com.dravovan.mc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SorteoDiarioSucursalAdapter extends BaseAdapter {
    private List<SorteoDiarioSucursalProvider> listaGanadores;

    public SorteoDiarioSucursalAdapter(List<SorteoDiarioSucursalProvider> listaGanadores) {
        this.listaGanadores = listaGanadores;
    }

    @Override
    public int getCount() {
        return listaGanadores.size();
    }

    @Override
    public Object getItem(int position) {
        return listaGanadores.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row from convertView is reused as it is, and a new one is inflated only when
        // none is offered; attachToRoot is false because the list attaches the returned view
        // itself.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(R.layout.adapter_sorteo_diario_sucursal, parent, false);
        }

        SorteoDiarioSucursalProvider ganador = (SorteoDiarioSucursalProvider) getItem(position);

        TextView numeroGanador = (TextView) v.findViewById(R.id.lblNumeroClienteSorteoDiarioAdapter);
        // The rank shown is the position plus one, so the first row reads 1.
        numeroGanador.setText(String.valueOf(position+1));

        TextView nombreGanador = (TextView) v.findViewById(R.id.lblNombreClienteSorteoDiarioAdapter);
        nombreGanador.setText(ganador.getNombre());

        TextView correoGanador = (TextView) v.findViewById(R.id.lblCorreoClienteSorteoDiarioAdapter);
        correoGanador.setText(ganador.getCorreo());

        return v;
    }
}
