package com.belnorio.boukhater.coran.quran.alagate;

/**
 * Shows the track-info dialog with only the item's own title and description. All looked-up fields
 * are emptied.
 */
final class Audio540003$18 implements Runnable
{
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.dismissGetTrackInfoDialog();
        // The old info dialog is dismissed before the fields change, so stale values are not left
        // visible.
        this$0.dismissTrackInfoDialog();

        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setTrackInfoImage();

        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio540003 this$0;
	final AudioItem item;
	Audio540003$18(Audio540003 activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}
}
