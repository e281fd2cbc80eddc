// Stand-in for the ad network's configuration: with no ad network there is no configured ad, so
// the id is always 0.
package com.dramelix.KallysMashup2;

import android.content.Context;

public class AdConfig {

    public static int getId(Context context) {
        return 0;
    }
}
