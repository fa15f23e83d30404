/*
 * Robolectric tests of the LorriviaDrm entry points. Each test installs a store service, validates
 * one kind of component, idles the main looper so the posted verdict runs, and then checks the
 * visible outcome: a dialog and its intent, a widget image, notifications, a stopped service, the
 * wallpaper, or an input panel. Singletons are cleared before each test and debug logging is
 * switched off after it, so no test sees state left by another.
 */
package com.lorrivia.drm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.IBinder;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lorrivia.xgen.StoreLicensingService;
import com.lorrivia.xgen.core.drm.licensing.AnsweringStore;
import com.lorrivia.xgen.core.drm.licensing.AssetsHelper;
import com.lorrivia.xgen.core.drm.licensing.LicenseCheckerCallback;
import com.lorrivia.xgen.core.drm.licensing.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics, so that the bitmaps the library draws hold real pixels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LorriviaDrmTest {

	/**
	 * A service that offers no binding, used as the target of validateService.
	 */
	public static class PlainService extends Service {
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
	}

	/**
	 * Returns no engine; the test only needs a WallpaperService instance to validate.
	 */
	public static class Wallpaper extends WallpaperService {
		@Override
		public Engine onCreateEngine() {
			return null;
		}
	}

	/**
	 * Keeps the view passed to setInputView, so the test can read the panel the library installs.
	 */
	public static class Keyboard extends InputMethodService {
		View inputView;

		@Override
		public void setInputView(View view) {
			inputView = view;
		}
	}

	/**
	 * The Application shared by Robolectric with the code under test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The singletons keep the first Application: each test starts them anew. */
	@Before
	public void resetSingletons() throws Exception {
		// Sets each class's static pInstance field to null through reflection. The field name must
		// match in all three classes, or getDeclaredField throws.
		for (Class<?> type : new Class<?>[] { LorriviaValidator.class, DRMNotificationManager.class, ExitDialog.class }) {
			java.lang.reflect.Field instance = type.getDeclaredField("pInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	@After
	public void debugLogOff() {
		LorriviaDrm.setDebugLog(false);
	}

	private static void idle() {
		// Runs the tasks posted to the main looper, including LicenseChecker's callbacks. Without
		// it, the assertions would run before any verdict is delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Walks the tree depth first and collects the text of every TextView. Buttons are TextViews,
	 * so their labels are included.
	 */
	private static List<String> texts(View view, List<String> into) {
		if ( view instanceof TextView ) into.add(((TextView) view).getText().toString());
		if ( view instanceof ViewGroup ) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
		}
		return into;
	}

	@Test
	public void refusedActivityShowsStoreDialogOpensItsActionAndFinishes() {
		StoreLicensingService.install();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LorriviaDrm.validateActivity(activity);
		idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Store licence", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith(app.getPackageName() + " is not licensed"));
		assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("mma://details?id=" + app.getPackageName(), started.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dialogWithoutTextsUsesAssetDefaultsAndPausingFinishes() {
		// The store answers NOT_LICENSED with an empty signature and an empty JSON dialog. The
		// test expects the title, message and positive button to fall back to the asset strings.
		new AnsweringStore(LicenseCheckerCallback.NOT_LICENSED, "", "{}").install();
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		LorriviaDrmInspector.isValidActivityWithExitOnly(controller.get());
		idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(AssetsHelper.get(app, "LORRIVIA_TITLE"), shadowOf(dialog).getTitle());
		assertEquals(AssetsHelper.get(app, "LORRIVIA_READ_ERROR"), shadowOf(dialog).getMessage());
		assertEquals(AssetsHelper.get(app, "LORRIVIA_DIALOG_BUTTON_POSITIVE"), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// The activity stays open while the dialog shows, and finishes only once the activity is
		// paused.
		assertFalse(controller.get().isFinishing());
		controller.pause();
		idle();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void refusedWidgetIsRedrawnWithTintedImagesAndNotifies() {
		StoreLicensingService.install();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, "Widget");
		info.initialLayout = android.R.layout.activity_list_item;
		// Binds widget id 7 to a stock layout that holds an icon view, so the redrawn image can be
		// read back.
		shadowOf(manager).addBoundWidget(7, info);

		LorriviaDrm.validateWidgetUpdate(app, manager, 7);
		idle();

		ImageView icon = shadowOf(manager).getViewFor(7).findViewById(android.R.id.icon);
		Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		// A corner pixel with some blue and no red shows the tint was drawn, which needs the
		// native graphics mode.
		int corner = bitmap.getPixel(0, 0);
		assertTrue(Color.blue(corner) > 0 && Color.red(corner) == 0);
		assertEquals("Store licence", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void eachRefusedWidgetIsSentOnlyItsOwnImages() {
		StoreLicensingService.install();
		final AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.initialLayout = android.R.layout.activity_list_item;
		final List<Integer> bitmapBytes = new ArrayList<Integer>();
		// Records each update's memory estimate. Equal figures for ids 7 and 8 show that the
		// second RemoteViews did not also carry the first widget's images.
		AppWidgetManager manager = new AppWidgetManager(app, null) {
			@Override
			public AppWidgetProviderInfo getAppWidgetInfo(int appWidgetId) {
				return info;
			}

			@Override
			public void updateAppWidget(int appWidgetId, RemoteViews views) {
				bitmapBytes.add(views.estimateMemoryUsage());
			}
		};

		LorriviaDrm.validateWidgetUpdate(app, manager, new int[] { 7, 8 });
		idle();

		assertEquals(2, bitmapBytes.size());
		assertEquals(bitmapBytes.get(0), bitmapBytes.get(1));
	}

	@Test
	public void refusedPlainServiceStopsAndNotifies() {
		StoreLicensingService.install();
		PlainService service = Robolectric.setupService(PlainService.class);
		LorriviaDrm.validateService(service);
		idle();

		// The refused service stops itself and posts exactly one notification.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(1, notifications().size());
	}

	/** Robolectric does not model WallpaperManager.clear: this records it. */
	@Implements(WallpaperManager.class)
	public static class ClearRecordingWallpaperManager extends ShadowWallpaperManager {
		static boolean cleared;

		@Implementation
		protected void clear() {
			cleared = true;
		}
	}

	@Test
	@Config(shadows = ClearRecordingWallpaperManager.class)
	public void refusedWallpaperIsClearedThenSetBlack() throws Exception {
		StoreLicensingService.install();
		Wallpaper service = Robolectric.setupService(Wallpaper.class);
		WallpaperManager wallpaper = WallpaperManager.getInstance(app);
		LorriviaDrmInspector.isValidWallpaperService(service);
		idle();

		// clear runs during idle, but the black bitmap is not yet set at that point. The test
		// therefore polls up to 100 times at 100 ms, about ten seconds, before reading the corner
		// pixel.
		assertTrue(ClearRecordingWallpaperManager.cleared);
		assertNull(shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM));
		Bitmap black = null;
		for (int i = 0; i < 100 && black == null; i++) {
			Thread.sleep(100);
			black = shadowOf(wallpaper).getBitmap(WallpaperManager.FLAG_SYSTEM);
		}
		assertEquals(Color.BLACK, black.getPixel(0, 0));
	}

	@Test
	public void refusedInputMethodShowsTheDrmPanel() {
		StoreLicensingService.install();
		Keyboard keyboard = Robolectric.buildService(Keyboard.class).get();
		// The cast selects the Context overload of isValidService.
		LorriviaDrmInspector.isValidService((Context) keyboard);
		idle();

		List<String> texts = texts(keyboard.inputView, new ArrayList<String>());
		// The panel shows the two asset button labels and the store dialog's "Open store".
		assertTrue(texts.contains(AssetsHelper.get(app, "LORRIVIA_INPUT_METHOD_SETTINGS_BTTN_LABEL")));
		assertTrue(texts.contains(AssetsHelper.get(app, "LORRIVIA_INPUT_METHOD_HIDE_BTTN_LABEL")));
		assertTrue(texts.contains("Open store"));
	}

	@Test
	public void storeMissingNotifiesOncePerCachingPeriod() {
		// No store is installed here. The first validation notifies; after cancelAll, a second
		// validation in the same period sends nothing.
		PlainService service = Robolectric.setupService(PlainService.class);
		LorriviaDrm.validateService(service);
		idle();
		assertEquals(1, notifications().size());

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		LorriviaDrm.validateService(service);
		idle();
		assertEquals(0, notifications().size());
	}

	@Test
	public void notificationTimestampIsStoredObfuscated() throws Exception {
		// Sending a notification stores validityTimestamp, which the test expects not to be plain
		// digits.
		DRMNotificationManager.getInstance(app).sendWebViewNotification(app, true, "mma://contact", "Title", "Sub");
		assertEquals("Title", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		android.content.SharedPreferences prefs = app.getSharedPreferences("com.lorrivia.drm.DRMNotificationManager", 0);
		String stored = prefs.getString("validityTimestamp", null);
		assertNotNull(stored);
		assertFalse(stored.matches("\\d+"));

		// Clearing the singletons forces the stored value to be read again. A value that is fresh
		// and intact is not expired. The same value with its first character cut, or no value at
		// all, counts as expired.
		resetSingletons();
		assertFalse(DRMNotificationManager.getInstance(app).isExpiredTimeStamp());
		prefs.edit().putString("validityTimestamp", stored.substring(1)).commit();
		resetSingletons();
		assertTrue("altered value", DRMNotificationManager.getInstance(app).isExpiredTimeStamp());
		prefs.edit().clear().commit();
		resetSingletons();
		assertTrue(DRMNotificationManager.getInstance(app).isExpiredTimeStamp());
	}

	@Test
	public void debugLogSwitchesBothLogs() {
		// Logger.error always writes. Logger.debug and LorriviaDrm.logDebug write only in debug
		// mode, so with the mode off the counts are 1 and 0, and after switching it on they are 2
		// and 1.
		LorriviaDrm.setDebugLog(false);
		Logger.debug("hidden");
		LorriviaDrm.logDebug("hidden");
		Logger.error("shown");
		assertEquals(1, ShadowLog.getLogsForTag(Logger.TAG).size());
		assertEquals(0, ShadowLog.getLogsForTag(LorriviaDrm.TAG).size());

		LorriviaDrm.setDebugLog(true);
		Logger.debug("shown");
		LorriviaDrm.logDebug("shown");
		assertEquals(2, ShadowLog.getLogsForTag(Logger.TAG).size());
		assertEquals(1, ShadowLog.getLogsForTag(LorriviaDrm.TAG).size());
	}
}
