package com.dravovan.mc;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

/**
 * Two-level list: the weeks of the month as groups and their dates with topics as children. It
 * keeps the caller's SparseArray itself, not a copy, so weeks added after setAdapter are counted.
 */
public class TematicasMesSucursalAdapter extends BaseExpandableListAdapter {
    private final SparseArray<TematicasMesSucursalProvider> grupos;
    public Activity activity;

    public TematicasMesSucursalAdapter(Activity act, SparseArray<TematicasMesSucursalProvider> grupos) {
        activity = act;
        this.grupos = grupos;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return grupos.valueAt(groupPosition).tematica.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_tematicas_mes_sucursal_subitems, parent, false);
        }

        TematicasMesSucursalProvider grupo = grupos.valueAt(groupPosition);

        // Index i of fecha is the date of the topic at index i of tematica.
        TextView lblFecha = (TextView) convertView.findViewById(R.id.lblFechaTematicasMesSucursalAdapter);
        lblFecha.setText(grupo.fecha.get(childPosition));

        TextView lblTematica = (TextView) convertView.findViewById(R.id.lblTematicaTematicasMesSucursalAdapter);
        lblTematica.setText(grupo.tematica.get(childPosition));

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return grupos.valueAt(groupPosition).tematica.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return grupos.valueAt(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return grupos.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_tematicas_mes_sucursal_items, parent, false);
        }

        TematicasMesSucursalProvider grupo = (TematicasMesSucursalProvider) getGroup(groupPosition);

        TextView semana = (TextView) convertView.findViewById(R.id.lblItemTematicasMesSucursalAdapter);
        semana.setText(grupo.getTitulo());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
