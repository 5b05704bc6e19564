package com.renvovik.jassbajwa;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.SparseArray;

/**
 * Reads theme attributes. getTheme builds a theme (the context's theme with a style on top) and
 * hands back an int handle, its style id, which the Context-free colour lookups take.
 */
public final class ThemeAttrs {
    /**
     * Themes are held by handle, which is the style id. A second getTheme with the same id
     * replaces the entry. The map is static, so entries stay for the life of the process.
     */
    private static final SparseArray<Resources.Theme> themes = new SparseArray<Resources.Theme>();

    /** The resource id an attribute of the context's theme refers to, or 0 if it is unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** Builds the context's theme with the style themeResId applied on top; returns the handle. */
    public static int getTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // With force set, the style's values override those copied from the context's theme.
        theme.applyStyle(themeResId, true);
        themes.put(themeResId, theme);
        return themeResId;
    }

    /** The theme's colour for controls and text on it (android:textColorPrimary). */
    public static int getThemeColor(int theme) {
        // The handle must come from getTheme. An unset attribute gives black.
        TypedArray a = themes.get(theme).obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /** A dimmer colour for "off" states: color with its alpha scaled by the theme's android:disabledAlpha. */
    public static int getTintedColor(int theme, int color) {
        TypedArray a = themes.get(theme).obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only alpha changes: 0xFF336699 with disabledAlpha 0.5 gives 255 * 0.5 = 127.5, which
        // rounds to 128 (0x80), so the result is 0x80336699.
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    /** A colour attribute of the context's theme, or -1 if it is unset. */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // -1 is also opaque white (0xFFFFFFFF), so a theme that sets white reads the same as an
        // unset one.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
