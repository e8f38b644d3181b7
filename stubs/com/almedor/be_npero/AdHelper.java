// Stand-in for the ad service: no ad network is part of this project, so no ad is loaded or shown.
package com.almedor.be_npero;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    /**
     * Would fill the layout with an ad; with no ad service the layout is hidden.
     */
    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Would load a fresh ad; with no ad service there is none.
     */
    static void refresh() {
    }
}
