package com.MileLix;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public class ThemeUtils {

    /** The colour the theme gives the attribute, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        // A colour of 0 is also transparent black, so a theme giving transparent cannot be told
        // from one giving none.
        return getColor(context, attr, 0);
    }

    /** The style or theme the attribute references, or 0 when it references none. */
    public static int getThemeRes(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int res = a.getResourceId(0, 0);
        // The TypedArray is recycled once read. It must not be used after this line.
        a.recycle();
        return res;
    }

    /** The context with the given theme applied over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour of active controls: the theme's primary text colour. */
    public static int getThemeColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The colour of inactive controls: the theme's secondary text colour, or the fallback. */
    public static int getThemeColor(Context context, int fallback) {
        // The fallback is used only when the theme does not set textColorSecondary.
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // When the attribute names a colour state list, TypedArray gives that list's default
        // colour.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
