package com.belnorio.boukhater.coran.quran.alagate;

/** Receives the outcome of a track info download. */
final class Audio540003$16 implements HtmlTrackInfoTask.DownloadListener
{
    @Override
    public final void onComplete(final DownloadResult result)
    {
        this$0.loadTrackInfo(item, result);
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
            this$0.lastBadHtml = html;
            break;
        default:
            break;
        }
    }

    /**
     * Holds the activity whose track-info fields this callback writes.
     */
    final Audio540003 this$0;
	final AudioItem item;
	Audio540003$16(Audio540003 activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}
}
