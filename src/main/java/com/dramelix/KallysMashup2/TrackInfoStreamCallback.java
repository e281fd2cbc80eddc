package com.dramelix.KallysMashup2;

final class TrackInfoStreamCallback implements UrlMetadataTask.Callback {
   final Audio527207 activity;
   final AudioItem item;

   TrackInfoStreamCallback(Audio527207 audio, AudioItem item) {
      this.activity = audio;
      this.item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      activity.showTrackInfo(item, info);
   }

   /**
    * Only read and parse errors store the message in lastBadHtml. Any other error code is ignored
    * here.
    */
   @Override
   public final void onError(String message, int code) {
      if (code == UrlMetadataTask.ERROR_PARSE) {
         activity.lastBadHtml = message;
      } else if (code == UrlMetadataTask.ERROR_READ) {
         activity.lastBadHtml = message;
      }
   }

}
