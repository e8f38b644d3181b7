/*
 * Reads colours and resource ids from a context's theme through attribute lookups. A colour falls
 * back to a given value when the theme does not set it. A style can be layered over a context
 * before its text colours are read.
 */
package com.almedor.be_npero;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getColorFromAttribute(Context context, int attr) {
        // Unset attributes give 0, which is fully transparent black.
        return getColor(context, attr, 0);
    }

    static int getResourceIdFromAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are resolved. The result is 0 when the attribute is absent or resolves to a
        // literal value rather than a resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The given style applied over the context's theme.
     */
    static Context resolveStyle(Context context, int style) {
        // A new wrapper is returned each time; the given context's own theme is left as it is.
        return new ContextThemeWrapper(context, style);
    }

    static int getTextColor(Context styled) {
        return getColor(styled, android.R.attr.textColorPrimary, 0);
    }

    static int getSecondaryTextColor(Context styled, int fallback) {
        return getColor(styled, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // The fallback is returned when the theme has no value for the attribute.
            return a.getColor(0, fallback);
        }
        finally {
            // The TypedArray is recycled in finally, so it is returned to the pool even when
            // getColor throws, for example on a value that is not a colour.
            a.recycle();
        }
    }
}
