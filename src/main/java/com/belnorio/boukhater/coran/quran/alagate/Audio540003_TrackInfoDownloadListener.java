package com.belnorio.boukhater.coran.quran.alagate;

/** Receives the outcome of a track info download. */
final class Audio540003_TrackInfoDownloadListener implements HtmlTrackInfoTask.DownloadListener
{
    @Override
    public final void onComplete(final DownloadResult result)
    {
        // The result goes to the activity together with the item this download was started for.
        activity.loadTrackInfo(item, result);
    }

    @Override
    public final void onFailure(final String html, final int errorcode)
    {
        // Only these error codes keep the received html
        switch (errorcode)
        {
        // Codes -3 and -1 keep the failing html in lastBadHtml. Every other code discards it.
        case -3:
        case -1:
            // A later kept failure overwrites the html stored earlier. Other codes leave an
            // earlier lastBadHtml in place.
            activity.lastBadHtml = html;
            break;
        default:
            break;
        }
    }

    /**
     * Holds the activity whose track-info fields this callback writes.
     */
    final Audio540003 activity;
	final AudioItem item;
	Audio540003_TrackInfoDownloadListener(Audio540003 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
