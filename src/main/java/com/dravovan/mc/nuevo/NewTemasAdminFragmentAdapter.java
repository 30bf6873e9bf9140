/*
 * Shows a list of tema strings as numbered rows, each with an optional right arrow. The
 * constructor fixes the arrow setting for the whole adapter, and getView applies it to every row.
 */
package com.dravovan.mc.nuevo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravovan.mc.R;

import java.util.List;

public class NewTemasAdminFragmentAdapter extends BaseAdapter{
    private List<String> listaTemas;
    /**
     * The default true is always replaced by the constructor argument.
     */
    private boolean showArrow = true;

    public NewTemasAdminFragmentAdapter(List<String> listaTemas, boolean showArrow) {
        this.listaTemas = listaTemas;
        this.showArrow = showArrow;
    }

    @Override
    public int getCount() {
        return this.listaTemas.size();
    }

    @Override
    public Object getItem(int i) {
        return this.listaTemas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View v=view;
        if (view==null) {
            v= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_fragment_new_temas_admin,viewGroup,false);
        }

        TextView lblNumero=(TextView) v.findViewById(R.id.lblNumeroTemaNewTemasAdminFragmentAdapter);
        // Numbering starts at 1: position 0 shows "1", position 4 shows "5".
        lblNumero.setText(String.valueOf(i+1));

        TextView lblTema=(TextView) v.findViewById(R.id.lblTemaNewTemasAdminFragmentAdapter);
        lblTema.setText(this.listaTemas.get(i));

        ImageView imgArrow=(ImageView) v.findViewById(R.id.imgRightArrowNewTemasAdminFragmentAdapter);
        // Both branches set visibility because a recycled row may carry the other state. INVISIBLE
        // keeps the arrow's space, so the text does not shift.
        if (showArrow) {
            imgArrow.setVisibility(View.VISIBLE);
        } else {
            imgArrow.setVisibility(View.INVISIBLE);
        }

        return v;
    }
}
