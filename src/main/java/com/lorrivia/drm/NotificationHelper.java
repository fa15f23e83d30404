/*
 * Builds and posts this app's notification under the fixed id NOTIFICATION_ID, so a new post
 * replaces the previous one, and cancels the app's other notifications. The two send methods
 * differ only in what a tap does: open a URL through ACTION_VIEW, or launch a package. Both go
 * through buildNotification, which uses Notification.Builder on API 11 and up and a bare
 * Notification below that, and scales the app icon to 48 dp for the large icon. The send methods
 * and clearNotification log and swallow exceptions; the cancel methods do not catch them.
 */
package com.lorrivia.drm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.DisplayMetrics;

import com.lorrivia.xgen.core.drm.licensing.Logger;

class NotificationHelper {

    public static final String TAG = NotificationHelper.class.getSimpleName();
    /**
     * Used by every post and by clearNotification, and it is the id spared by the API 23+ cancel
     * path.
     */
    public static final int NOTIFICATION_ID = 1001;

    /**
     * Send a Notification which will open the given url on click
     */
    public static void sendWebViewNotification(Context context, String url, String title,
                                               String subTitle) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The extra gives this app's package name to whatever activity handles the URL.
            intent.putExtra("PackageName", context.getPackageName());
            PendingIntent contentIntent = null;
            try {
                // A null or blank url leaves contentIntent null. The notification is still posted
                // but does nothing when tapped. If setting the data or creating the PendingIntent
                // throws, the exception is logged and the same thing happens.
                if (url != null && url.trim().length() > 0) {
                    intent.setData(Uri.parse(url));
                    // Request code 0 with FLAG_UPDATE_CURRENT means a matching PendingIntent that
                    // already exists is reused, with its extras replaced by these.
                    contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            } catch (Exception e) {
                Logger.printStackTrace(e);
                Logger.debug(TAG + ": sendWebViewNotification: FAILED TO PARSE URL Exception: " + e);
            }
            Notification notification = buildNotification(context, title, subTitle, contentIntent);

            if (notification != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }

        } catch (Exception e) {
            Logger.printStackTrace(e);
            Logger.debug(TAG + ": sendWebViewNotification: Exception: " + e);
        }
    }

    /**
     * Send a Notification which will launch the given package on click
     */
    public static void sendStoreNotification(Context context, String pkgName, String title,
                                             String subTitle) {

        Logger.debug(TAG + ": sendStoreNotification: pkgName: " + pkgName + ", title: " + title + ", subTitle: " + subTitle);
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PackageManager pm = context.getPackageManager();
            // getLaunchIntentForPackage returns null when the package has no launchable activity.
            Intent intent = pm.getLaunchIntentForPackage(pkgName);
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = buildNotification(context,
                    title, subTitle, contentIntent);
            if (notification != null) {
                notificationManager.notify(NOTIFICATION_ID, notification);
            }

        } catch (Exception e) {
            Logger.printStackTrace(e);
            Logger.error(TAG + ": sendStoreNotification: Exception: " + e);
        }
    }

    @SuppressLint("NewApi")
    private static Notification buildNotification(Context context, String title, String subTitle, PendingIntent contentIntent) {
        Notification notification;
        // API 11 and up use Notification.Builder. Older devices get a bare Notification with only
        // the click intent, a stock overlay icon and auto-cancel, so the title and texts are not
        // shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
            builder.setContentTitle(title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Sub text exists only from API 16. There, subTitle gets its own line; below API
                // 16 it is merged into the content text further down.
                builder.setSubText(subTitle);
            }
            builder.setOngoing(false);
            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(true);

            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }

            ApplicationInfo applicationInfo = context.getApplicationInfo();
            String applicationName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
            // The content text is the app's label. On API 11 to 15 it becomes label + ": " +
            // subTitle, e.g. "App: No license"; an empty or blank label adds no separator.
            builder.setContentText(applicationName);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                String separator = "";
                if (applicationName != null && applicationName.trim().length() > 0) {
                    separator = ": ";
                }
                String newSubText = applicationName + separator + subTitle;
                builder.setContentText(newSubText);
            }

            // If the app icon decodes, it is scaled to a 48 dp square and set as the large icon.
            // The small icon stays the stock alert drawable either way.
            Bitmap b = LoadAppIconBitmap(context);
            if (b != null) {
                b = getResizedBitmap(b, dpToPx(context, 48), dpToPx(context, 48));
                builder.setLargeIcon(b);
                builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
            }

            // build() is available from API 16; getNotification() does the same on older levels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification = builder.build();
            } else {
                notification = builder.getNotification();
            }
            // Auto-cancel is also set directly on the flags, so a tap dismisses the notification
            // on both builder paths.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            notification = new Notification();
            notification.contentIntent = contentIntent;
            notification.icon = android.R.drawable.ic_notification_overlay;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        return notification;
    }

    public static void clearNotification(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        } catch (Exception e) {
            Logger.printStackTrace(e);
        }
    }

    /**
     * Returns null when decoding fails or throws; buildNotification then leaves out the large
     * icon.
     */
    private static Bitmap LoadAppIconBitmap(Context context) {

        Bitmap bitmap = null;
        try {
            int iconId = context.getApplicationInfo().icon;
            bitmap = BitmapFactory.decodeResource(context.getResources(),
                    iconId, getImageOptions());
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Decodes to ARGB_8888 with dithering and density scaling, giving the decoder a 16 KB scratch
     * buffer.
     */
    private static android.graphics.BitmapFactory.Options getImageOptions() {

        android.graphics.BitmapFactory.Options myOptions = new android.graphics.BitmapFactory.Options();

        myOptions.inDither = true;
        myOptions.inScaled = true;
        myOptions.inTempStorage = new byte[16 * 1024];
        myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        myOptions.inPurgeable = true;
        return myOptions;
    }

    /**
     * Each axis is scaled on its own, so a non-square icon is stretched. For example, 192x96
     * resized to 96x96 uses scales of 0.5 and 1.0. Filtering is off.
     */
    private static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        // Create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // Resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // Recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    /* Converts Density Independant Pixel into Actual Pixel*/
    private static int dpToPx(Context context, int sizeInDip) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int px = Math.round(sizeInDip * (metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Cancels each active notification of this app whose id differs from notificationIdToExclude.
     * getActiveNotifications needs API 23, so callers check the level first, as
     * cancelIfMatchConditions does.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void cancelAllNotifications(Context context, int notificationIdToExclude) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
        if (statusBarNotifications != null && statusBarNotifications.length > 0) {
            for (StatusBarNotification statusBarNotification : statusBarNotifications) {
                int targetNotificationId = statusBarNotification.getId();
                if (targetNotificationId != notificationIdToExclude) {
                    notificationManager.cancel(targetNotificationId);
                }
            }
        }
    }

    /**
     * Cancels every notification this app has posted, including NOTIFICATION_ID.
     */
    private static void cancelAllNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Uses the cancel that spares NOTIFICATION_ID on API 23 and up, and falls back to cancelling
     * everything below that.
     */
    private static void manageCancelNotifications(Context context) {
        final int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.M) {
            cancelAllNotifications(context, NOTIFICATION_ID);
        } else {
            cancelAllNotifications(context);
        }
    }

    /**
     * Cancel all notifications except NOTIFICATION_ID if api is 23 or higher.
     *
     * @param context
     */
    public static void cancelIfMatchConditions(final Context context) {
        // Below API 23 nothing is cancelled.
        final int currentApiVersion = Build.VERSION.SDK_INT;
        if (currentApiVersion >= Build.VERSION_CODES.M) {
            cancelAllNotifications(context, NOTIFICATION_ID);
        }
    }
}
