/*
 * Plain holder for the six text values of one report row. NewReportesSucursalAdminFragment builds
 * one from each parsed report, and NewReportesSucursalAdminFragmentAdapter reads it.
 */
package com.dravovan.mc.nuevo;

public class NewReportesSucursalAdminFragmentProvider {
    /**
     * The constructor always overwrites these empty defaults, so a null argument leaves the field
     * null.
     */
    private String fecha="";
    private String turno="";
    private String cantMails="";
    private String cantParticipantes="";
    private String universo="";
    private String tema="";

    public NewReportesSucursalAdminFragmentProvider(String fecha, String turno, String cantMails, String cantParticipantes, String universo, String tema) {
        this.fecha = fecha;
        this.turno = turno;
        this.cantMails = cantMails;
        this.cantParticipantes = cantParticipantes;
        this.universo = universo;
        this.tema = tema;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public String getTurno() {
        return turno;
    }

    public void setTurno(String turno) {
        this.turno = turno;
    }

    public String getCantMails() {
        return cantMails;
    }

    public void setCantMails(String cantMails) {
        this.cantMails = cantMails;
    }

    public String getCantParticipantes() {
        return cantParticipantes;
    }

    /**
     * A setter changes only the field. The screen shows the new value once the row is bound again,
     * because getView reads the getters on every call.
     */
    public void setCantParticipantes(String cantParticipantes) {
        this.cantParticipantes = cantParticipantes;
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
