/*
 * A task on the audio screen that closes dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.dramelix.KallysMashup2;

import android.widget.Toast;

final class ShowTrackInfoFailure implements Runnable {
   final Audio527207 activity;

   ShowTrackInfoFailure(Audio527207 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
