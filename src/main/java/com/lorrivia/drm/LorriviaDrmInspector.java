/*
 * Static checks that each obtain LorriviaValidator through getInstance, with the target as its
 * Context, and forward to the matching validator method. A single widget id becomes a one-element
 * array, and wallpaper services go through the general service check. The deprecated overloads
 * delegate so older call sites keep working.
 */
package com.lorrivia.drm;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.service.wallpaper.WallpaperService;

import com.lorrivia.xgen.core.drm.licensing.Logger;

/**
 * This class does automated validations and Inspections
 */
public class LorriviaDrmInspector {

	public static final String TAG = LorriviaDrmInspector.class.getSimpleName();

	public static void isValidWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// For example, id 7 becomes {7}, so both overloads reach the validator through the same
		// array method.
		int[] appWidgetIds = new int[]{appWidgetId};
		isValidWidgetUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static void isValidWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		LorriviaValidator.getInstance(context).isValidWidgetUpdate(context, appWidgetManager, appWidgetIds);
	}

	/*
	 * Kept for compatibility; delegates to isValidActivity.
	 * */
	@Deprecated
	public static void isValidActivityWithExitOnly(Activity activity) {
		isValidActivity(activity);
	}

	public static void isValidActivity(Activity activity) {
		LorriviaValidator.getInstance(activity).isValidActivity(activity);
	}

	public static void isValidWallpaperService(WallpaperService service) {
		isValidService(service);
	}

	public static void isValidService(Service service) {
		LorriviaValidator.getInstance(service).isValidService(service);
	}

	@Deprecated
	public static void isValidService(Context context) {

		// The cast is needed because LorriviaValidator validates a Service, not a plain Context.
		if ( context instanceof Service ) {
			Service service = (Service) context;
			LorriviaValidator.getInstance(context).isValidService(service);
		} else {
			// A Context that is not a Service is only logged as an error; no validation runs and
			// nothing is thrown.
			Logger.error(TAG + ": isValidService(Context context): THE CONTEXT IS NOT INSTANCE OF A SERVICE");
		}
	}

}
