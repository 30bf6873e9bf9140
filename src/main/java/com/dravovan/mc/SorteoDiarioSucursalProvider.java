package com.dravovan.mc;

/**
 * One client of the daily draw: name and e-mail.
 */
public class SorteoDiarioSucursalProvider {
    private String nombre;
    private String correo;

    public SorteoDiarioSucursalProvider(String nombre, String correo) {
        this.nombre = nombre;
        this.correo = correo;
    }

    public String getNombre() {
        return nombre;
    }

    public String getCorreo() {
        return correo;
    }
}
