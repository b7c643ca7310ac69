package com.MileLix;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in R.array.activity_000_classes.
 */
public class ActivityNames {

    /**
     * The "<ClassName>_activity_title" string of the activity at the index, or the app's name when
     * the index is out of range (-1 when the activity is not listed).
     */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            // getIdentifier returns 0 when no such string exists, so a listed class without a
            // title string also falls back to the app's name.
            int id = context.getResources().getIdentifier(classNames[index] + "_activity_title",
                    "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
