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
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackExtraInfo = "";
      this.this$0.trackDescription = this.val$item.description;
      this.this$0.updateTrackInfoDisplay();
      this.this$0.trackInfoReady = true;
      this.this$0.showDialog(2);
   }
}
