package com.dorvavex.bstgwanja;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme attribute lookups.
 */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource id an attribute of the context's theme points to, or 0. */
    public static int getAttrResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false the reference stays unresolved, so data is the resource id; a
        // literal color or size gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    /** The color an attribute of the context's theme gives. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, Color.BLACK);
    }

    /** The context's theme with the given style applied over it. */
    public static Resources.Theme resolveTheme(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Works on a copy so the context's own theme is left unchanged.
        theme.setTo(context.getTheme());
        // force true lets the style override attributes the theme already sets.
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The theme's primary text color. */
    public static int getThemeColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text color, or the given color at half its alpha. */
    public static int getThemeDimColor(Resources.Theme theme, int color) {
        // Alpha is halved and the RGB kept: 0xFF336699 becomes 0x7F336699.
        int half = (Color.alpha(color) / 2 << 24) | (color & 0xFFFFFF);
        return getColor(theme, android.R.attr.textColorSecondary, half);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            // The fallback is used when the theme does not define the attribute; a color state
            // list gives its default color.
            return array.getColor(0, fallback);
        } finally {
            // Recycled in finally so the array is returned even if getColor throws.
            array.recycle();
        }
    }
}
