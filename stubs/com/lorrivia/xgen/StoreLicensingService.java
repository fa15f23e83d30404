/*
 * Stand-in for the store app (package com.lorrivia.xgen) and its licensing service, which can't be
 * had here. It is a licence server, so it always refuses: every check is answered NOT_LICENSED,
 * with an empty signature and the store's dialog. Compiled into the tests only.
 */
package com.lorrivia.xgen;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import com.lorrivia.xgen.core.drm.licensing.ActionDialog;
import com.lorrivia.xgen.core.drm.licensing.ILicenseResultListener;
import com.lorrivia.xgen.core.drm.licensing.ILicensingService;
import com.lorrivia.xgen.core.drm.licensing.LicenseCheckerCallback;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class StoreLicensingService extends ILicensingService.Stub {

	public static final String STORE_PACKAGE = "com.lorrivia.xgen";

	/**
	 * Makes the Robolectric device look like one with the store: its package is installed and
	 * bindService reaches this service.
	 */
	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo store = new PackageInfo();
		store.packageName = STORE_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(store);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(STORE_PACKAGE, StoreLicensingService.class.getName()), new StoreLicensingService());
	}

	@Override
	public void checkLicense(long nonce, String packageName, String requestMap, ILicenseResultListener listener)
			throws RemoteException {
		JSONObject request;
		try {
			request = new JSONObject(requestMap);
		} catch (JSONException e) {
			request = new JSONObject();
		}
		int code = LicenseCheckerCallback.NOT_LICENSED;
		String signedData = code + "|" + nonce + "|" + packageName + "|" + request.optString("app_version_code")
				+ "||" + System.currentTimeMillis();
		ActionDialog dialog = new ActionDialog("Store licence",
				request.optString("app_name") + " is not licensed on this device. Buy it in the store.",
				new ActionDialog.ActionButton("Open store", "mma://details?id=" + packageName),
				new ActionDialog.ActionButton("Exit", null));
		listener.verifyLicense(code, signedData, "", dialog.toString());
	}
}
