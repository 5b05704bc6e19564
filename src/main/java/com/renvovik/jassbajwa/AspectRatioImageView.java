package com.renvovik.jassbajwa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that can display a proportionally scaled version of a drawable given a height and/or width hint.
 *
 * If fitWidth is set, the view height is derived from the available width using the intrinsic aspect ratio of the drawable.
 * If fitHeight is set, the view width is derived from the available height in the same way. If both are set, the drawable
 * is scaled to the largest size that fits within both the available width and the available height.
 *
 * When a parent view id is given together with a width and/or height ratio other than 1.0, the available size is further
 * limited to that fraction of the matching ancestor view's size, minus this view's padding.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth; // if true the height is derived from the width using the drawable's aspect ratio
    private final boolean fitHeight; // if true the width is derived from the height using the drawable's aspect ratio

    private final int parentViewId; // if not -1, id of an ancestor view whose scaled size limits the size of this view
    private final double widthRatio; // ratio to use with parent view to calculate maximum width this view is allowed to scale
    private final double heightRatio; // ratio to use with parent view to calculate maximum height this view is allowed to scale

    /**
     * Create the AspectRatioImageView.
     *
     * @param context the context in which to create this control
     * @param attrs the collection of xml attributes
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // pull out our AspectRatioImageView's attribute values from the XML
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fitWidth and fitHeight are flag bits of a single attribute
        int fit = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
        // Flag value 1 selects fitWidth and 2 selects fitHeight, so a value of 3 turns on both and
        // the view takes the fit-within-both branch.
        fitWidth = ((fit & 1) == 1);
        fitHeight = ((fit & 2) == 2);

        // An id of -1 means no ancestor is named, and it also switches off the parent-based limit
        // in onMeasure.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // recycle the typed array now that we're done with it
        a.recycle();
    }

    /**
     * Overrides the dimension a parent has suggested for this view so that it matches
     * the aspect ratio of the drawable being displayed within this view.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // horizontal and vertical padding
        int wPadding = getPaddingLeft() + getPaddingRight();
        int hPadding = getPaddingTop() + getPaddingBottom();

        // initialize maximum height/width to exclude the size of padding
        double maxWidthDouble = MeasureSpec.getSize(widthMeasureSpec) - wPadding;
        // These start as the available content size; with an UNSPECIFIED spec the size may be 0,
        // which makes the fitted dimension 0 as well.
        double maxHeightDouble = MeasureSpec.getSize(heightMeasureSpec) - hPadding;

        // if height and width ratios provided then calculate off of parent, otherwise use existing max heights/width as maximums
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // look for the ancestor with the given id; the walk stops at the first parent that is not a view
            ViewParent viewParent = this.getParent();
            View parent = viewParent instanceof View ? (View) viewParent : null;
            // If no ancestor has the id, parent ends as null and the spec sizes stay the limits.
            while (parent != null) {
                if (parent.getId() == parentViewId) break;

                viewParent = parent.getParent();
                parent = viewParent instanceof View ? (View) viewParent : null;
            }

            // if we have a parent, we calculate the maximum width/height base on the scaled width of the parent for this view to use
            if (parent != null) {
                ViewGroup.LayoutParams params = parent.getLayoutParams();
                if (params != null) {
                    double maxHeightDoubleParent;
                    double maxWidthDoubleParent;

                    // A fixed layout size is used when there is one; MATCH_PARENT and WRAP_CONTENT
                    // are negative, so those fall back to the measured size, which may still be 0
                    // before the ancestor is measured. Example: width 400 at ratio 0.5 with 20
                    // padding gives 180.
                    if (params.width > 0) maxWidthDoubleParent = (params.width * widthRatio) - wPadding;
                    else maxWidthDoubleParent = (parent.getMeasuredWidth() * widthRatio) - wPadding;

                    if (params.height > 0) maxHeightDoubleParent = (params.height * heightRatio) - hPadding;
                    else maxHeightDoubleParent = (parent.getMeasuredHeight() * heightRatio) - hPadding;

                    // A parent limit can only shrink the maximum, and a non-positive limit is
                    // ignored, so the view never grows past what its own spec allows.
                    if (maxHeightDoubleParent > 0 && maxHeightDouble > maxHeightDoubleParent) maxHeightDouble = maxHeightDoubleParent;
                    if (maxWidthDoubleParent > 0 && maxWidthDouble > maxWidthDoubleParent) maxWidthDouble = maxWidthDoubleParent;
                }
            }
        }

        Drawable d = this.getDrawable();

        // Without a drawable there is no aspect ratio to follow, so normal ImageView measuring
        // applies.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else if (fitWidth && fitHeight) {
            double intrinsicWidth = d.getIntrinsicWidth();
            double intrinsicHeight = d.getIntrinsicHeight();

            // Drawables without an intrinsic size report -1, which would give a negative or
            // infinite scale, so they are measured normally.
            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                double widthProportionScalar = Math.abs(maxWidthDouble / intrinsicWidth);
                double heightProportionScalar = Math.abs(maxHeightDouble / intrinsicHeight);

                // The smaller scale keeps both sides inside their limits. Example: a 100x50
                // drawable in 300x100 gives scales 3 and 2; using 2 yields 200x100.
                double scalar = Math.min(widthProportionScalar, heightProportionScalar);

                double width = intrinsicWidth * scalar;
                double height = intrinsicHeight * scalar;

                // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is added
                // back because the limits excluded it.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(width + 0.5) + wPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(height + 0.5) + hPadding, MeasureSpec.EXACTLY)
                        );
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else if (fitWidth) {
            double intrinsicWidth = d.getIntrinsicWidth();

            if (intrinsicWidth > 0) {
                double intrinsicHeight = d.getIntrinsicHeight();

                // The width spec passes through unchanged and only the height is forced. Example:
                // a 200x100 drawable with a 300 maximum width gives a 150 height, plus padding.
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)((maxWidthDouble * intrinsicHeight / intrinsicWidth) + 0.5f) + hPadding, MeasureSpec.EXACTLY)
                );
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else if (fitHeight) {
            double intrinsicHeight = d.getIntrinsicHeight();

            if (intrinsicHeight > 0) {
                double intrinsicWidth = d.getIntrinsicWidth();

                // This mirrors the fitWidth case: the height spec is kept and the width is forced
                // from the maximum height.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)((maxHeightDouble * intrinsicWidth / intrinsicHeight) + 0.5f) + wPadding, MeasureSpec.EXACTLY),
                        heightMeasureSpec
                );
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
