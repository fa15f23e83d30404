/*
 * Shows at most one non-cancelable AlertDialog per Activity, built from an ActionDialog's title,
 * message and up to three action buttons. The caller's defaults fill in a missing title or
 * message, and a single button when the ActionDialog has none. Each button opens its action string
 * as a view intent through IntentHelper. An entry goes into the activity-to-dialog map just before
 * showing and is removed on dismiss. Dismissal then finishes the activity if it is still alive.
 * Once a dialog is shown, an application-level lifecycle callback dismisses it when its host
 * activity pauses.
 */
package com.lorrivia.drm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.lorrivia.xgen.core.drm.licensing.ActionDialog;
import com.lorrivia.xgen.core.drm.licensing.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExitDialog {

	public static final String TAG = ExitDialog.class.getSimpleName();

	private static ExitDialog pInstance = null;
	/**
	 * Holds each activity with its showing dialog; ShowExitDialog checks the keys first, so a
	 * second call for an activity whose dialog is open does nothing.
	 */
	private Map<Activity, Dialog> dialogMap = new ConcurrentHashMap<Activity, Dialog>();
	/**
	 * The dialog flow reads and writes the map only through reference.get(); clearTheExitWay
	 * clears this reference, after which get() returns null.
	 */
	private WeakReference<Map<Activity, Dialog>> reference = new WeakReference<Map<Activity, Dialog>>(dialogMap);

	private ExitDialog() {
		pInstance = this;
	}

	public static ExitDialog getInstance() {
		if ( pInstance == null ) {
			pInstance = new ExitDialog();
		}

		return pInstance;
	}

	public synchronized void ShowExitDialog(final Activity activity, String defaultTitle, String defaultMsg, String defaultPosText,
			ActionDialog responseDialog) {

		// A null from the ActionDialog falls back to the caller's default, so the dialog always
		// gets a title and a message.
		String title = responseDialog.getTitle() == null ? defaultTitle : responseDialog.getTitle();
		String message = responseDialog.getMessage() == null ? defaultMsg : responseDialog.getMessage();

		final ActionDialog.ActionButton posActionButton = responseDialog.getPosActionButton();
		final ActionDialog.ActionButton negActionButton = responseDialog.getNegActionButton();
		final ActionDialog.ActionButton neuActionButton = responseDialog.getNeuActionButton();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		// Without cancel, the back key and outside taps do not close it; only a button or an
		// explicit dismiss does.
		builder.setCancelable(false);

		// Show Buttons
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// AlertDialog buttons also dismiss the dialog after this runs, so onDismiss
				// follows and the activity finishes after the action intent has been started.
				switch ( which ) {
				// Exclusive action buttons
				case DialogInterface.BUTTON_POSITIVE:
					Logger.info(TAG + ": DialogInterface.OnClickListener: which: BUTTON_POSITIVE: " + which);
					if ( posActionButton != null ) processAction(activity, posActionButton.getAction());
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					Logger.info(TAG + ": DialogInterface.OnClickListener: which: BUTTON_NEGATIVE: " + which);
					if ( negActionButton != null ) processAction(activity, negActionButton.getAction());
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					Logger.info(TAG + ": DialogInterface.OnClickListener: which: BUTTON_NEUTRAL: " + which);
					if ( neuActionButton != null ) processAction(activity, neuActionButton.getAction());
					break;
				}
			}

		};

		// When no action buttons exist, one positive button labelled defaultPosText is added; its
		// click finds posActionButton null, runs no action and only closes the dialog.
		if ( posActionButton == null && negActionButton == null && neuActionButton == null ) {
			builder.setPositiveButton(defaultPosText, listener);
		} else {
			if ( posActionButton != null ) {
				builder.setPositiveButton(posActionButton.getLabel(), listener);
			}
			if ( negActionButton != null ) {
				builder.setNegativeButton(negActionButton.getLabel(), listener);
			}
			if ( neuActionButton != null ) {
				builder.setNeutralButton(neuActionButton.getLabel(), listener);
			}
		}

		final Dialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Removing the entry first lets a later ShowExitDialog for this activity pass the
				// containsKey check.
				reference.get().remove(activity);
				finishTheActivity(activity);
			}
		});

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				// The pause watcher is registered only once the dialog is actually on screen.
				registerActivityLifecycleCallbacks(activity, dialog);
			}
		});

		try {
			// Shows only for a live activity without an entry in the map; putting the entry before
			// show inside this synchronized method keeps concurrent calls from showing two
			// dialogs.
			if ( isSafeToCall(activity) && !dialog.isShowing() && !reference.get().containsKey(activity) ) {
				reference.get().put(activity, dialog);
				dialog.show();
			}
		} catch ( Exception ex ) {
			Logger.printStackTrace(ex);
		}
	}

	private synchronized void registerActivityLifecycleCallbacks(final Activity hostActivity, final Dialog dialog) {
		// Lifecycle callbacks are only available on API 14 and above
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			Logger.debug(TAG + ": registerActivityLifecycleCallbacks: Activity: " + hostActivity.getClass().getName());
			Application application = hostActivity.getApplication();
			application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

				@Override
				public void onActivityStopped(Activity activity) {
					Logger.debug(TAG + ": onActivityStopped: activity: " + activity.getClass().getName());
				}

				@Override
				public void onActivityStarted(Activity activity) {
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				}

				@Override
				public void onActivityResumed(Activity activity) {
				}

				@Override
				public void onActivityPaused(Activity activity) {
					Logger.debug(TAG + ": onActivityPaused: activity: " + activity.getClass().getName());
					// Callbacks arrive for every activity in the application, so this check limits
					// dismissal to the dialog's own host.
					if ( hostActivity.equals(activity) && dialog != null ) {
						dialog.dismiss();
					}
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
					Logger.debug(TAG + ": onActivityDestroyed: activity: " + activity.getClass().getName());
				}

				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}
			});
		}
	}

	private synchronized void processAction(Context context, String action) {
		Logger.info(TAG + ": processAction: action: " + action);

		// Null, empty or whitespace-only actions are logged and ignored, so such a button only
		// closes the dialog.
		if ( action == null || action.trim().length() <= 0 ) {
			Logger.error(TAG + ": processAction: action: " + action + ", IS NULL or Empty");
			return;
		}

		IntentHelper.startActionViewIntent(context, action);
	}

	private synchronized void finishTheActivity(Activity activity) {
		try {
			if ( isSafeToCall(activity) ) {
				Logger.debug(TAG + ": finishTheActivity: activity: " + activity.getClass().getName());
				activity.finish();
			}
		} catch ( Exception ex ) {
			Logger.printStackTrace(ex);
			Logger.error(TAG + ": finishTheActivity: Exception: " + ex);
		}
	}

	private synchronized void clearTheExitWay() {
		Map<Activity, Dialog> dialogMap = reference.get();
		// Dismisses each stored dialog, then empties the map and clears the weak reference.
		if ( dialogMap != null && dialogMap.size() > 0 ) {
			Iterator<Dialog> it = dialogMap.values().iterator();
			while ( it.hasNext() ) {
				Dialog dialog = it.next();
				if ( dialog != null ) {
					dialog.dismiss();
				}
			}
		}
		this.dialogMap.clear();
		reference.clear();
	}

	private synchronized boolean isSafeToCall(Activity activity) {
		boolean isSafe = activity != null && !activity.isFinishing();

		// isDestroyed exists only from API 17, so older devices are checked for null and finishing
		// alone.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			isSafe = activity != null && !activity.isFinishing() && !activity.isDestroyed();
		}
		return isSafe;
	}
}
