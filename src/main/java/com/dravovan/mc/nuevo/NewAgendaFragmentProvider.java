/*
 * Holds one agenda row: a week label and two universo strings, all defaulting to empty. The
 * fragment builds its list from these and reads universo1 and universo2 by row position when
 * opening the edit screen.
 */
package com.dravovan.mc.nuevo;

public class NewAgendaFragmentProvider {

    private String semana = "";
    private String universo1 = "";
    private String universo2 = "";

    public NewAgendaFragmentProvider(String semana, String universo1, String universo2){
        this.semana = semana;
        this.universo1 = universo1;
        this.universo2 = universo2;
    }

    public String getSemana() {
        return semana;
    }

    public void setSemana(String semana) {
        this.semana = semana;
    }

    public String getUniverso1() {
        return universo1;
    }

    public void setUniverso1(String universo1) {
        this.universo1 = universo1;
    }

    public String getUniverso2() {
        return universo2;
    }

    public void setUniverso2(String universo2) {
        this.universo2 = universo2;
    }
}
