package com.mivorio.dev868107.app1064654;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Theme attribute lookups for tinting the controls like the toolbar.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at, or 0 when it is unset. */
    public static int getAttributeResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The color of an attribute of the context's theme, or 0 when it is unset. */
    public static int getAttributeColor(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The color of icons and text on the theme's bar. */
    public static int getControlColor(Context themedContext) {
        return getAttributeColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The theme's dimmer color for controls that are off, else the given active color. */
    public static int getInactiveControlColor(Context themedContext, int activeColor) {
        final int color = getAttributeColor(themedContext, android.R.attr.textColorSecondary);
        return color != 0 ? color : activeColor;
    }
}
