/*
 * Carries one month of the yearly report as strings: month number, MC count and mail count, which
 * the chart builders parse as floats.
 */
package com.dravovan.mc;

public class ReporteGraficoAnualProvider {
    /**
     * Expected as "1" to "12" without leading zero, matching String.valueOf(month).
     */
    private String mes;
    private String cantMc;
    private String cantMails;

    public ReporteGraficoAnualProvider(String mes, String cantMc, String cantMails) {
        this.mes = mes;
        this.cantMc = cantMc;
        this.cantMails = cantMails;
    }

    public String getMes() {
        return mes;
    }

    public void setMes(String mes) {
        this.mes = mes;
    }

    public String getCantMc() {
        return cantMc;
    }

    public void setCantMc(String cantMc) {
        this.cantMc = cantMc;
    }

    public String getCantMails() {
        return cantMails;
    }

    public void setCantMails(String cantMails) {
        this.cantMails = cantMails;
    }
}
