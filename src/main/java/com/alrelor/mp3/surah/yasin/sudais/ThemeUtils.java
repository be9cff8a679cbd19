/*
 * Each helper reads one attribute of the context's theme: colours through obtainStyledAttributes,
 * recycled right after the read, and resource ids through Theme.resolveAttribute.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme.
 */
final class ThemeUtils
{
    /** The colour the theme gives attr, or 0 when it gives none. */
    static int colorAttr(Context context, int attr)
    {
        return colorAttr(context, attr, 0);
    }

    private static int colorAttr(Context context, int attr, int fallback)
    {
        // The one-element array makes index 0 of the TypedArray stand for attr.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        // Recycled before returning, so the TypedArray goes back to the system's pool; it must not
        // be read after this.
        a.recycle();
        return color;
    }

    /** The resource id (e.g. of a theme) that attr points at, or 0 when the theme has none. */
    static int resolveThemeId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attr that points at another attr still ends at a
        // resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme themeId laid over its own. */
    static Context wrapContext(Context context, int themeId)
    {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The theme's primary text colour. */
    static int getTextColor(Context context)
    {
        return colorAttr(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    static int getSecondaryColor(Context context, int fallback)
    {
        return colorAttr(context, android.R.attr.textColorSecondary, fallback);
    }
}
