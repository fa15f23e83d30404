/*
 * Static facade whose validate methods pass each component straight to LorriviaDrmInspector. It
 * also holds a process-wide debug flag that gates its own debug and warning logs and switches
 * Logger's debug mode; error logs are written regardless of the flag. Private helpers build a
 * blocking keyboard view or an exit dialog for a missing store, using texts read through
 * AssetsHelper.
 */
package com.lorrivia.drm;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.inputmethodservice.InputMethodService;
import android.util.Log;

import com.lorrivia.xgen.core.drm.licensing.ActionDialog;
import com.lorrivia.xgen.core.drm.licensing.AssetsHelper;
import com.lorrivia.xgen.core.drm.licensing.Logger;
import com.lorrivia.xgen.core.drm.licensing.util.PackageHelper;

/**
 * Static entry points only; each validate call forwards to LorriviaDrmInspector.
 */
public final class LorriviaDrm {

	public static final String TAG = LorriviaDrm.class.getSimpleName();
	/**
	 * Off until setDebugLog(true) is called; logDebug and logWarn read it, logError does not.
	 */
	private static boolean debug = false;

	private LorriviaDrm() {
	}

	public static void validateActivity(Activity activity) {
		LorriviaDrmInspector.isValidActivity(activity);
	}

	public static void validateWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		LorriviaDrmInspector.isValidWidgetUpdate(context, appWidgetManager, appWidgetId);
	}

	public static void validateWidgetUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		LorriviaDrmInspector.isValidWidgetUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static void validateService(Service service) {
		LorriviaDrmInspector.isValidService(service);
	}

	/**
	 * Replaces the keyboard's input view with a DRM view showing the hover text and the
	 * storefront-not-found actions; a null service is rejected before any lookup.
	 */
	private static void blockInputMethodViewForStoreNotFoundException(InputMethodService inputMethodService) throws NullPointerException {
		if ( inputMethodService == null ) {
			throw new NullPointerException("InputMethodService reference cannot be NULL");
		}

		ActionDialog actionDialog = ActionDialog.Factory.createStorefrontNotFoundActionDialog(inputMethodService);
		String message = AssetsHelper.get(inputMethodService, "LORRIVIA_CUSTOM_KEYBOARD_HOVER_TEXT");
		inputMethodService.setInputView(UiHelper.getDRMViewForInputMethod(inputMethodService, message, actionDialog));
	}

	private static void blockActivityForStoreNotFoundException(Activity activity) throws NullPointerException {
		if ( activity == null ) {
			throw new NullPointerException("Activity reference cannot be NULL");
		}

		ActionDialog actionDialog = ActionDialog.Factory.createStorefrontNotFoundActionDialog(activity);

		// These fill what the ActionDialog leaves null: the title, the message, and the label of
		// the lone button used when it has no action buttons.
		String defaultTitle = AssetsHelper.get(activity, "LORRIVIA_TITLE");
		String defaultMsg = AssetsHelper.get(activity, "LORRIVIA_READ_ERROR");
		String defaultPosText = AssetsHelper.get(activity, "LORRIVIA_DIALOG_BUTTON_POSITIVE");
		ExitDialog.getInstance().ShowExitDialog(activity, defaultTitle, defaultMsg, defaultPosText, actionDialog);
	}

	private static boolean checkStoreInstalled(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			// getPackageInfo throws NameNotFoundException when the store package is absent, which
			// becomes false; other exceptions still propagate.
			pm.getPackageInfo(PackageHelper.getStorePackageName(context), 0);
			return true;
		} catch ( PackageManager.NameNotFoundException e ) {
			Logger.printStackTrace(e);
			return false;
		}
	}

	public static void logDebug(String msg) {
		if ( isDebugLog() ) Log.d(TAG, msg);
	}

	public static void logError(String msg) {
		Log.e(TAG, msg);
	}

	public static void logWarn(String msg) {
		if ( isDebugLog() ) Log.w(TAG, msg);
	}

	public static boolean isDebugLog() {
		return debug;
	}

	public static void setDebugLog(boolean state) {
		LorriviaDrm.debug = state;
		// Keeps Logger's mode matched to the flag so library logs follow the same switch.
		Logger.setDebugMode(debug ? Logger.DebugMode.ON : Logger.DebugMode.OFF);
	}

}
