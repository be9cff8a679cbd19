/*
 * Looks up the app's display names in a string-array resource, either by index or by matching the
 * installed app label.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.content.Context;

import java.util.Arrays;

/**
 * The names the app goes by in share texts, from R.array.app_names.
 */
final class AppBranding
{
    /** The name at index in R.array.app_names. */
    static String getName(Context context, int index)
    {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        return context.getResources().getStringArray(R.array.app_names)[index];
    }

    /** The index of the name used when nothing else is chosen: the one equal to the app's label. */
    static int getDefaultNameIndex(Context context)
    {
        String label = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // A label absent from the array gives indexOf -1, which max turns into 0; with names
        // {"A","B"} and label "B" the result is 1.
        return Math.max(0, Arrays.asList(context.getResources().getStringArray(R.array.app_names)).indexOf(label));
    }
}
