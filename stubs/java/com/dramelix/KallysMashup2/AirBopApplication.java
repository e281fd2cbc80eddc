// Stand-in for the push-notification service's base Application: no push service is used here, so
// it is a plain Application.
package com.dramelix.KallysMashup2;

import android.app.Application;

public class AirBopApplication extends Application {
}
