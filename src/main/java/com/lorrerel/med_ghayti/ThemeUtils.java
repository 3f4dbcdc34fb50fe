package com.lorrerel.med_ghayti;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads colours and styles from a context's theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the theme attribute points to, or 0 when it is not set. */
    static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /** The colour of the theme attribute (a colour list gives its default colour), or 0 when it is not set. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The context seen through the given theme, e.g. the toolbar's. */
    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getPrimaryTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour at the transparency of the theme's secondary text colour. */
    static int getSecondaryTextColor(Context themed, int activeColor) {
        int secondary = resolveColor(themed, android.R.attr.textColorSecondary);
        return (secondary & 0xff000000) | (activeColor & 0x00ffffff);
    }
}
