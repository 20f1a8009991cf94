/*
 * Fills the activity's track-info fields from the item alone and shows dialog 2, with no fetched
 * tags involved.
 */
package com.belnorio.boukhater.coran.quran.alagate;

final class Audio540003_ShowOwnTrackInfo implements Runnable
{
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.dismissGetTrackInfoDialog();
        activity.dismissTrackInfoDialog();

        activity.trackInfoTitle = item.title;
        // Empty strings, not null, fill the artist, album, year and shoutcast fields, which this
        // path has no source for.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoImage();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio540003 activity;
	final AudioItem item;
	Audio540003_ShowOwnTrackInfo(Audio540003 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
}
