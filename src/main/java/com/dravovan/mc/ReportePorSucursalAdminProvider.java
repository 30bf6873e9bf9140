/*
 * Holds one branch report entry as six strings. ReportePorSucursalAdminAdapter reads it to show
 * child rows, and its filter matches on tematica.
 */
package com.dravovan.mc;

public class ReportePorSucursalAdminProvider {
    private String idReporte;
    private String sucursal;
    private String fecha;
    /**
     * filtrarListado lowercases this value, so it must be non-null for any entry in a list that
     * gets filtered.
     */
    private String tematica;
    /**
     * Counts are kept as text and passed straight to TextView.setText, so they need no conversion
     * before display.
     */
    private String cantidadParticipantes;
    private String cantidadMails;

    public ReportePorSucursalAdminProvider(String idReporte, String sucursal, String fecha, String tematica, String cantidadParticipantes, String cantidadMails) {
        this.idReporte = idReporte;
        this.sucursal = sucursal;
        this.fecha = fecha;
        this.tematica = tematica;
        this.cantidadParticipantes = cantidadParticipantes;
        this.cantidadMails = cantidadMails;
    }

    public String getIdReporte() {
        return idReporte;
    }

    public void setIdReporte(String idReporte) {
        this.idReporte = idReporte;
    }

    public String getSucursal() {
        return sucursal;
    }

    public void setSucursal(String sucursal) {
        this.sucursal = sucursal;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getTematica() {
        return tematica;
    }

    public void setTematica(String tematica) {
        this.tematica = tematica;
    }

    public String getCantidadParticipantes() {
        return cantidadParticipantes;
    }

    public void setCantidadParticipantes(String cantidadParticipantes) {
        this.cantidadParticipantes = cantidadParticipantes;
    }

    public String getCantidadMails() {
        return cantidadMails;
    }

    public void setCantidadMails(String cantidadMails) {
        this.cantidadMails = cantidadMails;
    }
}
