/*
 * Expandable-list adapter that shows month groups as headers and their topic entries as children.
 * It keeps the full data apart from a filtered view so that search can narrow and then restore the
 * list. Each child handles its own long-press: it opens a popup menu and, for the delete item,
 * calls back into ListaTematicasAdminActivity.mensajeEliminar with the entry's id. filtrarListado
 * rebuilds the visible groups from the full data and notifies the list view.
 */
package com.dravovan.mc;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

public class ListaTematicasAdminAdapter extends BaseExpandableListAdapter {
    /**
     * Visible groups; filtrarListado clears and refills this list.
     */
    private ArrayList<ListaTematicasGruposAdminProvider> grupos;
    /**
     * Full data as given to the constructor; filtering never changes this list or its groups.
     */
    private final ArrayList<ListaTematicasGruposAdminProvider> gruposOriginal;
    public Activity activity;
    /**
     * Text of the last long-pressed row; it is only logged.
     */
    private String tematicaSeleccionada = null;

    /**
     * Both lists are separate copies of the caller's list, so clearing grupos during a filter
     * leaves gruposOriginal intact. The group objects themselves are shared by the two lists.
     */
    public ListaTematicasAdminAdapter (Activity act,ArrayList<ListaTematicasGruposAdminProvider> grupos) {
        activity = act;
        this.grupos = new ArrayList<>();
        this.gruposOriginal = new ArrayList<>();
        this.grupos.addAll(grupos);
        this.gruposOriginal.addAll(grupos);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<ListaTematicasAdminProvider> listaTematicas = grupos.get(groupPosition).getListaTematicas();
        return  listaTematicas.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row gets its text and a fresh long-click listener each time it is bound, so
        // the listener always refers to this row's entry and not an earlier one.
        final ListaTematicasAdminProvider tematica = (ListaTematicasAdminProvider) getChild(groupPosition, childPosition);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_tematicas_mes_sucursal_subitems, null);
        }

        TextView lblFecha = (TextView) convertView.findViewById(R.id.lblFechaTematicasMesSucursalAdapter);
        lblFecha.setText(tematica.getFecha());

        final TextView lblTematica = (TextView) convertView.findViewById(R.id.lblTematicaTematicasMesSucursalAdapter);
        lblTematica.setText(tematica.getTematica());

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                tematicaSeleccionada = lblTematica.getText().toString();

                PopupMenu popup = new PopupMenu(activity.getApplicationContext(), view);
                popup.getMenuInflater().inflate(R.menu.popup_eliminar, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_menu_eliminar:
                                Log.e("Tematica",tematicaSeleccionada);

                                ((ListaTematicasAdminActivity) activity).mensajeEliminar(tematica.getIdLista());
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });
                popup.show();

                return false;
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Empty months still count as groups. The group shows with zero children unless a filter
        // has removed it.
        ArrayList<ListaTematicasAdminProvider> listaTematicas =
                grupos.get(groupPosition).getListaTematicas();
        return listaTematicas.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return grupos.get(groupPosition);
    }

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
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_tematicas_mes_sucursal_items, parent, false);
        }

        ListaTematicasGruposAdminProvider grupo = (ListaTematicasGruposAdminProvider) getGroup(groupPosition);

        TextView mes = (TextView) convertView.findViewById(R.id.lblItemTematicasMesSucursalAdapter);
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
     * An empty query restores every original group. Any other query keeps, in each month, the
     * entries whose topic contains the query ignoring case, and drops months that are left with no
     * match.
     */
    public void filtrarListado(String queryText) {
        String charText = queryText.toLowerCase();

        grupos.clear();

        if(charText.isEmpty()) {
            //Agregar a la lista filtrada el contenido de la lista original.
            grupos.addAll(gruposOriginal);
        }
        else {
            //Para cada elemento de la lista original (Tengo una lista)
            for(ListaTematicasGruposAdminProvider grupo : gruposOriginal) {
                //Creamos una arrayList de ListaTematicasAdminProvider con los individuales de cada item del listado.
                ArrayList<ListaTematicasAdminProvider> listaTematicasAdminProviders = grupo.getListaTematicas();

                //En cada investigación comenzaremos con una nuevaListaTematicas.
                ArrayList<ListaTematicasAdminProvider> nuevaListaTematicas = new ArrayList<>();

                //Recorremos cada item de la lista nueva individual y filtramos.
                for(ListaTematicasAdminProvider itemTematica : listaTematicasAdminProviders) {
                    // Both sides are lowercased, so for example the query "Paz" matches the topic
                    // "semana de la paz".
                    String tematica = itemTematica.getTematica().toLowerCase();

                    //Si encontramos un item con el contenido del filtro, agregar a la nuevaLista.
                    if(tematica.contains(charText)) {
                        // Matched entries go into a new group object, leaving the original month's
                        // list untouched.
                        nuevaListaTematicas.add(itemTematica);
                    }
                }

                //Si hay al menos un elemento en nuevalistatematicas.
                if(nuevaListaTematicas.size()>0) {
                    //Agregar hacemos referencia al grupo que es la lista original.
                    ListaTematicasGruposAdminProvider nuevoGrupo = new ListaTematicasGruposAdminProvider(grupo.getMes(), nuevaListaTematicas);

                    //Y ahora agregaremos un nuevo GRUPO con la nueva lista de tematicas.
                    grupos.add(nuevoGrupo);
                }
            }

        }
        // Tells the list view to redraw. Expanding groups again is left to the caller, as the
        // activity's expandAll does.
        notifyDataSetChanged();
    }
}
