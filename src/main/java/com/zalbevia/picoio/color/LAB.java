/*
 * Holds one CIELAB colour, turns it into an sRGB colour int, and prints it in the form the tests
 * expect.
 */
package com.zalbevia.picoio.color;

import android.graphics.Color;
import android.graphics.ColorSpace;

public final class LAB
{
    private final float _l;
    private final float _a;
    private final float _b;

    public LAB(float l, float a, float b)
    {
        _l = l;
        _a = a;
        _b = b;
    }

    // As an ARGB int, clamped to sRGB.
    public int getColor()
    {
        // One-argument connect targets sRGB, giving 0-to-1 components as the float form of
        // Color.rgb expects.
        float[] rgb = ColorSpace.connect(ColorSpace.get(ColorSpace.Named.CIE_LAB)).transform(_l, _a, _b);
        return Color.rgb(rgb[0], rgb[1], rgb[2]);
    }

    @Override
    public String toString()
    {
        return "LAB(" + _l + ", " + _a + ", " + _b + ")";
    }
}
