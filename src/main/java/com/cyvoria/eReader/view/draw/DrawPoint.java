package com.cyvoria.eReader.view.draw;

/**
 * One recorded point of a painting stroke: where it is, what it does ("s" starts a stroke, "m"
 * moves, "e" ends it), the pen colour as ARGB parts and the stroke width.
 */
public class DrawPoint {

    /** The page orientation the point was drawn in. */
    public enum Direction {
        Portrait, Landscape
    }

    public Direction direction;
    public float x;
    public float y;
    public String action;
    public int a;
    public int r;
    public int g;
    public int b;
    public float stroke;

    public DrawPoint(Direction direction, float x, float y, String action, int a, int r, int g, int b, float stroke) {
        this.direction = direction;
        this.x = x;
        this.y = y;
        this.action = action;
        this.a = a;
        this.r = r;
        this.g = g;
        this.b = b;
        this.stroke = stroke;
    }
}
