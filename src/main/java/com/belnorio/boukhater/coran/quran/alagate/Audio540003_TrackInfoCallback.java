/*
 * Receives the tags fetched for an item and shows them in dialog 2. The title and description
 * always come from the item, and the shoutcast field is always cleared. Artist, album and year
 * come from the tags when any arrived.
 */
package com.belnorio.boukhater.coran.quran.alagate;

final class Audio540003_TrackInfoCallback implements TrackInfoCallback
{
	final Audio540003 activity;
	final AudioItem item;
	Audio540003_TrackInfoCallback(Audio540003 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.dismissGetTrackInfoDialog();

        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the three tag fields left empty.
        if( trackInfo != null )
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoImage();

        activity.showingTrackInfo = true;
        activity.dismissTrackInfoDialog();
        activity.showDialog(2);
    }
}
