package com.dravovan.mc;

/**
 * One photo of a report: its number (1 to 3, as text) and its path relative to the photo base
 * URL, e.g. "images/x_y_1.jpg".
 */
public class ShowImagesReporteMcProvider {
    private String numFoto;
    private String pathFoto;

    public ShowImagesReporteMcProvider(String numFoto, String pathFoto) {
        this.numFoto = numFoto;
        this.pathFoto = pathFoto;
    }

    public String getNumFoto() {
        return numFoto;
    }

    public String getPathFoto() {
        return pathFoto;
    }
}
