/*
 * Holds the six text fields of one report row: an id used when deleting it and five values the
 * adapter displays. Every field starts as an empty string and the constructor then sets all six
 * from its arguments, while each setter replaces a single field.
 */
package com.dravovan.mc.nuevo;

public class NewHistorialReportesSucursalProvider{
    /**
     * Sent as id_reporte when the activity deletes this row.
     */
    private String id="";
    private String fecha="";
    private String cantMails = "";
    private String franja = "";
    private String universo = "";
    private String tema = "";

    public NewHistorialReportesSucursalProvider(String id,String fecha, String cantMails, String franja, String universo, String tema) {
        this.id=id;
        this.fecha = fecha;
        this.cantMails = cantMails;
        this.franja = franja;
        this.universo = universo;
        this.tema = tema;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getCantMails() {
        return cantMails;
    }

    public void setCantMails(String cantMails) {
        this.cantMails = cantMails;
    }

    public String getFranja() {
        return franja;
    }

    public void setFranja(String franja) {
        this.franja = franja;
    }

    public String getUniverso() {
        return universo;
    }

    public void setUniverso(String universo) {
        this.universo = universo;
    }

    public String getTema() {
        return tema;
    }

    public void setTema(String tema) {
        this.tema = tema;
    }
}
