/*
 * Shows dialog 2 for an AudioItem without fetched details. It removes dialog 3, takes the title
 * and description from the item, and empties artist, album, year and comment.
 */
package com.lorrerel.med_ghayti;

final class Audio620556$18 implements Runnable
{
    final Audio620556 this$0;
    final AudioItem val$item;
    
    Audio620556$18(final Audio620556 audio, final AudioItem val$item) {
        this$0 = audio;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio620556.access$5300(this$0);
        // Unlike the details callback in Audio620556$17, access$5500 runs here before the fields
        // are filled.
        Audio620556.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audio620556.access$5100(this$0);
        this$0.infoDialogShown=true;
        this$0.showDialog(2);
    }
}
