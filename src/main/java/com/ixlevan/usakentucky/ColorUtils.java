/*
 * Resolves the application's label in two steps: one method reads its string resource id from
 * ApplicationInfo, the other looks any string id up as text.
 */
package com.ixlevan.usakentucky;

import android.content.Context;

/**
 * The label that share texts fall back to when there is no track to name.
 */
public final class ColorUtils {

    private ColorUtils() {
    }

    /** @return The string resource id of the app's name, which names the station. */
    public static int getAccentColor(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** @return The text of the label whose id {@link #getAccentColor} returned. */
    public static String getColorName(Context context, int id) {
        return context.getString(id);
    }
}
