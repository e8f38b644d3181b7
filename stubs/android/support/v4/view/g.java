// Stand-in for the support library's menu item helper under its shrunk name "g": its two calls
// start and stop a menu item's progress spinner. The served support library has no such class.
package android.support.v4.view;

import android.view.MenuItem;

import com.almedor.be_npero.R;

public final class g {
    private g() {
    }

    /** Stops the item's progress: the item shows its icon again. */
    public static MenuItem a(MenuItem item) {
        return item.setActionView(null);
    }

    /** Starts the item's progress: a spinner in place of its icon. */
    public static MenuItem b(MenuItem item) {
        return item.setActionView(R.layout.refresh_progress);
    }
}
