package com.cyteNia;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Stand-in for the app builder's theme helpers: resolves the colours the sections tint their
 * controls with from the theme's own attributes.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource an attribute of the context's theme points at, or 0. */
	static int resolveThemeResource(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context applyTheme(Context context, int themeRes) {
		return new ContextThemeWrapper(context, themeRes);
	}

	static int getTextColor(Context themed) {
		return getColor(themed, android.R.attr.textColorPrimary);
	}

	static int getSecondaryColor(Context themed, int fallback) {
		int color = getColor(themed, android.R.attr.textColorSecondary);
		return color != 0 ? color : fallback;
	}

	/** The colour an attribute of the context's theme names, or 0. */
	static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor() : value.data;
	}
}
