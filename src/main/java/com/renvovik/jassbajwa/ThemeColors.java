package com.renvovik.jassbajwa;

import android.content.Context;

/** The theme's default text colour and a printable name for a colour (the share text's fallback). */
public final class ThemeColors {

    /** The default colour of the theme's android:textColorPrimary. */
    public static int getDefaultTextColor(Context context) {
        return ThemeAttrs.getColor(context, android.R.attr.textColorPrimary);
    }

    /** The colour's name as "#RRGGBB". */
    public static String getColorName(Context context, int color) {
        // Alpha is dropped: 0x80FF8800 gives "#FF8800". The context is not used.
        return String.format("#%06X", color & 0xFFFFFF);
    }
}
