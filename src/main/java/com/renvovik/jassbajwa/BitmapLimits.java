package com.renvovik.jassbajwa;

/** The largest bitmap size the hardware canvas can draw, recorded by MaxTextureSizeLinearLayout. */
public final class BitmapLimits {
    /**
     * Both are 0 until a value has been stored.
     */
    public static int maxWidth;
    public static int maxHeight;
}
