/*
 * Holds one topic: its universe and title strings plus two mutable, insertion-ordered string
 * lists, materials and bullets. The adapters read both lists directly through their getters.
 */
package com.dravovan.mc.nuevo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NewTemasFragmentProvider {

    private String universo;
    private String tema;
    private List<String> listaMateriales = new ArrayList<>();
    private List<String> listaBullets = new ArrayList<>();

    public NewTemasFragmentProvider(String universo, String tema){
        this.universo = universo;
        this.tema = tema;
    }

    public String getUniverso(){
        return universo;
    }

    public void setUniverso(String universo) {
        this.universo = universo;
    }

    public String getTema(){
        return tema;
    }

    public void setTema(String tema) {
        this.tema = tema;
    }

    /**
     * Returns the live list, not a copy, so changes here are seen by the next adapter bind.
     */
    public List<String> getListaMateriales() {
        return listaMateriales;
    }

    public void addMaterial(String material) {
        listaMateriales.add(material);
    }

    /**
     * Removes only the first entry equal to the argument and stops; duplicates remain, and a null
     * argument removes nothing because equals is called on each list element.
     */
    public void removeMaterial(String material) {
        for (int i = 0; i < listaMateriales.size(); i++) {
            if (listaMateriales.get(i).equals(material)) {
                listaMateriales.remove(i);
                break;
            }
        }
    }

    /**
     * Sorts in place by natural String order, which is case-sensitive: "b", "a", "A" becomes "A",
     * "a", "b".
     */
    public void sortMateriales() {
        Collections.sort(listaMateriales);
    }

    public List<String> getListaBullets() {
        return listaBullets;
    }

    public void addBullet(String bullet) {
        listaBullets.add(bullet);
    }

    /**
     * Same first-match removal as removeMaterial, applied to the bullets list.
     */
    public void removeBullet(String bullet) {
        for (int i = 0; i < listaBullets.size(); i++) {
            if (listaBullets.get(i).equals(bullet)) {
                listaBullets.remove(i);
                break;
            }
        }
    }

    public void sortBullets() {
        Collections.sort(listaBullets);
    }
}
