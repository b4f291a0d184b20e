package com.norsato.floatingwidgets;

/**
 * Bit flags that a service returns from getFlags to choose each window's behaviour. Every flag is
 * a distinct bit, so they combine with | and are tested with Utils.isSet.
 */
public class WindowFlags
{
    public static final int FLAG_DECORATION_SYSTEM = 1;
    public static final int FLAG_BODY_MOVE_ENABLE = 1 << 1;
    public static final int FLAG_WINDOW_HIDE_ENABLE = 1 << 2;
    public static final int FLAG_WINDOW_BRING_TO_FRONT_ON_TOUCH = 1 << 3;
    public static final int FLAG_WINDOW_BRING_TO_FRONT_ON_TAP = 1 << 4;
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 5;
    public static final int FLAG_WINDOW_ASPECT_RATIO_ENABLE = 1 << 6;
    public static final int FLAG_WINDOW_PINCH_RESIZE_ENABLE = 1 << 7;
    public static final int FLAG_WINDOW_FOCUSABLE_DISABLE = 1 << 8;
    public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 9;
    public static final int FLAG_FIX_COMPATIBILITY_ALL_DISABLE = 1 << 10;
    public static final int FLAG_ADD_FUNCTIONALITY_ALL_DISABLE = 1 << 11;
    public static final int FLAG_ADD_FUNCTIONALITY_RESIZE_DISABLE = 1 << 12;
}
