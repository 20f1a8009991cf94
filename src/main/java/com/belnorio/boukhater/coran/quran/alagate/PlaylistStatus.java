package com.belnorio.boukhater.coran.quran.alagate;

/**
 * The state of Audio540003_PlaylistManager's last load, expansion or save, kept in its preferences
 * and sent with its broadcasts.
 */
public enum PlaylistStatus
{
    /**
     * The ERROR_ and CANCELLED_ values name the step, loading, saving or expanding, that ended
     * that way.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    EXPANDED,
    SAVED,
    /**
     * Loaded from a file young enough to use.
     */
    FRESH,
    /**
     * The file is older than the maximum age asked for, or saved in the future.
     */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
