package com.dravovan.mc;

import java.util.ArrayList;
import java.util.List;

/**
 * One week of the month's themes. fecha and tematica start empty and are filled in pairs: index i
 * of fecha is the date of the theme at index i of tematica.
 */
public class TematicasMesSucursalProvider {
    private String titulo;
    public final List<String> fecha = new ArrayList<>();
    public final List<String> tematica = new ArrayList<>();

    public TematicasMesSucursalProvider(String titulo) {
        this.titulo = titulo;
    }

    public String getTitulo() {
        return titulo;
    }
}
