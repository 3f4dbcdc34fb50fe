/*
 * Measures AspectRatioImageView showing a 200x100 bitmap to check how the aspectAdjust flags,
 * aspectWidthRatio and aspectRatioParent set its measured size. The attributes come from
 * Robolectric's AttributeSetBuilder. The view is either measured directly at exactly 300x300 or
 * laid out inside the activity's window.
 */
package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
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
     * A set-up activity gives the views a context, and gives the last test a window to lay the
     * view out in.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view showing a 200x100 image, measured in 300x300. */
    private AspectRatioImageView measure(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        return view;
    }

    private static Robolectric.AttributeSetBuilder adjust(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectAdjust, flags);
    }

    @Test
    public void sizesFromTheDrawableRatioForEachFlag() {
        // width: the offered 300 stays and the height follows the 2:1 image, 300 / 2 = 150.
        AspectRatioImageView width = measure(adjust("width").build());
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // height: the offered 300 stays as the height and the width becomes 300 * 2 = 600, beyond
        // the exact 300 offered.
        AspectRatioImageView height = measure(adjust("height").build());
        assertEquals(600, height.getMeasuredWidth());
        assertEquals(300, height.getMeasuredHeight());

        // With both flags the result matches width alone, 300x150.
        AspectRatioImageView both = measure(adjust("width|height").build());
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    @Test
    public void capsBySizeOfTheRatioParent() {
        // The parent is never measured; its size exists only in these 400x400 layout params.
        FrameLayout parent = new FrameLayout(activity);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, adjust("width")
                .addAttribute(R.attr.aspectWidthRatio, "0.5")
                .addAttribute(R.attr.aspectRatioParent, "@android:id/content")
                .build());
        // The id matches the @android:id/content reference in aspectRatioParent, so this
        // FrameLayout is the ancestor the view resolves.
        parent.setId(android.R.id.content);
        parent.addView(view);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));

        // The width stays as offered; the height follows the capped width of 400 * 0.5 = 200.
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdMatchingNoAncestorInAWindowCapsNothing() {
        // No ancestor of the view in the activity's window has the button1 id.
        AspectRatioImageView view = new AspectRatioImageView(activity, adjust("width")
                .addAttribute(R.attr.aspectWidthRatio, "0.5")
                .addAttribute(R.attr.aspectRatioParent, "@android:id/button1")
                .build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // setContentView puts the view in a window with 300x300 params, and idling the main looper
        // runs the layout pass that measures it.
        activity.setContentView(view, new FrameLayout.LayoutParams(300, 300));
        shadowOf(Looper.getMainLooper()).idle();

        // With no matching ancestor the 0.5 ratio caps nothing, so the plain width result of
        // 300x150 holds.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
