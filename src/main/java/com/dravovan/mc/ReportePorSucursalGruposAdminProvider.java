/*
 * Groups report entries under one month label for the expandable branch report list.
 */
package com.dravovan.mc;

import java.util.ArrayList;

public class ReportePorSucursalGruposAdminProvider {
    private String mes;
    /**
     * Starts empty with the one-argument constructor. The two-argument form stores the given list
     * itself, and getListaMc returns that same list, so changes made through either reference are
     * shared.
     */
    private ArrayList<ReportePorSucursalAdminProvider> listaMc = new ArrayList<>();

    public ReportePorSucursalGruposAdminProvider(String mes) {
        this.mes = mes;
    }

    public ReportePorSucursalGruposAdminProvider(String mes, ArrayList<ReportePorSucursalAdminProvider> listaMc) {
        this.mes = mes;
        this.listaMc = listaMc;
    }

    public String getMes() {
        return mes;
    }

    public void setMes(String mes) {
        this.mes = mes;
    }

    public ArrayList<ReportePorSucursalAdminProvider> getListaMc() {
        return listaMc;
    }

    public void setListaMc(ArrayList<ReportePorSucursalAdminProvider> listaMc) {
        this.listaMc = listaMc;
    }
}
