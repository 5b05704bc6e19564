package com.renvovik.jassbajwa;

/** Styleable attribute arrays of the app's custom views. */
public final class ViewAttributes {

    public static final class Styleables {
        /** Indices: 0 fit (flags width=1, height=2), 1 heightRatio, 2 parentViewId, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
