/*
 * Measures AspectRatioImageView with an exact 300x300 spec around a 200x100 drawable, so the
 * drawable's 2:1 ratio decides the other side. A second case gives the view an ancestor id and a
 * width fraction, and its width then comes from that 400-pixel ancestor instead of the spec.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The view as a layout would inflate it, with a 200x100 drawable, inside a 400x400 ancestor,
     * measured in 300x300 pixels.
     */
    private static AspectRatioImageView measure(Activity activity, AttributeSet attrs) {
        // Built with an AttributeSet, as a layout inflater builds it, so the custom attributes
        // reach the constructor.
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor carries R.id.recycler, the id the second case names in aspectRatioParent;
        // the view sits one level below it, inside parent.
        ancestor.setId(R.id.recycler);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view);
        ancestor.addView(parent);
        // Only view is measured here, so the ancestor is never laid out; its 400 pixels exist only
        // as these layout params.
        new FrameLayout(activity).addView(ancestor, new FrameLayout.LayoutParams(400, 400));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void sizesItselfToTheDrawableRatioCappedByTheAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AttributeSet widthFollows = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width").build();
        AspectRatioImageView view = measure(activity, widthFollows);
        // With aspectMatch=width, the width takes the full 300 and the height follows the
        // drawable: 300 / 2 = 150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Half the width of the 400-pixel ancestor: 200 wide, so 100 high.
        AttributeSet capped = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width|height")
                .addAttribute(R.attr.aspectRatioParent, "@id/recycler")
                .addAttribute(R.attr.aspectRatioWidth, "0.5")
                .build();
        view = measure(activity, capped);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
