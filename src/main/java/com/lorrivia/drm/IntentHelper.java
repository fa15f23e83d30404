/*
 * Builds and starts intents: a launch intent for an installed package, and a new-task ACTION_VIEW
 * intent for a URL that carries the caller's package name as the "PackageName" extra.
 * startActionViewIntent catches and logs any exception, such as no activity handling the URL,
 * instead of throwing.
 */
package com.lorrivia.drm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.lorrivia.xgen.core.drm.licensing.Logger;

public class IntentHelper {

	public static final String TAG = IntentHelper.class.getSimpleName();

	public static Intent getLaunchIntentForPackage(Context context, String pkgName) {
		Logger.debug(TAG + ": getLaunchIntentForPackage: " + pkgName);
		PackageManager pm = context.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(pkgName);
		// setFlags replaces the launch intent's flags with FLAG_ACTIVITY_NEW_TASK alone, which
		// lets a non-activity Context start it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static Intent getActionViewIntent(Context context, String url) {
		Logger.debug(TAG + ": getActionViewIntent: " + url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("PackageName", context.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setData(Uri.parse(url));
		return intent;
	}

	public static void startActionViewIntent(Context context, String url) {
		Logger.debug(TAG + ": startActionViewIntent: " + url);
		try {
			Intent intent = getActionViewIntent(context, url);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("PackageName", context.getPackageName());
			context.startActivity(intent);
		} catch ( Exception ex ) {
			Logger.printStackTrace(ex);
		}
	}
}
