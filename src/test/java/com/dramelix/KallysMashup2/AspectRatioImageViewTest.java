package com.dramelix.KallysMashup2;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** A view showing a 400x200 drawable, measured in the given exact space. */
    private static AspectRatioImageView measure(String adjust, String widthRatio, int width, int height) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (adjust != null) {
            attrs.addAttribute(R.attr.aspectAdjust, adjust);
        }
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.aspectWidthRatio, widthRatio).addAttribute(R.attr.aspectRatioTarget, "@id/photo");
        }
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(400);
        drawable.setIntrinsicHeight(200);
        view.setImageDrawable(drawable);

        // the ancestor the ratio is taken of: 1000 px wide
        FrameLayout target = new FrameLayout(RuntimeEnvironment.getApplication());
        target.setId(R.id.photo);
        target.setLayoutParams(new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
        target.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertMeasured(int width, int height, AspectRatioImageView view) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void sizesItselfByItsFlagsAndRatios() {
        // both: fitted inside at the drawable's ratio
        assertMeasured(300, 150, measure("width|height", null, 300, 300));
        // width: the height follows the given width
        assertMeasured(300, 150, measure("width", null, 300, 50));
        // height: the width follows the given height
        assertMeasured(200, 100, measure("height", null, 900, 100));
        // none: a plain ImageView keeps the exact space
        assertMeasured(300, 300, measure(null, null, 300, 300));
        // a ratio of the target ancestor's width caps the space: 0.5 * 1000
        assertMeasured(500, 250, measure("width|height", "0.5", 800, 800));
    }
}
