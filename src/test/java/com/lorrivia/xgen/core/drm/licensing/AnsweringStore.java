package com.lorrivia.xgen.core.drm.licensing;

import android.content.ComponentName;
import android.os.RemoteException;

import com.lorrivia.xgen.StoreLicensingService;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * A test's own store service: answers every check with the given code, signature and dialog, over
 * signed data that carry the request's nonce and package name.
 */
public class AnsweringStore extends ILicensingService.Stub {
	private final int code;
	private final String signature;
	private final String dialog;

	public AnsweringStore(int code, String signature, String dialog) {
		this.code = code;
		this.signature = signature;
		this.dialog = dialog;
	}

	public void install() {
		StoreLicensingService.install();
		// Binding to the store's package now reaches this object.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(StoreLicensingService.STORE_PACKAGE, "AnsweringStore"), this);
	}

	@Override
	public void checkLicense(long nonce, String packageName, String requestMap, ILicenseResultListener listener)
			throws RemoteException {
		// The signed data have ResponseData's six fields: code|nonce|package|1||now, with
		// versionCode 1 and an empty userId. The given signature is sent unchanged, so a LICENSED
		// code with an empty signature fails verification.
		listener.verifyLicense(code, code + "|" + nonce + "|" + packageName + "|1||" + System.currentTimeMillis(),
				signature, dialog);
	}
}
