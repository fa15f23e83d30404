/*
 * Declares license checks for three entry points: widget updates, activities and services, each
 * returning nothing.
 */
package com.lorrivia.drm;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;

public interface Validator {
	void isValidWidgetUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds);

	void isValidActivity(Activity activity);

	void isValidService(Service service);
}
