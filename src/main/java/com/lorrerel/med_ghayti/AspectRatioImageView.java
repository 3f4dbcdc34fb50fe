/*
 * Image view that sizes itself to keep its drawable's aspect ratio. The constructor reads the
 * styled attributes once: which dimensions to adjust, and an optional ancestor id with width and
 * height ratios. onMeasure takes the content space from the incoming specs and may shrink it to a
 * fraction of that ancestor's size. It then derives the adjusted dimension or dimensions from the
 * drawable's intrinsic size and passes EXACTLY specs to ImageView.
 */
package com.lorrerel.med_ghayti;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean widthAdjusted;
    private final boolean heightAdjusted;
    private final double heightRatio;
    private final double widthRatio;
    /**
     * NO_ID turns off the ancestor cap.
     */
    private final int ratioParentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray arr = context.obtainStyledAttributes(attrs, AppStyleables.Styleable.AspectRatioImageView, defStyle, 0);
        // One int attribute holds both flags: 1 adjusts width, 2 adjusts height, 3 adjusts both.
        widthAdjusted = (arr.getInt(0, 0) & 0x01) == 1;
        heightAdjusted = (arr.getInt(0, 0) & 0x02) == 2;
        ratioParentId = arr.getResourceId(2, View.NO_ID);
        widthRatio = arr.getFloat(3, 1.0f);
        heightRatio = arr.getFloat(1, 1.0f);
        arr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();

        double actualWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double actualHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        if (ratioParentId != ImageView.NO_ID) {
            // When both ratios are 1.0 the ancestor search is skipped entirely.
            if (widthRatio != 1.0 || heightRatio != 1.0) {
                View view = getParent() instanceof View ? (View) getParent() : null;
                // Walks up the parent chain until the first view with the matching id, or until a
                // parent is not a View.
                while (view != null) {
                    if (view.getId() == ratioParentId) {
                        ViewGroup.LayoutParams lp = view.getLayoutParams();
                        if (lp != null) {
                            // An explicit positive layout size wins over the measured size; an
                            // ancestor not yet measured gives 0 and then fails the > 0 check.
                            // Example: ancestor width 400, widthRatio 0.5, padding 20 gives 180.
                            double potentialWidth = lp.width > 0 ? lp.width : view.getMeasuredWidth();
                            potentialWidth = potentialWidth * widthRatio - paddingH;

                            double potentialHeight = lp.height > 0 ? lp.height : view.getMeasuredHeight();
                            potentialHeight = potentialHeight * heightRatio - paddingV;

                            // The cap only shrinks the space, never grows it; with the example
                            // above, an actual width of 300 becomes 180.
                            if (potentialWidth > 0 && actualWidth > potentialWidth) {
                                actualWidth = potentialWidth;
                            }

                            if (potentialHeight > 0 && actualHeight > potentialHeight) {
                                actualHeight = potentialHeight;
                            }
                        }
                        break;
                    }

                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
            }
        }

        Drawable d = getDrawable();
        if(d != null){
            if (widthAdjusted && heightAdjusted) {
                double intrinsicWidth = (double) d.getIntrinsicWidth();
                double intrinsicHeight = (double) d.getIntrinsicHeight();
                // A drawable without an intrinsic size (for example, a negative value) falls back
                // to the normal ImageView measurement.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double widthScale = Math.abs(actualWidth / intrinsicWidth);
                    double heightScale = Math.abs(actualHeight / intrinsicHeight);
                    // The smaller scale keeps the image inside both limits. Example: 300x300 space
                    // and a 200x100 drawable give scales 1.5 and 3, so scale 1.5 yields 300x150.
                    double scale = Math.min(widthScale, heightScale);

                    // height to fit image
                    int height = (int) ((scale * intrinsicHeight) + 0.5);
                    // width to fit image
                    int width = (int) ((scale * intrinsicWidth) + 0.5);

                    // Padding is added back because measure specs cover the whole view, not just
                    // its content.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height + paddingV, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (widthAdjusted) {
                double intrinsicWidth = (double) d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = (double) d.getIntrinsicHeight();

                    // height to fit image
                    int height = (int) ((actualWidth * intrinsicHeight / intrinsicWidth) + 0.5);

                    // The width spec is passed through unchanged. Example: a width of 300 and a
                    // 200x100 drawable give a height of 150, plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + paddingV, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (heightAdjusted) {
                double intrinsicHeight = (double) d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = (double) d.getIntrinsicWidth();
                    // Mirror of the width case. Example: a height of 150 and a 200x100 drawable
                    // give a width of 300.
                    int width = (int) ((actualHeight * intrinsicWidth / intrinsicHeight) + 0.5);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(width + paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // With neither flag set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
