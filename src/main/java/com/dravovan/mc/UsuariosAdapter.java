/*
 * Lists user accounts for a ListView: a BaseAdapter over UsuariosProvider rows fills each row
 * layout with a 1-based number, the user name, the role, the last login and a "new" marker.
 */
package com.dravovan.mc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class UsuariosAdapter extends BaseAdapter{
    private List<UsuariosProvider> listaUsuarios;

    public UsuariosAdapter(List<UsuariosProvider> listaUsuarios) {
        this.listaUsuarios = listaUsuarios;
    }

    @Override
    public int getCount() {
        return listaUsuarios.size();
    }

    @Override
    public Object getItem(int position) {
        return listaUsuarios.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A recycled row is reused as it is and inflated only when none is offered; attachToRoot
        // is false because the list attaches the returned view.
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(R.layout.adapter_usuarios, parent, false);
        }

        UsuariosProvider datosUsuario = (UsuariosProvider) getItem(position);

        TextView numeroUsuario = (TextView) v.findViewById(R.id.lblNumeroUsuarioUsuariosAdapter);
        // Position 0 is shown as 1.
        numeroUsuario.setText(String.valueOf(position+1));

        TextView usuario = (TextView) v.findViewById(R.id.lblUsuarioUsuariosAdapter);
        usuario.setText(datosUsuario.getUsuario());

        TextView rol = (TextView) v.findViewById(R.id.lblRolUsuariosAdapter);
        rol.setText(datosUsuario.getRol());

        TextView ultimoIngreso = (TextView) v.findViewById(R.id.lblFechaUltimoIngresoUsuariosAdapter);
        ultimoIngreso.setText(datosUsuario.getUltimoIngreso());

        TextView nuevo = (TextView) v.findViewById(R.id.lblNuevoUsuariosAdapter);

        // Visibility is set in both branches because a recycled row keeps whatever the previous
        // user left, so a user who is not new would otherwise still show the marker.
        if (datosUsuario.isNuevo()){
            nuevo.setVisibility(View.VISIBLE);
        }
        else nuevo.setVisibility(View.GONE);

        return v;
    }
}
