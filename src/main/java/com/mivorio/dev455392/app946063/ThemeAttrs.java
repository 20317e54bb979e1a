/*
 * Small helpers around obtainStyledAttributes: look up a theme attribute's resource, wrap a
 * context in that theme, then read colours through it.
 */
package com.mivorio.dev455392.app946063;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Colours read from the theme: the toolbar theme's text colour, its dimmed form, and colour attributes. */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The resource (a theme or style) that the attribute refers to, 0 when the theme does not set it. */
    public static int getResourceId(Context context, int attr) {
        // Each lookup passes a one-attribute array, so the value sits at index 0; the TypedArray
        // is recycled in finally because it is pooled and must go back even on an exception.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context seen through the given theme, e.g. the toolbar theme found by getResourceId. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of the (themed) context. */
    public static int getTextColorPrimary(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The active colour with the theme's disabled alpha applied: the look of an indicator that is off. */
    public static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // A theme without disabledAlpha gives 0.5; with an opaque active colour that makes the
        // alpha round(255 * 0.5) = 128, while red, green and blue stay as they are.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }

    /** The colour the attribute holds in the context's theme (a colour state list gives its default). */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // An attribute that the theme leaves unset comes back as opaque black.
            return a.getColor(0, Color.BLACK);
        } finally {
            a.recycle();
        }
    }
}
