/*
 * Image view that sizes itself from its drawable's intrinsic aspect ratio. The constructor reads
 * from XML attributes which dimension to match, an optional ancestor id, and width and height
 * fractions. onMeasure first narrows the available content width and height to those fractions of
 * the ancestor's size. It then derives the other dimension, or both, from the drawable and hands
 * EXACTLY specs to ImageView's own measuring. With no drawable, or a non-positive intrinsic size
 * for the matched dimension, measuring is left entirely to ImageView with the original specs.
 */
package com.calrovio.freeringtonemetalgearsolid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute; the TypedArray must be recycled once
        // every attribute has been read, as done below.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch is a bit mask: bit 1 sets matchWidth and bit 2 sets matchHeight. With both
        // set (3), the whole drawable is fitted inside the available box.
        matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // -1 means no ancestor was given, and onMeasure then skips the ancestor limit.
        ratioParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, -1);
        // Both ratios default to 1.0; if both stay 1.0, the ancestor lookup is skipped even when
        // an id is set.
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        attributes.recycle();
    }

    @Override
    @SuppressWarnings("SuspiciousNameCombination")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are used; the spec modes are not checked, so the given size is the
        // starting bound whatever the mode.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizPadding = getPaddingLeft() + getPaddingRight();
        int vertPadding = getPaddingTop() + getPaddingBottom();
        boolean superMeasured = false;
        // These bounds exclude padding; padding is added back when the final specs are built.
        double maxDimensionForWidth = widthSize - horizPadding;
        double maxDimensionForHeight = heightSize - vertPadding;

        // Limit the available space to a fraction of the size of the given ancestor view.
        if (ratioParentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == ratioParentId) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive explicit layout width wins; MATCH_PARENT, WRAP_CONTENT or 0
                        // fall back to the ancestor's last measured width. Example: measured width
                        // 1000, widthRatio 0.5, horizontal padding 20 gives a bound of 480.
                        double parentWidth = layoutParams.width > 0 ? layoutParams.width : parent.getMeasuredWidth();
                        double newMaxWidth = parentWidth * widthRatio - horizPadding;
                        double newMaxHeight = layoutParams.height > 0 ? layoutParams.height * heightRatio - vertPadding :
                                parent.getMeasuredHeight() * heightRatio - vertPadding;
                        // The ancestor can only tighten the bounds. A non-positive result, for
                        // example from a not-yet-measured ancestor, or a larger result is ignored.
                        if (newMaxWidth > 0 && maxDimensionForWidth > newMaxWidth) {
                            maxDimensionForWidth = newMaxWidth;
                        }
                        if (newMaxHeight > 0 && maxDimensionForHeight > newMaxHeight) {
                            maxDimensionForHeight = newMaxHeight;
                        }
                    }
                    // The search stops at the first ancestor with a matching id, even if it has no
                    // layout params.
                    break;
                }
                // The walk ends when the next parent is not a View, for example at the view root.
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            int roundedDimension;
            double intrinsicWidth;
            double intrinsicHeight;
            double newMeasuredDimension;
            // The whole drawable must fit, so the smaller scale factor wins. Example: bounds
            // 400x300 and drawable 200x100 give factors 2 and 3. The factor 2 yields content of
            // 400x200, plus padding.
            if (matchWidth && matchHeight) {
                intrinsicWidth = drawable.getIntrinsicWidth();
                intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double widthScaleFactor = Math.abs(maxDimensionForWidth / intrinsicWidth);
                    double heightScaleFactor = Math.abs(maxDimensionForHeight / intrinsicHeight);
                    double scaleFactor = Math.min(widthScaleFactor, heightScaleFactor);
                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * scaleFactor + 0.5) + horizPadding, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * scaleFactor + 0.5) + vertPadding, MeasureSpec.EXACTLY);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    superMeasured = true;
                }
            } else if (matchWidth && (intrinsicWidth = drawable.getIntrinsicWidth()) > 0) {
                newMeasuredDimension = maxDimensionForWidth * drawable.getIntrinsicHeight() / intrinsicWidth;
                roundedDimension = (int) (0.5 + newMeasuredDimension);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(roundedDimension + vertPadding, MeasureSpec.EXACTLY);
            } else if (matchHeight && (intrinsicHeight = drawable.getIntrinsicHeight()) > 0) {
                newMeasuredDimension = maxDimensionForHeight * drawable.getIntrinsicWidth() / intrinsicHeight;
                roundedDimension = (int) (0.5 + newMeasuredDimension);
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(roundedDimension + horizPadding, MeasureSpec.EXACTLY);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                superMeasured = true;
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            superMeasured = true;
        }

        // Branches that rewrote the specs measure here with them, so ImageView's onMeasure runs
        // exactly once per pass.
        if (!superMeasured) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
