package com.cyvoria.eReader.view.draw;

/**
 * One painting stroke as an SVG path, as it is saved to the book's paint records: path data,
 * stroke colour and width, element type, and whether it is to be kept.
 */
public class SVGPath {
    private String d;
    private String stroke;
    private String stroke_width;
    private String type;
    private boolean avalible;

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getStroke() {
        return stroke;
    }

    public void setStroke(String stroke) {
        this.stroke = stroke;
    }

    public String getStroke_width() {
        return stroke_width;
    }

    public void setStroke_width(String stroke_width) {
        this.stroke_width = stroke_width;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isAvalible() {
        return avalible;
    }

    public void setAvalible(boolean avalible) {
        this.avalible = avalible;
    }
}
