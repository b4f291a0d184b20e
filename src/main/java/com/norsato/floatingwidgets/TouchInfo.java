package com.norsato.floatingwidgets;

/**
 * Touch state of one window: where the current gesture started and last was, whether it drags,
 * and the size and scale figures of a resize or pinch.
 */
public class TouchInfo
{
    public int firstX, firstY, lastX, lastY;
    public boolean moving;
    public float ratio;
    public double scale, dist;
    public int firstWidth, firstHeight;
}
