package com.belnorio.boukhater.coran.quran.alagate;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils
{
    private ObjectUtils()
    {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean equal(final Object a, final Object b)
    {
        // a == b covers two nulls and the same object; otherwise a's equals decides.
        return a == b || (a != null && a.equals(b));
    }
}
