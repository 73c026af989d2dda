package com.drarevan.myapp;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = resolve(context, attr);
        return (value == null) ? 0 : value.resourceId;
    }

    public static Context wrap(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTitleColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    public static int getAccentColor(Context context, int fallback) {
        TypedValue value = resolve(context, android.R.attr.colorAccent);
        return (value == null) ? fallback : colorOf(context, value);
    }

    public static int getColor(Context context, int attr) {
        TypedValue value = resolve(context, attr);
        return (value == null) ? 0 : colorOf(context, value);
    }

    private static TypedValue resolve(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
    }

    private static int colorOf(Context context, TypedValue value) {
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor();
    }
}
