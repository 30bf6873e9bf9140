/*
 * Holds one branch's monthly summary as five strings, built from the parsed server reply and shown
 * by ReporteSucursalesAdminAdapter.
 */
package com.dravovan.mc;

public class ReporteSucursalesAdminProvider {
    private String sucursal;
    /**
     * The counts stay as strings and are displayed exactly as received.
     */
    private String cantMC;
    private String cantPart;
    private String cantMails;
    /**
     * Kept as text. The adapter appends "%" to show it and parses it with Integer.parseInt to pick
     * the colour, so it must hold a whole number.
     */
    private String porcentajeRealizados;

    public ReporteSucursalesAdminProvider(String sucursal, String cantMC, String cantPart, String cantMails, String porcentajeRealizados) {
        this.sucursal = sucursal;
        this.cantMC = cantMC;
        this.cantPart = cantPart;
        this.cantMails = cantMails;
        this.porcentajeRealizados = porcentajeRealizados;
    }

    public String getSucursal() {
        return sucursal;
    }

    public void setSucursal(String sucursal) {
        this.sucursal = sucursal;
    }

    public String getCantMC() {
        return cantMC;
    }

    public void setCantMC(String cantMC) {
        this.cantMC = cantMC;
    }

    public String getCantPart() {
        return cantPart;
    }

    public void setCantPart(String cantPart) {
        this.cantPart = cantPart;
    }

    public String getCantMails() {
        return cantMails;
    }

    public void setCantMails(String cantMails) {
        this.cantMails = cantMails;
    }

    public String getPorcentajeRealizados() {
        return porcentajeRealizados;
    }

    public void setPorcentajeRealizados(String porcentajeRealizados) {
        this.porcentajeRealizados = porcentajeRealizados;
    }
}
