package com.dravovan.mc;

/**
 * One user of the list, as the server sends it. nuevo is true when the user works with the new
 * layout.
 */
public class UsuariosProvider {
    private String usuario;
    private String rol;
    private String ultimoIngreso;
    private boolean nuevo;

    public UsuariosProvider(String nombreUsuario, String rol, String ultimoIngreso, boolean nuevoLayout) {
        this.usuario = nombreUsuario;
        this.rol = rol;
        this.ultimoIngreso = ultimoIngreso;
        this.nuevo = nuevoLayout;
    }

    public String getUsuario() {
        return usuario;
    }

    public String getRol() {
        return rol;
    }

    public String getUltimoIngreso() {
        return ultimoIngreso;
    }

    public boolean isNuevo() {
        return nuevo;
    }
}
