/*
 * LinearLayout that reads the canvas's maximum bitmap width and height during its first draw,
 * stores them in BitmapLimits, then turns its own drawing off again.
 */
package com.renvovik.jassbajwa;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw() by default. Clearing the flag lets the first draw reach onDraw().
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only a hardware-accelerated canvas is read. Otherwise BitmapLimits keeps whatever values
        // it already holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            BitmapLimits.maxWidth = canvas.getMaximumBitmapWidth();
            BitmapLimits.maxHeight = canvas.getMaximumBitmapHeight();
        }
        // the limits only need to be read on the first draw
        setWillNotDraw(true);
    }
}
