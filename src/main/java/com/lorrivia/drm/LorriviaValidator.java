/*
 * Runs a license check for an app widget update, an activity or a service, and when the checker's
 * callback reports dontAllow or applicationError, disables that component in a way suited to its
 * kind. All three entry points share one LicenseChecker, built once by the lazily created
 * singleton from the application context and a StrictPolicy. For a widget or service, the block
 * path first cancels this app's other notifications on API 23 and up, then takes a click URL from
 * the ActionDialog's buttons and posts a notification through DRMNotificationManager. An activity
 * gets an exit dialog instead. Service blocking then branches on the concrete type: wallpaper,
 * input method or any other Service.
 */
package com.lorrivia.drm;

import android.app.Activity;
import android.app.Service;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lorrivia.xgen.core.drm.licensing.ActionDialog;
import com.lorrivia.xgen.core.drm.licensing.AssetsHelper;
import com.lorrivia.xgen.core.drm.licensing.LicenseChecker;
import com.lorrivia.xgen.core.drm.licensing.LicenseCheckerCallback;
import com.lorrivia.xgen.core.drm.licensing.Logger;
import com.lorrivia.xgen.core.drm.licensing.ResponseData;
import com.lorrivia.xgen.core.drm.licensing.StrictPolicy;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LorriviaValidator implements Validator {

    public static final String TAG = LorriviaValidator.class.getSimpleName();

    /**
     * Shared instance, assigned both inside the constructor and by getInstance; once it is
     * non-null it is never replaced, so the Context passed on later calls is ignored.
     */
    private static LorriviaValidator pInstance;

    /**
     * Created once in the constructor and reused by every checkAccess call from the three isValid
     * methods.
     */
    private LicenseChecker licenseChecker;

    private LorriviaValidator(final Context context) {
        final StrictPolicy policy = new StrictPolicy(false);
        // Prefers the application context so the long-lived singleton does not keep the Activity
        // or Service that first asked for it; the given context is used only when
        // getApplicationContext returns null.
        Context appContext = context;
        if (context.getApplicationContext() != null) {
            appContext = context.getApplicationContext();
        }
        licenseChecker = new LicenseChecker(appContext, policy,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkd5P6tcVYNa4xFkKHt592HlOYrFq9T1OlDvkFpkdN9o+0cvTF2iQ8fjPQJ7eG6cr7Hc7Ch0mRtr1g4LFLQI92OrLAGTCag5Uyk/z4uKZUTtN/o54PSWMx16XiuzaK66MWmNfTnEVTb4uYXqnajZkNjfA6QdxT03c3zMLUwuf0kKwSaRjmWyY7Rb+mjRmxf09FIktB9fZPg1LSXXISalW4SC5hH7CYPxca1NuJmLq1uN0ANRgchh6jVXOhb+IAp9BugjlJ0LAFzQU76mOHoonyy/kD1abGo/WruKh8+LuCrjvV0p7EJxR0AZEFnGystjVLwLsMPhHs7q7Tp77NplhVwIDAQAB");
        pInstance = this;
    }

    /**
     * Lazily creates the validator on the first call. The context matters only then, because every
     * later call returns the existing instance unchanged.
     */
    public static LorriviaValidator getInstance(final Context context) {
        if (pInstance == null) {
            pInstance = new LorriviaValidator(context);
        }
        return pInstance;
    }

    /**
     * The check reports through the callback, not a return value. Allow only logs, leaving the
     * widgets untouched, while dontAllow and applicationError both hand the same widget ids to
     * blockWidget.
     */
    @Override
    public void isValidWidgetUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

        licenseChecker.checkAccess(context, new LicenseCheckerCallback() {

            @Override
            public void allow(int reason, ResponseData response, ActionDialog drmActionDialog) {
                Logger.debug(TAG + ": isValidWidgetUpdate: allow: reason: " + reason);

            }

            @Override
            public void dontAllow(int reason, ResponseData response, ActionDialog drmActionDialog) {
                Logger.error(TAG + ": isValidWidgetUpdate: dontAllow: reason: " + reason);
                Logger.error(TAG + ": isValidWidgetUpdate: dontAllow: actionDialog: " + drmActionDialog);
                blockWidget(context, reason, drmActionDialog,appWidgetManager, appWidgetIds);
            }

            @Override
            public void applicationError(int reason, ResponseData response, ActionDialog drmActionDialog) {
                Logger.error(TAG + ": isValidWidgetUpdate: applicationError: reason: " + reason);
                Logger.error(TAG + ": isValidWidgetUpdate: applicationError: actionDialog: " + drmActionDialog);
                blockWidget(context, reason, drmActionDialog,appWidgetManager, appWidgetIds);
            }
        });
    }

    /**
     * Allow only logs; dontAllow and applicationError both show the exit dialog through
     * blockActivity.
     */
    @Override
    public void isValidActivity(final Activity activity) {

        licenseChecker.checkAccess(activity, new LicenseCheckerCallback() {

            @Override
            public void allow(int reason, ResponseData response, ActionDialog drmActionDialog) {
                Logger.debug(TAG + ": isValidActivity: allow: reason: " + reason);
            }

            @Override
            public void dontAllow(int reason, ResponseData response, ActionDialog drmActionDialog) {
                Logger.error(TAG + ": isValidActivity: dontAllow: reason: " + reason);
                Logger.error(TAG + ": isValidActivity: dontAllow: actionDialog: " + drmActionDialog);
                blockActivity(activity, drmActionDialog);
            }

            @Override
            public void applicationError(int reason, ResponseData response, ActionDialog drmActionDialog) {
                Logger.error(TAG + ": isValidActivity: applicationError: reason: " + reason);
                blockActivity(activity, drmActionDialog);
            }
        });
    }

    /**
     * Both failure callbacks pass the service and reason to blockTheService, whose effect depends
     * on whether the service is a wallpaper, an input method or a plain Service.
     */
    @Override
    public void isValidService(final Service service) {

        licenseChecker.checkAccess(service, new LicenseCheckerCallback() {

            @Override
            public void allow(int reason, ResponseData response, ActionDialog drmActionDialog) {
                Logger.debug(TAG + ": isValidService: allow: reason: " + reason);
            }

            @Override
            public void dontAllow(int reason, ResponseData response, ActionDialog drmActionDialog) {
                Logger.error(TAG + ": isValidService: dontAllow: reason: " + reason);
                Logger.error(TAG + ": isValidService: dontAllow: actionDialog: " + drmActionDialog);
                blockTheService(service, reason, drmActionDialog);
            }

            @Override
            public void applicationError(int reason, ResponseData response, ActionDialog drmActionDialog) {
                Logger.error(TAG + ": isValidService: applicationError: reason: " + reason);
                Logger.error(TAG + ": isValidService: applicationError: actionDialog: " + drmActionDialog);
                blockTheService(service, reason, drmActionDialog);
            }
        });
    }

    /**
     * The dialog's title, message and positive-button text are read by key through AssetsHelper
     * and shown together with the ActionDialog supplied by the checker.
     */
    private void blockActivity(Activity activity, ActionDialog actionDialog) {
        String defaultTitle = AssetsHelper.get(activity, "LORRIVIA_TITLE");
        String defaultMsg = AssetsHelper.get(activity, "LORRIVIA_READ_ERROR");
        String defaultPosText = AssetsHelper.get(activity, "LORRIVIA_DIALOG_BUTTON_POSITIVE");
        ExitDialog.getInstance().ShowExitDialog(activity, defaultTitle, defaultMsg, defaultPosText,
                actionDialog);
    }

    /**
     * The steps run in this order: cancel other notifications, pick a URL, settle the notification
     * flag, post the notification, then disable the service by its type. Exceptions thrown inside
     * the type-specific try block are logged and swallowed.
     */
    private void blockTheService(final Context context, int reason, final ActionDialog actionDialog) {

        NotificationHelper.cancelIfMatchConditions(context);
        String url = null;
        // The positive button's action is preferred. The negative button's action is used only
        // when the positive one is missing, null or blank. Example: a positive action of "  " with
        // a negative action set yields the negative action, and with neither button the url stays
        // null.
        if (actionDialog.getPosActionButton() != null) {
            url = actionDialog.getPosActionButton().getAction();
        }
        if (url == null || url.trim().length() == 0) {
            if (actionDialog.getNegActionButton() != null) {
                url = actionDialog.getNegActionButton().getAction();
            }
        }

        // The flag is overwritten only for ERROR_STORE_NOT_INSTALLED; for any other reason the
        // value already in the ActionDialog is kept.
        if (reason == LicenseCheckerCallback.ERROR_STORE_NOT_INSTALLED) {
            //If isExpiredTimeStamp (i.e time stamp changed) shouldShowNotification is set to true,
            // otherwise (i.e time stamp is proper) shouldShowNotification is set to false
            if (DRMNotificationManager.getInstance(context).isExpiredTimeStamp()) {
                actionDialog.setShouldShowNotification(true);
            } else {
                actionDialog.setShouldShowNotification(false);
            }
        }
        // The title here comes from the LORRIVIA_TITLE asset string, not from the ActionDialog's
        // title as in blockWidget.
        DRMNotificationManager.getInstance(context).sendWebViewNotification(context, actionDialog.isShouldShowNotification(),
                url, AssetsHelper.get(context, "LORRIVIA_TITLE"),
                actionDialog.getMessage());

        try {
            Logger.debug(TAG + ": blockTheService: " + context.getClass().getName());
            // The checks go from most to least specific. WallpaperService and InputMethodService
            // are both Service subclasses, so the plain Service branch has to stay last or it
            // would catch them first.
            if (context instanceof WallpaperService) {

                Logger.debug(TAG + ": blockTheService: Instance if WallpaperService");
                final WallpaperService service = (WallpaperService) context;
                // The wallpaper is cleared at once, and a black replacement is scheduled 2000 ms
                // later on a new single-thread executor.
                clearWallpaper(service);

                // Replace the wallpaper with a blank one after a short delay
                ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();

                scheduledExecutorService.schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If setBitmap throws IOException, it is only logged and the wallpaper
                            // stays cleared.
                            WallpaperManager.getInstance(service).setBitmap(createBlankWallpaper(service));
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.error(e.getStackTrace().toString());
                        }
                    }
                }, 2000, TimeUnit.MILLISECONDS);
            } else if (context instanceof InputMethodService) {
                Logger.debug(TAG + ": blockTheService: Instance if InputMethodService");
                final InputMethodService inputMethodService = (InputMethodService) context;
                final String text = AssetsHelper.get(context, "LORRIVIA_CUSTOM_KEYBOARD_HOVER_TEXT");
                // The runnable is posted at the front of the main looper's queue because
                // setInputView changes the keyboard's view, which must happen on the UI thread,
                // ahead of other pending messages.
                Handler handler = new Handler(context.getMainLooper());
                handler.postAtFrontOfQueue(new Runnable() {

                    @Override
                    public void run() {
                        inputMethodService.setInputView(UiHelper.getDRMViewForInputMethod(context, text, actionDialog));
                    }
                });

            } else if (context instanceof Service) {
                Logger.debug(TAG + ": blockTheService: Instance if Service");
                Service service = (Service) context;

                // The service stops itself first, then the widgets are updated from the
                // application context with the dialog's message.
                service.stopSelf();

                WidgetHelper.processWidgetFromAppContext(context, actionDialog.getMessage());
            }
        } catch (Exception e) {
            Logger.error(TAG + ": blockTheService: FAILED");
            Logger.printStackTrace(e);
        }
    }

    /**
     * Builds a full-screen RGB_565 bitmap filled with black, sized from the default display's
     * metrics. For example, a 1080x1920 display gives a 1080x1920 bitmap at 2 bytes per pixel,
     * about 4 MB.
     */
    private Bitmap createBlankWallpaper(final Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        Bitmap.Config conf = Bitmap.Config.RGB_565;
        Bitmap bmp = Bitmap.createBitmap(metrics.widthPixels , metrics.heightPixels, conf);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLACK);
        return bmp;
    }

    @Deprecated
    private void killWallpaperService(WallpaperService service) {
        clearWallpaper(service);
        service.stopSelf();
        service.onDestroy();
    }


    /**
     * Any exception from WallpaperManager is logged and swallowed, so the caller carries on with
     * the next step.
     */
    private void clearWallpaper(Context service) {
        Logger.debug(TAG + ": clearWallpaper");
        try {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(service);
            wallpaperManager.clear();
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Uses the same URL choice and notification-flag rule as blockTheService, but the notification
     * carries the ActionDialog's own title and message, and the widgets in appWidgetIds are then
     * updated to show that message.
     */
    private void blockWidget(Context context, int reason, ActionDialog actionDialog,AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        NotificationHelper.cancelIfMatchConditions(context);
        String title = actionDialog.getTitle();
        String text = actionDialog.getMessage();
        String url = null;
        if (actionDialog.getPosActionButton() != null) {
            url = actionDialog.getPosActionButton().getAction();
        }
        if (url == null || url.trim().length() == 0) {
            if (actionDialog.getNegActionButton() != null) {
                url = actionDialog.getNegActionButton().getAction();
            }
        }
        if (reason == LicenseCheckerCallback.ERROR_STORE_NOT_INSTALLED) {
            //If isExpiredTimeStamp (i.e time stamp changed) shouldShowNotification is set to true,
            // otherwise (i.e time stamp is proper) shouldShowNotification is set to false
            if (DRMNotificationManager.getInstance(context).isExpiredTimeStamp()) {
                actionDialog.setShouldShowNotification(true);
            } else {
                actionDialog.setShouldShowNotification(false);
            }
        }
        DRMNotificationManager.getInstance(context).sendWebViewNotification(context, actionDialog.isShouldShowNotification(),
                url, title,text);

        alterAppWidget(context, actionDialog.getMessage(),appWidgetManager,appWidgetIds);
    }
	/**
	 * Hands the message and widget ids straight to WidgetHelper.updateWidget.
	 */
	private void alterAppWidget(Context context,final String message,final AppWidgetManager appWidgetManager,final int[] appWidgetIds) {
        WidgetHelper.updateWidget(context, message, appWidgetManager, appWidgetIds);
	}
}
