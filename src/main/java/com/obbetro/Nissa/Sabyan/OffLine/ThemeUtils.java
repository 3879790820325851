/*
 * Resolves theme attributes to colors and resource ids, and reads tint colors from a named style.
 * Each method that takes a context stores its application context in a static field, and the
 * style-only methods depend on it, so one of the former must run first or those return their
 * defaults.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colors and styles from the current theme. The player controls take their tints from the
 * style the theme names in its toolbar_theme attribute: the active tint is that style's
 * colorPrimary, the inactive one its android:textColorSecondary.
 */
public final class ThemeUtils {

    /**
     * The application context from the last call that was given a context. The methods that take
     * only a style id read the style through it.
     */
    private static Context appContext;

    private ThemeUtils() {
    }

    /** The color the context's theme gives the attribute, or 0 when it gives none. */
    public static int resolveColorAttr(Context context, int attr) {
        keepContext(context);
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value before it is examined.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A literal color such as #FF0000 is stored directly in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute points at a color resource, which is read through the context.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        // Any other type, such as a dimension, yields 0, the same value as transparent black.
        return 0;
    }

    /** The resource id the context's theme gives a reference attribute, or 0 when it gives none. */
    public static int resolveThemeAttr(Context context, int attr) {
        keepContext(context);
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // resourceId is 0 when the attribute holds a literal rather than a reference, so that
            // case also gives 0.
            return value.resourceId;
        }
        return 0;
    }

    /** The resource id itself when it names a style, otherwise 0. */
    public static int getThemeStyle(Context context, int themeResId) {
        keepContext(context);
        // getResourceTypeName throws Resources.NotFoundException for an id that names no resource.
        if ("style".equals(context.getResources().getResourceTypeName(themeResId))) {
            return themeResId;
        }
        return 0;
    }

    /** The style's colorPrimary; white when the style has none. */
    public static int getPrimaryColorFromStyle(int styleResId) {
        return readColor(styleResId, R.attr.colorPrimary, Color.WHITE);
    }

    /** The style's android:textColorSecondary; activeColor when the style has none. */
    public static int getInactiveColor(int styleResId, int activeColor) {
        return readColor(styleResId, android.R.attr.textColorSecondary, activeColor);
    }

    private static int readColor(int styleResId, int attr, int defaultColor) {
        // No context has been seen yet, so the default is returned without reading the style.
        if (appContext == null) {
            return defaultColor;
        }
        // Reads the attribute from the style itself, not from any theme; index 0 is the one
        // requested attribute.
        TypedArray a = appContext.obtainStyledAttributes(styleResId, new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // TypedArrays are pooled and must be recycled once read.
            a.recycle();
        }
    }

    private static void keepContext(Context context) {
        if (context != null) {
            // The application context is kept rather than the given one, so the static field holds
            // no activity.
            appContext = context.getApplicationContext();
        }
    }
}
