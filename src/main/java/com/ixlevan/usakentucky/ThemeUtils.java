/*
 * Static helpers that resolve theme attributes: getThemeResId finds the style an attribute names,
 * getThemedContext lays that style over a context, and the colour getters read from that context's
 * theme.
 */
package com.ixlevan.usakentucky;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the colours of a theme overlay, such as the one the toolbar_theme attribute names.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** @return The style resource id that the theme attribute points to, or 0 if it is not set. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that refers to another attribute is followed
        // through to the final resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** @return A context whose theme is the context's own with the given style applied on top. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** @return The primary text colour of the context's theme. */
    public static int getPrimaryColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** @return The accent colour of the context's theme, or the fallback if it has none. */
    public static int getAccentColor(Context context, int fallback) {
        return getColor(context, R.attr.colorAccent, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // The one-entry array puts the colour at index 0; recycle in finally returns the pooled
        // TypedArray even when getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
