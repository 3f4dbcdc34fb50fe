/*
 * Callback that passes track info for one AudioItem to the activity's showTrackInfo and keeps the
 * error HTML for two error codes.
 */
package com.lorrerel.med_ghayti;

final class Audio620547$16 implements StreamInfoTask.TrackInfoListener
{
	final Audio620547 activity;
	final AudioItem item;
	
	Audio620547$16(Audio620547 audio620547, AudioItem audioItem)
	{
		this.activity = audio620547;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	@Override
	public final void onError(String errorHtml, int errorCode)
	{
		// Only codes -3 and -1 store the HTML in lastBadHtml. Other error codes are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			this.activity.lastBadHtml = errorHtml;
		}
	}
}
