package com.dravovan.mc;

/**
 * One topic of the monthly schedule: its id in the list, its date and its name, kept as text.
 */
public class ListaTematicasAdminProvider {
    private String idLista;
    private String fecha;
    private String tematica;

    public ListaTematicasAdminProvider(String idLista, String fecha, String tematica) {
        this.idLista = idLista;
        this.fecha = fecha;
        this.tematica = tematica;
    }

    public String getIdLista() {
        return idLista;
    }

    public String getFecha() {
        return fecha;
    }

    public String getTematica() {
        return tematica;
    }
}
