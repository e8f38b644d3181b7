package com.almedor.be_npero;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at activityIndex in activity_000_classes: the string resource
     * named after its class with "_activity_title"; the app name for an unknown index.
     */
    static String getTitle(Context context, int activityIndex) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        int id = 0;
        if (activityIndex >= 0 && activityIndex < classes.length) {
            // getIdentifier answers 0 when no string has that name. The app name below is then
            // used, as it is for an index out of range.
            id = context.getResources().getIdentifier(classes[activityIndex] + "_activity_title",
                    "string", context.getPackageName());
        }
        return context.getString(id != 0 ? id : R.string.app_name);
    }
}
