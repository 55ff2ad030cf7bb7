/*
 * Measures an ImageView so that its content keeps the drawable's proportions. The constructor
 * reads the layout attributes once into final fields: a two-bit adjust mask, an optional ancestor
 * id and a width and height ratio. onMeasure takes the content box from the measure specs, may
 * shrink it to a fraction of a chosen ancestor's size, and then either fits the drawable inside
 * both bounds or derives one side from the other. It hands the result to ImageView.onMeasure as
 * exact specs, and falls back to a plain measure when there is no drawable or no usable intrinsic
 * size.
 */
package com.elmemex.laguvirgounbukti;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link ImageView} that adjusts width and height to preserve the image's
 * aspect (width/height) ratio. Width can be expanded to match height, or vice
 * versa, or other options. You can also specify width and height ratios,
 * relative to a specified parent View.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Both come from one adjust attribute read as a bit mask: bit value 1 sets adjustWidth and 2
     * sets adjustHeight, so 3 sets both and the default 0 sets neither.
     */
    private final boolean adjustWidth, adjustHeight;

    /**
     * Holds -1 when no ratioParent attribute is given, which turns off the ancestor lookup in
     * onMeasure.
     */
    private final int ratioParentId;

    /**
     * Both default to 1, and the ancestor is only consulted when at least one of them differs from
     * 1.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attributes, final int defaultStyle) {
        super(context, attributes, defaultStyle);
        final TypedArray ta = context.obtainStyledAttributes(attributes, R.styleable.AspectRatioImageView,
                defaultStyle, 0);
        adjustWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        ratioParentId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        ta.recycle();
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // These are the spec sizes minus padding, whatever the spec mode, so they can be negative
        // when padding exceeds the spec size.
        double maxWidth = MeasureSpec.getSize(widthSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightSpec) - paddingHeight;

        // Walks up from the direct parent to the first ancestor whose id matches.
        if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View parentView = (View) getParent();

            while (parentView != null) {
                if (parentView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();


                    if (params != null) {
                        double width;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those fall back to the ancestor's last
                        // measured width.
                        if (params.width > 0) {
                            width = (params.width * widthRatio) - paddingWidth;
                        } else {
                            // Example: measured width 400, widthRatio 0.5 and padding 20 give 180;
                            // before the ancestor's first measure this is negative and is ignored
                            // below.
                            width = (parentView.getMeasuredWidth() * widthRatio) - paddingWidth;
                        }
                        double height;
                        if (params.height > 0) {
                            height = (params.height * heightRatio) - paddingHeight;
                        } else {
                            height = (parentView.getMeasuredHeight() * heightRatio) - paddingHeight;
                        }
                        // The ancestor's share can only shrink the available size, never enlarge
                        // it.
                        if (width > 0 && maxWidth > width) {
                            maxWidth = width;
                        }
                        if (height > 0 && maxHeight > height) {
                            maxHeight = height;
                        }
                    }

                    // The walk stops at the first match, even when its layout params are null.
                    break;
                }

                // Above the root view the parent is no View, and the walk ends there.
                parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
            }
        }

        final Drawable matchedDrawable = getDrawable();
        if (matchedDrawable != null) {
            if (adjustWidth && adjustHeight) {
                final double matchedWidth = matchedDrawable.getIntrinsicWidth();
                final double matchedHeight = matchedDrawable.getIntrinsicHeight();
                if (matchedWidth > 0 && matchedHeight > 0) {
                    // Uses the smaller of the two scale factors so the image fits both bounds: a
                    // 300x300 box and a 200x100 drawable give 1.5 and 3, so 1.5 and a 300x150
                    // result.
                    double adjustRatio = Math.abs(maxWidth / matchedWidth);
                    adjustRatio = Math.min(adjustRatio, Math.abs(maxHeight / matchedHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel; padding is added
                    // back after scaling.
                    final int newWidth = (int) ((adjustRatio * matchedWidth) + 0.5) + paddingWidth;
                    final int newHeight = (int) ((adjustRatio * matchedHeight) + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (adjustWidth) {
                final double matchedWidth = matchedDrawable.getIntrinsicWidth();
                if (matchedWidth > 0) {
                    // With only bit 1 set, the width spec is kept and the height follows from it:
                    // a 300 wide box and a 200x100 drawable give 150 plus vertical padding.
                    final int newHeight = (int) ((maxWidth * matchedDrawable.getIntrinsicHeight() / matchedWidth) + 0.5)
                            + paddingHeight;
                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else if (adjustHeight) {
                final double matchedHeight = matchedDrawable.getIntrinsicHeight();
                if (matchedHeight > 0) {
                    // The mirror case: the height spec is kept and the width follows, e.g. 300
                    // high with 200x100 gives 600 plus horizontal padding.
                    final int newWidth = (int) ((maxHeight * matchedDrawable.getIntrinsicWidth() / matchedHeight) + 0.5)
                            + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), heightSpec);
                } else {
                    super.onMeasure(widthSpec, heightSpec);
                }
            } else {
                // Neither flag set, so the view measures like a plain ImageView.
                super.onMeasure(widthSpec, heightSpec);
            }
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }

    }

}
