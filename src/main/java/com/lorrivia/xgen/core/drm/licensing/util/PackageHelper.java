/*
 * Reads facts about the installed app through PackageManager: its version, display name and
 * signing-certificate digest, and whether the store package is installed. Most lookup failures
 * become fallback values ("", null, -1, false, or the built-in store package name) instead of
 * exceptions. getThisPackageInfo is the exception and passes NameNotFoundException on to its
 * caller. The store package name comes from AssetsHelper when that gives a non-blank value, and
 * from the constant otherwise.
 */
package com.lorrivia.xgen.core.drm.licensing.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.util.Base64;

import com.lorrivia.xgen.core.drm.licensing.AssetsHelper;
import com.lorrivia.xgen.core.drm.licensing.Logger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageHelper {
	/**
	 * Default store package name, used when the asset value is missing or blank, or when reading
	 * it throws.
	 */
	private static final String LORRIVIA_APP_STORE_PKG_NAME =  "com.lorrivia.xgen";
	
	public static boolean isStorePackageInstalled(Context context) {
		boolean result = false;
		String pkgName = getStorePackageName(context);
		result = isPackageInstalled(context, pkgName);
		return result;
	}
	
	/**
	 * Only NameNotFoundException turns into false; any other exception from PackageManager reaches
	 * the caller.
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			return true;
		} catch(PackageManager.NameNotFoundException ex) {
			return false;
		}
	}
	
	public static String getStorePackageName(Context context) {
		try {
			// Example: an asset value of "   " trims to length 0, so the constant is used; a
			// non-blank value is returned untrimmed.
			String pkgName = AssetsHelper.get(context, "LORRIVIA_PACKAGE_NAME");
			if (pkgName == null || pkgName.trim().length() == 0) {
				pkgName = LORRIVIA_APP_STORE_PKG_NAME;
			}
			return pkgName;
		} catch (Exception ex) {
			return LORRIVIA_APP_STORE_PKG_NAME;
		}
	}
	
	/**
	 * Returns the Base64 of the "SHA" digest of the first signing certificate, or "" if the lookup
	 * fails, the digest algorithm is unavailable, the signature array is empty or anything else
	 * throws. sb is appended only after the digest succeeds, so the result is never partial.
	 * Base64.DEFAULT ends its output with a newline, so a non-empty result carries a trailing
	 * newline.
	 */
	public static String getSHAKey(Context context) {
		StringBuilder sb = new StringBuilder();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// only the first signature is used
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				sb.append(key);
				break;
			}
		} catch (NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {
			
		} catch (Exception e) {
			
		}
		return sb.toString();
	}	
	
	/**
	 * Returns applicationInfo.name when it is non-empty, and loads the PackageManager label only
	 * when that name is null or empty. A missing PackageInfo or ApplicationInfo gives "".
	 */
	public static String getAppName(Context context) {
		try {
			PackageInfo packageInfo = getThisPackageInfo(context);
			if (packageInfo == null || packageInfo.applicationInfo == null) {
				return "";
			}
			if (packageInfo.applicationInfo.name == null || packageInfo.applicationInfo.name.length() == 0) {
				CharSequence charSeq = packageInfo.applicationInfo.loadLabel(context.getPackageManager());
				return charSeq == null ? "" : charSeq.toString();
			}
			return packageInfo.applicationInfo.name == null ? "" : packageInfo.applicationInfo.name;
		} catch (NameNotFoundException e) {
			Logger.printStackTrace(e);
			return "";
		}		
	}
	
	/**
	 * Flags 0 asks only for the basic fields; a failure is thrown to the caller rather than
	 * replaced with a fallback.
	 */
	public static PackageInfo getThisPackageInfo(Context context) throws NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);		
	}
	
	public static String getVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (NameNotFoundException e) {
			Logger.printStackTrace(e);
			// Returns null rather than "", and buildRequestMap passes it on unchanged.
			return null;
		}
	}
	
	public static int getVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			Logger.printStackTrace(e);
			// -1 marks failure; getStringVersionCode turns it into "-1".
			return -1;
		}		
	}
	
	public static String getStringVersionCode(Context context) {
		return Integer.toString(PackageHelper.getVersionCode(context));
	}	
}
