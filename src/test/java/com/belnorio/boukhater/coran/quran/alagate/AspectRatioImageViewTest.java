/*
 * Checks how AspectRatioImageView sizes itself from its drawable's intrinsic size under the
 * attributes aspectMode, ratioAncestor, widthRatio and heightRatio. Each view is built from a
 * Robolectric attribute set with only the attributes a case passes, then measured directly with
 * chosen MeasureSpecs. The cases cover a drawable alone, a drawable capped by an ancestor found by
 * id, and no drawable at all.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Null arguments leave their attribute out of the set. A width of 0 or less sets no drawable,
     * so the view measures as if empty; otherwise a ShapeDrawable supplies the intrinsic size w by
     * h.
     */
    private AspectRatioImageView view(String mode, String ancestor, String widthRatio, String heightRatio, int w, int h)
    {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (mode != null) builder.addAttribute(R.attr.aspectMode, mode);
        if (ancestor != null) builder.addAttribute(R.attr.ratioAncestor, ancestor);
        if (widthRatio != null) builder.addAttribute(R.attr.widthRatio, widthRatio);
        if (heightRatio != null) builder.addAttribute(R.attr.heightRatio, heightRatio);
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        if (w > 0)
        {
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(w);
            drawable.setIntrinsicHeight(h);
            view.setImageDrawable(drawable);
        }
        return view;
    }

    private static int exactly(int size)
    {
        // Builds an EXACTLY spec, so the view must take that size on the axis.
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void sizesFromTheDrawable()
    {
        // A 100x50 drawable is twice as wide as high. An exact width of 300 gives 300 / 2 = 150
        // high, well under the AT_MOST bound of 1000.
        AspectRatioImageView heightFromWidth = view("heightFromWidth", null, null, null, 100, 50);
        heightFromWidth.measure(exactly(300), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, heightFromWidth.getMeasuredWidth());
        assertEquals(150, heightFromWidth.getMeasuredHeight());

        // The same 100x50 drawable the other way: an exact height of 200 gives 200 * 2 = 400 wide,
        // within the 1000 bound.
        AspectRatioImageView widthFromHeight = view("widthFromHeight", null, null, null, 100, 50);
        widthFromHeight.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(200));
        assertEquals(400, widthFromHeight.getMeasuredWidth());
        assertEquals(200, widthFromHeight.getMeasuredHeight());

        // With both modes and a 400x400 exact box, a 200x100 drawable keeps the full width, and
        // the height is derived as 400 / 2 = 200.
        AspectRatioImageView fitBoth = view("heightFromWidth|widthFromHeight", null, null, null, 200, 100);
        fitBoth.measure(exactly(400), exactly(400));
        assertEquals(400, fitBoth.getMeasuredWidth());
        assertEquals(200, fitBoth.getMeasuredHeight());
    }

    @Test
    public void theAncestorCapsTheSizeLessThePadding()
    {
        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.scrollview);
        // Only the layout params give the ancestor's width of 1000; the ancestor itself is never
        // measured.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.WRAP_CONTENT));
        AspectRatioImageView capped = view("heightFromWidth", "@id/scrollview", "0.5", "1", 100, 50);
        capped.setPadding(10, 10, 10, 10);
        // The view goes under the ancestor before measuring, since the cap is taken from the
        // ancestor that has the scrollview id.
        ancestor.addView(capped);
        capped.measure(exactly(800), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST));
        // 1000 * 0.5 - 20 = 480 wide content, so 240 high plus the padding
        assertEquals(260, capped.getMeasuredHeight());

        // Both ratios 1: the ancestor is ignored
        AspectRatioImageView uncapped = view("heightFromWidth", "@id/scrollview", "1", "1", 100, 50);
        // Under the same ancestor, with no cap the exact width of 800 stays, and a 100x50 drawable
        // makes it 400 high.
        ancestor.addView(uncapped);
        uncapped.measure(exactly(800), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.AT_MOST));
        assertEquals(400, uncapped.getMeasuredHeight());
    }

    @Test
    public void withoutADrawableItMeasuresAsAnImageView()
    {
        // Width 0 means no drawable. Both axes are AT_MOST 300, and the view asks for nothing, so
        // it measures 0 by 0.
        AspectRatioImageView empty = view("heightFromWidth", null, null, null, 0, 0);
        empty.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(0, empty.getMeasuredWidth());
        assertEquals(0, empty.getMeasuredHeight());
    }
}
