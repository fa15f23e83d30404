package com.lorrivia.drm;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.lorrivia.xgen.core.drm.licensing.AESObfuscator;
import com.lorrivia.xgen.core.drm.licensing.Logger;
import com.lorrivia.xgen.core.drm.licensing.PreferenceObfuscator;

class DRMNotificationManager {

	public static final String TAG = DRMNotificationManager.class.getSimpleName();
	/**
	 * Milliseconds added to the current time each time a notification is shown; isExpiredTimeStamp
	 * reports false until the clock reaches the resulting sum.
	 */
	private long NOTIFICATION_CACHING_PERIOD = 3110400000000L;
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };
	private static final String PREFS_FILE = "com.lorrivia.drm.DRMNotificationManager";
	private static final String PREF_VALIDITY_TIMESTAMP = "validityTimestamp";
	private static final String DEFAULT_VALIDITY_TIMESTAMP = "0";

	private static DRMNotificationManager pInstance = null;
	private long mValidityTimestamp;

	/**
	 * A preference obfuscator that is used to store the notification validity timestamp.
	 */
	private PreferenceObfuscator mPreferences;

	private DRMNotificationManager(Context context) {
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		AESObfuscator obfuscator = new AESObfuscator(SALT, context.getPackageName(), deviceId);
		SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, 0);
		mPreferences = new PreferenceObfuscator(sp, obfuscator);
		// If getString yields the default "0", the field starts at 0; a stored string that
		// Long.parseLong rejects throws NumberFormatException out of the constructor.
		mValidityTimestamp = Long.parseLong(mPreferences.getString(PREF_VALIDITY_TIMESTAMP, DEFAULT_VALIDITY_TIMESTAMP));

		pInstance = this;
	}

	public static DRMNotificationManager getInstance(Context context) {
		if (pInstance == null) {
			// Later calls return this same object and ignore the Context they pass.
			pInstance = new DRMNotificationManager(context);
		}

		return pInstance;
	}

	public void sendWebViewNotification(Context context, boolean shouldShowNotification, String url, String title, String subTitle) {
		Logger.debug(TAG + ": sendWebViewNotification: shouldShowNotification: " + shouldShowNotification + ",url: " + url + ", title: " + title + ", subTitle: " + subTitle);
		// When shouldShowNotification is false, only the log line runs and the stored timestamp is
		// left unchanged; the same holds in sendStoreNotification.
		if ( shouldShowNotification ) {
			NotificationHelper.sendWebViewNotification(context, url, title, subTitle);
			resetValidityTimestamp();
		}
	}

	public void sendStoreNotification(Context context, boolean shouldShowNotification, String pkgName, String title, String subTitle) {
		Logger.debug(TAG + ": sendWebViewNotification: shouldShowNotification: " + shouldShowNotification + ", pkgName: " + pkgName + ", title: " + title + ", subTitle: " + subTitle);
		if ( shouldShowNotification ) {
			NotificationHelper.sendStoreNotification(context, pkgName, title, subTitle);
			resetValidityTimestamp();
		}
	}

	/**
	 * Pick up next NOTIFICATION_CACHING_PERIOD period
	 */
	private void resetValidityTimestamp() {
		// Example: at currentTimeMillis 1000 the stored value becomes 1000 plus
		// NOTIFICATION_CACHING_PERIOD, and the commit below writes it so later reads see it.
		mValidityTimestamp = System.currentTimeMillis() + NOTIFICATION_CACHING_PERIOD;
		setValidityTimestamp(Long.toString(mValidityTimestamp));

		// Commit changes
		mPreferences.commit();
	}

	/**
	 * Records the validity timestamp in the obfuscated preferences without committing them.
	 *
	 * @param validityTimestamp
	 *            the validity timestamp as a string.
	 */
	private void setValidityTimestamp(String validityTimestamp) {
		Long lValidityTimestamp;
		try {
			lValidityTimestamp = Long.parseLong(validityTimestamp);
		} catch (NumberFormatException e) {
			// Not parsable, fall back to a full caching period.
			Logger.warn(TAG + ": setValidityTimestamp: License validity timestamp (VT) missing, caching for a minute");
			lValidityTimestamp = System.currentTimeMillis() + NOTIFICATION_CACHING_PERIOD;
			validityTimestamp = Long.toString(lValidityTimestamp);
		}

		mValidityTimestamp = lValidityTimestamp;
		mPreferences.putString(PREF_VALIDITY_TIMESTAMP, validityTimestamp);
	}

	private long getValidityTimestamp() {
		// Reads the committed string on each call rather than using mValidityTimestamp; an
		// unparsable stored value throws NumberFormatException to the caller.
		return Long.parseLong(mPreferences.getString(PREF_VALIDITY_TIMESTAMP, DEFAULT_VALIDITY_TIMESTAMP));
	}

	public boolean isExpiredTimeStamp() {
		long currentTime = System.currentTimeMillis();
		long validityTimestamp = getValidityTimestamp();
		// Stored 0 with the clock at 5000 gives true, stored now+10 gives false, and any negative
		// stored value gives false whatever the time.
		boolean isExpiredTimeStamp = ( currentTime >= validityTimestamp ) && validityTimestamp >= 0;
		Logger.debug(TAG + ": isExpiredTimeStamp: currentTime: " + currentTime + ", validityTimestamp: " + validityTimestamp);
		Logger.debug(TAG + ": isExpiredTimeStamp: isExpiredTimeStamp: " + isExpiredTimeStamp);
		return isExpiredTimeStamp;
	}

}
