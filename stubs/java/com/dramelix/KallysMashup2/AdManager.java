// Stand-in for the ad network's manager: no ad network is used here, so no ad is ever loaded or
// shown and the screens' ad layouts stay empty.
package com.dramelix.KallysMashup2;

import android.content.Context;
import android.widget.LinearLayout;

public class AdManager {

    public static void initialize(Context context) {
        // no ad network to set up
    }

    public static void loadAd(Context context, LinearLayout adLayout) {
        // no ad: the layout is left empty
    }

    public static void refresh() {
        // no ad to refresh
    }
}
