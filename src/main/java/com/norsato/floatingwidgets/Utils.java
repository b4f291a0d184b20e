/*
 * Flag test: true only when every bit of flag is set in input.
 */
package com.norsato.floatingwidgets;

public class Utils
{
    public static boolean isSet(int input, int flag)
    {
        return (input & flag) == flag;
    }
}
