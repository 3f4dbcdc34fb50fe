/*
 * Fills the activity's info fields from fetched track details, removes dialog 3 and then shows
 * dialog 2. The title and description always come from the AudioItem and not from the details.
 */
package com.lorrerel.med_ghayti;

final class Audio620556$17 implements TrackDetailsCallback
{
    final Audio620556 this$0;
    final AudioItem val$item;
    
    Audio620556$17(final Audio620556 audio, final AudioItem val$item) {
        this$0 = audio;
        this.val$item = val$item;
    }
    
    @Override
	public final void onDetails(final TrackDetails trackDetails) {
        this$0.removeDialog(3);
        Audio620556.access$5300(this$0);
        final Audio620556 activity = this$0;
        activity.infoTitle = val$item.title;
        // Null details set artist, album and year to empty strings, so values left from an earlier
        // item are not shown.
        if (trackDetails != null) {
            this$0.infoArtist = trackDetails.artist;
            this$0.infoAlbum = trackDetails.album;
            this$0.infoYear = trackDetails.year;
        }
        else {
            final Audio620556 target = this$0;
            target.infoArtist = "";
            target.infoAlbum = "";
            target.infoYear = "";
        }
        // The comment field is cleared in both branches.
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audio620556.access$5100(this$0);
        this$0.infoDialogShown=true;
        Audio620556.access$5500(this$0);
        this$0.showDialog(2);
    }
}
