package com.dravovan.mc;

/**
 * One client of the marketing report: name, e-mail and the branch where it was registered.
 */
public class ReporteMktAdminProvider {
    private String nombre;
    private String correo;
    private String sucursal;

    public ReporteMktAdminProvider(String nombre, String correo, String sucursal) {
        this.nombre = nombre;
        this.correo = correo;
        this.sucursal = sucursal;
    }

    public String getNombre() {
        return nombre;
    }

    public String getCorreo() {
        return correo;
    }

    public String getSucursal() {
        return sucursal;
    }
}
