package com.dravovan.mc;

/**
 * One photo picked for a new report, by its local file path.
 */
public class EnviarReporteMcSucursalProvider {
    private String pathImage;

    public EnviarReporteMcSucursalProvider(String pathImage) {
        this.pathImage = pathImage;
    }

    public String getPathImage() {
        return pathImage;
    }
}
