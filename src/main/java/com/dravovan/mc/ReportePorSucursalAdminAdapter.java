/*
 * Feeds an ExpandableListView in which each group is a month and each child is one report entry
 * showing date, theme, mail count and participant count. Two lists are kept: gruposOriginal holds
 * every group given to the constructor and is never changed, while grupos is what the view shows.
 * filtrarListado rebuilds grupos from gruposOriginal by matching the query against each entry's
 * theme. It builds fresh group objects so the originals keep their full child lists, then notifies
 * the view. Group and child ids are simply their current positions.
 */
package com.dravovan.mc;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ReportePorSucursalAdminAdapter extends BaseExpandableListAdapter {

    /**
     * Used only to get a LayoutInflater for child rows.
     */
    public Activity activity;

    private ArrayList<ReportePorSucursalGruposAdminProvider> grupos;

    // Variable extra para mantener los MC sin filtrado de busqueda.
    private final ArrayList<ReportePorSucursalGruposAdminProvider> gruposOriginal;

    /**
     * Each list gets its own ArrayList copy of grp, so later adds or removes on the caller's list
     * do not reach the adapter; the group objects themselves are shared.
     */
    public ReportePorSucursalAdminAdapter(Activity act, ArrayList<ReportePorSucursalGruposAdminProvider> grp) {
        activity = act;
        grupos = new ArrayList<ReportePorSucursalGruposAdminProvider>();
        gruposOriginal = new ArrayList<ReportePorSucursalGruposAdminProvider>();

        grupos.addAll(grp);
        gruposOriginal.addAll(grp);
    }

    //Retornamos el elemento de determinado grupo y determinada posicion del grupo
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Positions index into grupos, the list currently shown, not into gruposOriginal.
        ArrayList<ReportePorSucursalAdminProvider> listaMc = grupos.get(groupPosition).getListaMc();
        return listaMc.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ReportePorSucursalAdminProvider reporteMc = (ReportePorSucursalAdminProvider) getChild(groupPosition, childPosition);

        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            // Inflated without a parent, unlike getGroupView, so layout params on the row's root
            // element are not applied.
            convertView = inflater.inflate(R.layout.adapter_reporte_por_sucursal_subitems, null);
        }

        TextView lblFecha = (TextView) convertView.findViewById(R.id.lblFechaReportePorSucursalAdapter);
        lblFecha.setText(reporteMc.getFecha());

        TextView lblTematica = (TextView) convertView.findViewById(R.id.lblTematicaReportePorSucursalAdapter);
        lblTematica.setText(reporteMc.getTematica());

        TextView lblCantMails = (TextView) convertView.findViewById(R.id.lblCantMailsReportePorSucursalAdminAdapter);
        // getCantidadMails returns a String, so this calls setText(CharSequence); an int passed
        // here would be treated as a resource id instead.
        lblCantMails.setText(reporteMc.getCantidadMails());

        TextView lblCantParticipantes = (TextView) convertView.findViewById(R.id.lblCantParticipantesReportePorSucursalAdminAdapter);
        lblCantParticipantes.setText(reporteMc.getCantidadParticipantes());

        return convertView;
    }

    /**los hijos son los MC de cada mes*/
    @Override
    public int getChildrenCount(int groupPosition) {
        // After a non-empty filter, every group shown has at least one child; groups taken
        // unfiltered from gruposOriginal may have none.
        ArrayList<ReportePorSucursalAdminProvider> listaMc = grupos.get(groupPosition).getListaMc();
        return listaMc.size();
    }

    /**retorna el elemento en determinada posicion*/
    @Override
    public Object getGroup(int groupPosition) {
        return grupos.get(groupPosition);
    }

    /**obtenemos el tamaño de elementos que tiene el array de grupos*/
    @Override
    public int getGroupCount() {
        return grupos.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids follow the current position, so after filtering the same id can refer to a different
        // month.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Obtenemos la forma
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Convertimos view
            convertView = inflater.inflate(R.layout.adapter_reporte_por_sucursal_items, parent, false);
        }

        //Obtenemos el grupo
        ReportePorSucursalGruposAdminProvider grupo = (ReportePorSucursalGruposAdminProvider) getGroup(groupPosition);

        //Mostramos el mes
        TextView mes = (TextView) convertView.findViewById(R.id.lblItemMesReportePorSucursalAdapter);
        mes.setText(grupo.getMes());

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * query must be non-null. Matching is a case-insensitive substring test on getTematica.
     * Example: "Taller" becomes "taller", an entry with theme "Taller de Cocina" matches, and a
     * month where no entry matches is left out entirely.
     */
    public void filtrarListado(String query) {
        // Cleared first so each call starts again from gruposOriginal, rather than narrowing the
        // previous result.
        grupos.clear();

        String charText = query.toLowerCase();

        if (charText.isEmpty()) {

            // An empty query restores every original group, including groups with no children.
            grupos.addAll(gruposOriginal);

        } else {

            for(ReportePorSucursalGruposAdminProvider grupo : gruposOriginal) {
                ArrayList<ReportePorSucursalAdminProvider> listaMcAdminProviders = grupo.getListaMc();


                ArrayList<ReportePorSucursalAdminProvider> nuevaListaMc = new ArrayList<>();

                for(ReportePorSucursalAdminProvider reporteMc : listaMcAdminProviders) {

                    if (reporteMc.getTematica().toLowerCase().contains(charText)) {

                        nuevaListaMc.add(reporteMc);
                    }

                }
                if (nuevaListaMc.size() > 0) {
                    // A new group wraps the filtered list, so the original group's listaMc stays
                    // whole for later queries.
                    ReportePorSucursalGruposAdminProvider nuevoGrupo = new ReportePorSucursalGruposAdminProvider(grupo.getMes(), nuevaListaMc);

                    grupos.add(nuevoGrupo);
                }

            }

        }
        // Makes the view re-read group and child counts from the rebuilt grupos.
        notifyDataSetChanged();

    }
}
