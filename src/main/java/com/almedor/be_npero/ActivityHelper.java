package com.almedor.be_npero;

import android.app.Activity;

/**
 * Answers whether an activity can go up to a parent.
 */
class ActivityHelper {
    /**
     * A parent is reachable when the activity names parent classes that exist in this package.
     * The theme name tells which navigation style is asked for; the material style goes up
     * through the toolbar.
     */
    boolean isReachable(Activity activity, String themeName) {
        // Only an AndromoActivity with the material theme can go up through the toolbar. Every
        // other activity or theme answers false without looking at parent names.
        if (activity instanceof AndromoActivity && "material".equals(themeName)) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                // The activity's own class is skipped, so an activity that names itself as parent
                // does not count as reachable.
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        // Only that the class loads is checked, and the first parent name that
                        // resolves is enough.
                        Class.forName(className);
                        return true;
                    }
                    catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
        }
        return false;
    }
}
