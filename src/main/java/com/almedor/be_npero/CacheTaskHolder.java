package com.almedor.be_npero;

import android.os.AsyncTask;

/**
 * Common type of the cache tasks; the activity keeps one here until the cache service connects.
 */
abstract class CacheTaskHolder extends AsyncTask {
}
