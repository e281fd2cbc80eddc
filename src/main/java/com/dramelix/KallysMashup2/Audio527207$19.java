package com.dramelix.KallysMashup2;

import android.widget.Toast;

final class Audio527207$19 implements Runnable {
   final Audio527207 this$0;

   Audio527207$19(Audio527207 audio) {
      this.this$0 = audio;
   }

   /**
    * On failure, dialog 3 is removed and a long toast is shown. The track fields are left
    * unchanged.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
