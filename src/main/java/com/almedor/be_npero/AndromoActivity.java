package com.almedor.be_npero;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.Window;

/**
 * Base of the app's activities. onCreate lays out the subclass's content and puts up the toolbar;
 * once the subclass has created its views the toolbar's colours are handed to
 * onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends FragmentActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called with the toolbar's primary and secondary colours, -1 for a colour that is not set.
     */
    protected abstract void onToolbarSwatchReady(int primary, int secondary);

    /**
     * Sets the activity's layout.
     */
    protected abstract void setContentView();

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before content is set, so this comes before
        // super.onCreate and setContentView.
        if (!isToolbarEnabled()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        // getActionBar can answer null, for example when the title was turned off above. Then no
        // up arrow is set.
        ActionBar toolbar = getActionBar();
        if (toolbar != null) {
            toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate, so its views exist when the swatch
        // arrives. A colorPrimary of 0 is passed on as -1, which means not set.
        if (isToolbarEnabled()) {
            int primary = ThemeUtils.getColorFromAttribute(this, R.attr.colorPrimary);
            onToolbarSwatchReady(primary != 0 ? primary : -1, -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The form in which subclasses finish onCreateOptionsMenu once they have inflated their own
     * items; the base activity adds none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
