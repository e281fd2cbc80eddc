package com.dramelix.KallysMashup2;

final class ShowTrackInfoWithoutMetadata implements Runnable {
   final Audio527207 activity;
   final AudioItem item;

   ShowTrackInfoWithoutMetadata(Audio527207 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   /**
    * This is the path without metadata: only title and description come from the item, and the
    * rest are blanked. The info request is forgotten before the fields are filled.
    */
   @Override
   public final void run() {
      activity.removeDialog(3);

      activity.clearTrackInfo();
      activity.forgetInfoRequest();
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.updateTrackInfoDisplay();
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
