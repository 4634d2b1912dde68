/*
 * Holds the view size, offset and scale of one render as public mutable fields. equals treats two
 * instances as equal only when all five fields match exactly.
 */
package com.cyvoria.eReader.viewer.ppdf;

public class RenderInfo
{
    public int view_width;
    
    public int view_height;
    
    public float x_point;
    
    public float y_point;
    
    public float scale;

    @Override
    public boolean equals(Object object)
    {
        boolean bValue = false;
        if (object instanceof RenderInfo)
        {
            // Floats are compared with ==, so a NaN field never matches, even on the same
            // instance.
            bValue = view_width == ((RenderInfo)object).view_width &&
                     view_height == ((RenderInfo)object).view_height &&
                     x_point == ((RenderInfo)object).x_point &&
                     y_point == ((RenderInfo)object).y_point &&
                     scale == ((RenderInfo)object).scale;
        }
        return bValue;
    }
}
