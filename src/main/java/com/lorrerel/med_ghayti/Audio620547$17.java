/*
 * Callback that fills the activity's track-info fields from the item and the returned details,
 * then refreshes the display and opens dialog 2.
 */
package com.lorrerel.med_ghayti;

final class Audio620547$17 implements TrackDetailsCallback
{
	final Audio620547 activity;
	final AudioItem item;
	
	Audio620547$17(Audio620547 audio620547, AudioItem audioItem)
	{
		this.activity = audio620547;
		this.item = audioItem;
	}

	@Override
	public final void onTrackDetails(TrackDetails trackDetails)
	{
		// Dialog 3 is removed before the new info is filled in.
		this.activity.removeDialog(3);
		
		this.activity.clearTrackInfo();
		
		this.activity.trackInfoTitle = this.item.title;
		
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// while the title and description come from the item.
		if (trackDetails != null)
		{
			this.activity.trackInfoArtist = trackDetails.artist;
			this.activity.trackInfoAlbum = trackDetails.album;
			this.activity.trackInfoYear = trackDetails.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		
		this.activity.trackInfoComment = "";
		this.activity.trackInfoDescription = this.item.description;
		
		this.activity.refreshTrackInfoDisplay();
		// The shown flag is set after the refresh, and resetTrackInfoFlags runs last, just before
		// the dialog opens.
		this.activity.trackInfoShown = true;
		this.activity.resetTrackInfoFlags();
		this.activity.showDialog(2);
	}
}
