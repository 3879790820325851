/*
 * An image view that sizes itself to keep its drawable's aspect ratio. The constructor reads XML
 * attributes: which side or sides to derive, an optional ancestor id, and width and height
 * fractions of that ancestor. onMeasure subtracts padding from the offered sizes and may cap them
 * to a fraction of that ancestor. It then builds EXACTLY measure specs from the drawable's
 * intrinsic size. Whenever a case cannot be computed, it falls back to the plain ImageView
 * measurement.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * With only matchWidth, the offered width is kept and the height is derived from it. With only
     * matchHeight, the reverse happens. With both, the image is fitted inside both limits. With
     * neither, no aspect handling is applied.
     */
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * These are fractions of the chosen ancestor's size and are used only as upper limits. They
     * default to 1.0.
     */
    private final double heightRatio;
    private final double widthRatio;
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch is a bit set: bit value 1 selects matchWidth and bit value 2 selects
        // matchHeight, so 3 enables both. A missing value of 0 enables neither.
        this.matchWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        this.matchHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        // A parentId of View.NO_ID, or both ratios left at 1.0, disables the ancestor cap below.
        this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, View.NO_ID);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1.0f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight, 1.0f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureSpec.getMode(widthMeasureSpec);
        MeasureSpec.getMode(heightMeasureSpec);
        MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // Limit the available space to a fraction of the size of the ancestor with the given id
        if (parentId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d)) {
            ViewParent parent = getParent();
            // Walks up from the direct parent to the nearest ancestor whose id matches. The loop
            // ends without a cap when it reaches a parent that is not a View, such as the root of
            // the hierarchy.
            while (true) {
                View view = parent instanceof View ? (View) parent : null;
                if (view == null) {
                    break;
                }
                if (view.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed size in pixels. Otherwise, for
                        // example with match_parent or wrap_content, the ancestor's last measured
                        // width is used. Example: width 400, ratio 0.5, padding 20 gives
                        // 400*0.5-20 = 180.
                        double maxWidth = (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth()) * widthRatio
                                - horizontalPadding;
                        double maxHeight;
                        if (layoutParams.height > 0) {
                            maxHeight = layoutParams.height * heightRatio - verticalPadding;
                        } else {
                            maxHeight = view.getMeasuredHeight() * heightRatio - verticalPadding;
                        }
                        // A non-positive limit, for example from an ancestor not yet measured,
                        // leaves the space untouched. The cap only ever shrinks the space, never
                        // grows it.
                        if (maxWidth > 0.0d && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0d && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    break;
                }
                parent = view.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (matchWidth && matchHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicWidth > 0.0d && intrinsicHeight > 0.0d) {
                    // The smaller scale makes the image fit both sides. Example: intrinsic 200x100
                    // and available 300x300 give min(1.5, 3.0) = 1.5, so the content is 300x150
                    // before padding is added back.
                    double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * scale) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * scale) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
                // Drawables without an intrinsic size report -1, so no ratio exists and the
                // default measurement is used.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (matchWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    // The width spec passes through unchanged and only the height is forced.
                    // Example: available width 300 and intrinsic 200x100 give 0.5+300*100/200 =
                    // 150.5, which casts to 150, plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (0.5d + availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth)) + verticalPadding, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            if (matchHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    // This mirrors the matchWidth case. Example: available height 150 and
                    // intrinsic 200x100 give 0.5+150*200/100 = 300.5, which casts to 300, plus
                    // horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (0.5d + availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
