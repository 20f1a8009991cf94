/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio. onMeasure first takes the offered
 * size minus padding. When a constrain view id and a non-unit ratio are set, it caps that size by
 * the matching ancestor's size scaled by widthRatio and heightRatio. It then picks one of three
 * scaling modes from two flag bits and passes exact specs to the ImageView measure. Without a
 * drawable, or with no flag set, measuring falls back to the plain ImageView behaviour.
 */
package com.belnorio.boukhater.coran.quran.alagate;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Both flags come from bits of one integer attribute, so both can be on at once; when both are
     * on the image is fitted inside the available box.
     */
    private final boolean useHeightRatio;
    private final boolean useWidthRatio;
    private final double heightRatio;
    private final double widthRatio;
    private final int constrainViewId;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // defStyle is passed through, so a style can supply these attributes when the layout XML
        // leaves them out.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Attribute indices within the AspectRatioImageView styleable
        this.useWidthRatio = (array.getInt(0, 0) & 1) == 1;
        // Bit 1 turns on width-driven sizing and bit 2 height-driven sizing; a value of 3 sets
        // both.
        this.useHeightRatio = (array.getInt(0, 0) & 2) == 2;

        // -1 means no ancestor is looked up; onMeasure tests against this value.
        this.constrainViewId = array.getResourceId(2, -1);

        // Both ratios default to 1. When both are 1, onMeasure skips the ancestor search even if a
        // constrain id is given.
        this.widthRatio = array.getFloat(3, 1);
        this.heightRatio = array.getFloat(1, 1);

        // The TypedArray goes back to the pool, so every attribute has to be read before this
        // call.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int measuredWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int measuredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        // The padding is taken off here and added back when each final spec is built, so the
        // ratios apply to the content area only.
        double adjustedMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double adjustedMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        if (constrainViewId != -1 && !(widthRatio == 1 && heightRatio == 1))
        {
            // The search starts at the direct parent and climbs until it finds the view with
            // constrainViewId or runs out of parents.
            View v = (View) getParent();
            while (v != null)
            {
                if (v.getId() == constrainViewId)
                {
                    ViewGroup.LayoutParams vlp = v.getLayoutParams();
                    if (vlp != null)
                    {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured width is used
                        // instead. Example: ancestor width 1000, widthRatio 0.5, hPadding 20 gives
                        // 480. An offered width of 600 is then cut to 480, while 400 stays 400.
                        double constrainedWidth = (double)(vlp.width > 0 ? vlp.width : v.getMeasuredWidth()) * widthRatio - hPadding;
                        double constrainedHeight = (vlp.height > 0 ? (double)vlp.height * heightRatio : (double)v.getMeasuredHeight() * heightRatio) - vPadding;
                        if (constrainedWidth > 0 && adjustedMeasuredWidth > constrainedWidth)
                            adjustedMeasuredWidth = constrainedWidth;
                        if (constrainedHeight > 0 && adjustedMeasuredHeight > constrainedHeight)
                            adjustedMeasuredHeight = constrainedHeight;
                    }
                    // Only the first ancestor with the id counts; the loop stops even when its
                    // layout params are null.
                    break;
                }
                v = (View) v.getParent();
            }
        }

        final Drawable drawable = getDrawable();

        if (drawable == null)
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        else
        {
            // Fit inside the box: the smaller of the two scale factors wins, so neither side
            // exceeds the adjusted size. Example: box 400x300 and intrinsic 200x100 give factors 2
            // and 3, so scale 2 yields 400x200 plus padding.
            if (useWidthRatio && useHeightRatio)
            {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, and they get the default measure.
                if (intrinsicWidth > 0 && intrinsicHeight > 0)
                {
                    double widthRatio = Math.abs(adjustedMeasuredWidth / intrinsicWidth);
                    double heightRatio = Math.abs(adjustedMeasuredHeight / intrinsicHeight);

                    double scale = Math.min(widthRatio, heightRatio);
                    super.onMeasure
                    (
                        MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * scale) + .5) + hPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * scale) + .5) + vPadding, MeasureSpec.EXACTLY)
                    );
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useWidthRatio)
            {
                // The width keeps the parent's mode and the height is set exactly from it.
                // Example: width 300 with an intrinsic size of 600x400 gives a height of
                // 300*400/600 = 200.
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0)
                {
                    double ratio = (adjustedMeasuredWidth * drawable.getIntrinsicHeight()) / intrinsicWidth;
                    super.onMeasure
                    (
                        MeasureSpec.makeMeasureSpec((int)adjustedMeasuredWidth + hPadding, measuredWidthMode),
                        MeasureSpec.makeMeasureSpec((int)(ratio + .5) + vPadding, MeasureSpec.EXACTLY)
                    );
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (useHeightRatio)
            {
                // The reverse of the width case: the height keeps its mode and the width is
                // derived. A height of 200 with an intrinsic size of 600x400 gives a width of 300.
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0)
                {
                    double ratio = (adjustedMeasuredHeight * drawable.getIntrinsicWidth()) / intrinsicHeight;
                    super.onMeasure
                    (
                        MeasureSpec.makeMeasureSpec((int)(ratio + .5) + hPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)adjustedMeasuredHeight + vPadding, measuredHeightMode)
                    );
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
