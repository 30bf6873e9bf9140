/*
 * Holds one report row as plain strings: the id and date that ReportesSucursalActivity passes on
 * when a row is tapped, a theme, and two counts. The constructor and setters store values exactly
 * as given, with no parsing or null checks, so the counts remain text.
 */
package com.dravovan.mc;

public class ReportesSucursalProvider {
    private String idReporte;
    private String fecha;
    private String tematica;
    private String cantPart;
    private String cantMails;

    public ReportesSucursalProvider(String idReporte, String fecha, String tematica, String cantPart, String cantMails) {
        this.idReporte = idReporte;
        this.fecha = fecha;
        this.tematica = tematica;
        this.cantPart = cantPart;
        this.cantMails = cantMails;
    }

    public String getIdReporte() {
        return idReporte;
    }

    public void setIdReporte(String idReporte) {
        this.idReporte = idReporte;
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

    public String getCantPart() {return cantPart;}

    public void setCantPart(String cantPart) {this.cantPart = cantPart;}

    public String getCantMails() {
        return cantMails;
    }

    public void setCantMails(String cantMails) {
        this.cantMails = cantMails;
    }
}
