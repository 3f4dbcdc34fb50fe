/*
 * Runnable that shows dialog 2 with only the item's title and description, with artist, album,
 * year and comment empty.
 */
package com.lorrerel.med_ghayti;

final class Audio620547$18 implements Runnable
{
	final Audio620547 activity;
	final AudioItem item;
	
	Audio620547$18(Audio620547 audio620547, AudioItem audioItem)
	{
		this.activity = audio620547;
		this.item = audioItem;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		
		this.activity.clearTrackInfo();
		
		// Unlike the details callback, this one resets the flags before setting the fields, and it
		// sets trackInfoShown just before opening the dialog.
		this.activity.resetTrackInfoFlags();
		
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoComment = "";
		this.activity.trackInfoDescription = this.item.description;
		
		this.activity.refreshTrackInfoDisplay();
		this.activity.trackInfoShown = true;
		this.activity.showDialog(2);
	}
}
