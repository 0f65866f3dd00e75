/*
 * ImageView that reads flags, ratios and an ancestor id from XML once in its constructor and uses
 * them in onMeasure. Measuring first lowers the available content size to a matching ancestor's
 * size times the ratios, but only when an ancestor id is set and a ratio differs from 1. When a
 * drawable with positive intrinsic size is set, it then fixes the width, the height or both from
 * the drawable's aspect ratio. Without a drawable, flags or usable intrinsic size, it measures
 * like a plain ImageView.
 */
package com.selvilia.bird.sounds.appsmix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView subclass that can size the view depending on the size of its parent and/or the aspect
 * ratio of its image.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * Both ratios default to 1, and when both are 1 the ancestor is not looked up at all.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * A value of -1 turns off the ancestor cap.
     */
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray ar =
                context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Flag 0x1 derives the height from the width, flag 0x2 derives the width from the height,
        // and both fit the image inside both bounds.
        useWidthRatio =
                (ar.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x1) == 0x1;
        useHeightRatio =
                (ar.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 0x2) == 0x2;
        // parentId should be -1 or a valid id
        parentId = ar.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = ar.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = ar.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        ar.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes below exclude padding, and padding is added back when the exact specs are
        // built.
        final int xPad = getPaddingLeft() + getPaddingRight();
        final int yPad = getPaddingTop() + getPaddingBottom();
        double usedWidthSize = MeasureSpec.getSize(widthMeasureSpec) - xPad;
        double usedHeightSize = MeasureSpec.getSize(heightMeasureSpec) - yPad;

        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent v = getParent();
            // Walks up from the direct parent and stops at the first ancestor whose id equals
            // parentId, or at a null parent.
            do {
                View parentView = (View) v;
                if (parentView == null) {
                    break;
                }
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams vp = parentView.getLayoutParams();
                    if (vp != null) {
                        double parentWidth;
                        // A fixed layout width is used first. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so they fall back to the last measured width, which is 0 if
                        // the ancestor has not been measured yet.
                        if (vp.width > 0) {
                            parentWidth = vp.width;
                        } else {
                            parentWidth = parentView.getMeasuredWidth();
                        }
                        // Example: a 400 px ancestor with widthRatio 0.5 and 20 px of horizontal
                        // padding gives a cap of 180.
                        parentWidth = parentWidth * widthRatio - xPad;
                        double parentHeight;
                        if (vp.height > 0) {
                            parentHeight = vp.height * heightRatio - yPad;
                        } else {
                            parentHeight = parentView.getMeasuredHeight() * heightRatio - yPad;
                        }
                        // A cap only lowers the size, and a cap of 0 or less is ignored.
                        if (parentWidth > 0 && usedWidthSize > parentWidth) {
                            usedWidthSize = parentWidth;
                        }
                        if (parentHeight > 0 && usedHeightSize > parentHeight) {
                            usedHeightSize = parentHeight;
                        }
                    }
                    break;
                }
                v = parentView.getParent();
            } while (true);
        }

        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (useWidthRatio && useHeightRatio) {
            final double dw = d.getIntrinsicWidth();
            final double dh = d.getIntrinsicHeight();
            // Drawables that report no intrinsic size, as -1 or 0, skip this and measure normally.
            // Example: a 100x50 drawable with 300x300 available gives scale min(3, 6) = 3, so the
            // result is 300x150 plus padding.
            if (dw > 0 && dh > 0) {
                final double scale = Math.min(Math.abs(usedWidthSize / dw), Math.abs(usedHeightSize / dh));
                // Adding 0.5 before the int cast rounds to the nearest pixel.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) ((dw * scale) + 0.5) + xPad, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) ((dh * scale) + 0.5) + yPad, MeasureSpec.EXACTLY)
                );
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (useWidthRatio) {
            final double dw = d.getIntrinsicWidth();
            if (dw > 0) {
                // The width spec passes through unchanged. Example: a 200x100 drawable with 300 px
                // of usable width gets a height of 100*300/200 = 150 px plus vertical padding.
                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(
                                (int) ((d.getIntrinsicHeight() * usedWidthSize / dw) + 0.5) + yPad, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (useHeightRatio) {
            final double dh = d.getIntrinsicHeight();
            if (dh > 0) {
                // Example: a 200x100 drawable with 50 px of usable height gets a width of
                // 200*50/100 = 100 px plus horizontal padding, while the height spec passes
                // through unchanged.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec(
                                (int) ((d.getIntrinsicWidth() * usedHeightSize / dh) + 0.5) + xPad, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
