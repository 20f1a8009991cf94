package com.belnorio.boukhater.coran.quran.alagate;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id a theme attribute points at, 0 when it points at none.
     */
    public static int resolveResourceId(final Context context, final int attr)
    {
        final TypedValue value = new TypedValue();
        // References are followed to the end. An attribute holding a literal colour rather than a
        // resource still gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context with the given theme laid over its own.
     */
    public static Context wrapTheme(final Context context, final int themeResId)
    {
        // Attributes the overlay theme sets win over the context's own.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getPrimaryTextColor(final Context context)
    {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's colour for controls in their normal state, or the fallback when it has none.
     */
    public static int getTintColor(final Context context, final int fallback)
    {
        // Read through the context's theme, so the result follows whatever theme the context
        // carries.
        final TypedArray array = context.obtainStyledAttributes(new int[]{R.attr.colorControlNormal});
        try
        {
            return array.getColor(0, fallback);
        }
        finally
        {
            // The array is pooled and must not be used after recycle, hence the finally.
            array.recycle();
        }
    }

    /**
     * The colour a theme attribute gives (a colour or a colour state list's default), 0 if none.
     */
    public static int resolveColor(final Context context, final int attr)
    {
        final TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try
        {
            // 0 is also transparent black, so a real transparent colour cannot be told from
            // "none".
            return array.getColor(0, 0);
        }
        finally
        {
            array.recycle();
        }
    }
}
