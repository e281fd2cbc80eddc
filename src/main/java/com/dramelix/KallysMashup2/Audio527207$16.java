package com.dramelix.KallysMashup2;

final class Audio527207$16 implements UrlMetadataTask.Callback {
   final Audio527207 this$0;
   final AudioItem val$item;

   Audio527207$16(Audio527207 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onStreamInfo(StreamInfo info) {
      this.this$0.showTrackInfo(this.val$item, info);
   }

   /**
    * Only codes -1 and -3 store the message in lastBadHtml. Any other error code is ignored here.
    */
   @Override
   public final void onError(String message, int code) {
      if (code == -3) {
         this.this$0.lastBadHtml = message;
      } else if (code == -1) {
         this.this$0.lastBadHtml = message;
      }
   }

}
