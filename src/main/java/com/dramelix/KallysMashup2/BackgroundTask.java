package com.dramelix.KallysMashup2;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks, so the activity can hold and cancel whichever one is running.
 */
public abstract class BackgroundTask<P, G, R> extends AsyncTask<P, G, R> {
}
