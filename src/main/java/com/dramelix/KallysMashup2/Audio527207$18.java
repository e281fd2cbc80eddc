package com.dramelix.KallysMashup2;

final class Audio527207$18 implements Runnable {
   final Audio527207 this$0;
   final AudioItem val$item;

   Audio527207$18(Audio527207 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   /**
    * This is the path without metadata: only title and description come from the item, and the
    * rest are blanked. Playback state is reset before the fields are filled.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);

      this.this$0.clearTrackInfo();
      this.this$0.resetPlaybackState();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoDisplay();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
