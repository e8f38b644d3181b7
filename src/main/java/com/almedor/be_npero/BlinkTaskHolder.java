package com.almedor.be_npero;

import android.os.AsyncTask;

/**
 * Common type of the track info tasks, through which the activity cancels the one running.
 */
abstract class BlinkTaskHolder<Params, Result> extends AsyncTask<Params, Void, Result> {
}
