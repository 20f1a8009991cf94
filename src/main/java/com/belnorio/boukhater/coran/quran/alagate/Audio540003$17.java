package com.belnorio.boukhater.coran.quran.alagate;

final class Audio540003$17 implements TrackInfoCallback
{
	final Audio540003 this$0;
	final AudioItem item;
	Audio540003$17(Audio540003 activity, AudioItem item) {
		this.this$0 = activity;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Removes dialog 3 and any progress dialog before dialog 2 is shown, so the two are never
        // on screen together.
        this$0.removeDialog(3);
        this$0.dismissGetTrackInfoDialog();

        this$0.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if( trackInfo != null )
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // This path never supplies a shoutcast value, so it is cleared to avoid showing one left
        // over from an earlier track.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.setTrackInfoImage();

        this$0.showingTrackInfo = true;
        this$0.dismissTrackInfoDialog();
        this$0.showDialog(2);
    }
}
