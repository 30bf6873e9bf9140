/*
 * Data holder for one month group: a month name shown as the group header and the list of entries
 * shown as its children.
 */
package com.dravovan.mc;

import java.util.ArrayList;

public class ListaTematicasGruposAdminProvider {
    private String mes = null;

    /**
     * Starts empty, so a group built with only a month name reports zero children.
     */
    private ArrayList<ListaTematicasAdminProvider> listaTematicas = new ArrayList<>();

    public ListaTematicasGruposAdminProvider(String mes) {
        this.mes = mes;
    }

    public ListaTematicasGruposAdminProvider(String mes, ArrayList<ListaTematicasAdminProvider> listaTematicas) {
        super();

        this.mes = mes;
        // Stores the given list itself, so later changes to that list show up in this group;
        // filtrarListado passes a freshly built list here.
        this.listaTematicas = listaTematicas;
    }

    public String getMes() {
        return mes;
    }

    public void setMes(String mes) {
        this.mes = mes;
    }

    public ArrayList<ListaTematicasAdminProvider> getListaTematicas() {
        return listaTematicas;
    }

    public void setListaTematicas(ArrayList<ListaTematicasAdminProvider> listaTematicas) {
        this.listaTematicas = listaTematicas;
    }

}
