/*
 * Decides whether this install may run and delivers the verdict to a LicenseCheckerCallback.
 * checkAccess tries four paths in order: a licence the policy remembers, then missing assets, then
 * a missing store app, and finally binding to the store's licensing service. For that last path
 * one Check object is both the ServiceConnection and the listener for the store's answer.
 * onServiceConnected sends the request, and verifyLicense unbinds, parses and verifies the answer
 * before reporting it. Every verdict is posted to the main looper. The policy is the only state
 * shared between checks, and it changes only after a verified LICENSED answer.
 */
package com.lorrivia.xgen.core.drm.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.lorrivia.xgen.core.drm.licensing.util.PackageHelper;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Asks the store's licensing service whether this install is licensed and reports the answer to a
 * LicenseCheckerCallback on the main thread. A LICENSED answer counts only when it is signed with
 * the store's key and carries this request's code, nonce and package name.
 */
public class LicenseChecker {

	/**
	 * Prefix for this class's log lines.
	 */
	public static final String TAG = LicenseChecker.class.getSimpleName();

	/**
	 * Shared generator. Each Check takes its own nonce from it, so an answer recorded for an
	 * earlier request carries the wrong nonce and fails verification.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private final Context mContext;
	private final StrictPolicy mPolicy;
	private final PublicKey mPublicKey;
	/**
	 * allow, dontAllow and applicationError all post through this handler, so the callback runs on
	 * the main thread whatever thread the store's answer arrives on.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * @param encodedPublicKey the store's Base64 X.509 RSA public key
	 */
	public LicenseChecker(Context context, StrictPolicy policy, String encodedPublicKey) {
		mContext = context;
		mPolicy = policy;
		try {
			// A malformed Base64 string throws IllegalArgumentException here, and a bad key spec
			// throws a GeneralSecurityException; both become the same IllegalArgumentException.
			byte[] key = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid public key", e);
		}
	}

	/**
	 * The remembered licence is checked first, so once it is set, neither the assets nor the store
	 * are looked at again. The context argument is used for the checks and the Check, while the
	 * binding goes through the constructor's context.
	 */
	public void checkAccess(Context context, LicenseCheckerCallback callback) {
		if ( mPolicy.allowAccess() ) {
			allow(callback, null, null);
		} else if ( !AssetsHelper.isAssetsAvailable(context) ) {
			applicationError(callback, LicenseCheckerCallback.ERROR_ASSETS_NOT_FOUND, null,
					ActionDialog.Factory.createAssetsNotFoundActionDialog());
		} else if ( !PackageHelper.isStorePackageInstalled(context) ) {
			dontAllow(callback, LicenseCheckerCallback.ERROR_STORE_NOT_INSTALLED, null,
					ActionDialog.Factory.createStorefrontNotFoundActionDialog(context));
		} else {
			// The action is the service interface's class name, and setPackage limits the match to
			// the store's own package.
			Intent intent = new Intent(ILicensingService.class.getName());
			intent.setPackage(PackageHelper.getStorePackageName(context));
			Check check = new Check(context, callback);
			// When bindService returns false, no connection callback will follow, so the error is
			// reported here instead.
			if ( !mContext.bindService(intent, check, Context.BIND_AUTO_CREATE) ) {
				Logger.error(TAG + ": checkAccess: could not bind to the licensing service");
				check.contactingServiceError();
			}
		}
	}

	/**
	 * On the remembered-licence path, data and dialog are both null.
	 */
	private void allow(final LicenseCheckerCallback callback, final ResponseData data, final ActionDialog dialog) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.allow(LicenseCheckerCallback.LICENSED, data, dialog);
			}
		});
	}

	private void dontAllow(final LicenseCheckerCallback callback, final int reason, final ResponseData data, final ActionDialog dialog) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(reason, data, dialog);
			}
		});
	}

	private void applicationError(final LicenseCheckerCallback callback, final int reason, final ResponseData data, final ActionDialog dialog) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callback.applicationError(reason, data, dialog);
			}
		});
	}

	/**
	 * Any failure, such as bad Base64, null strings or a signature made with another key, gives
	 * false instead of throwing. The caller then treats the answer as unverified.
	 */
	private boolean isSigned(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(mPublicKey);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Logger.printStackTrace(e);
			return false;
		}
	}

	/**
	 * One check: the connection to the store's service and the listener for its answer.
	 */
	private class Check extends ILicenseResultListener.Stub implements ServiceConnection {
		private final Context context;
		private final LicenseCheckerCallback callback;
		/**
		 * Drawn once per Check. It is sent with the request and compared with the nonce in the
		 * signed answer.
		 */
		private final long nonce = RANDOM.nextLong();

		Check(Context context, LicenseCheckerCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		/**
		 * Builds its dialog from the context given to checkAccess.
		 */
		void contactingServiceError() {
			applicationError(callback, LicenseCheckerCallback.ERROR_CONTACTING_SERVICE, null,
					ActionDialog.Factory.createServiceConnectionErrorActionDialog(context));
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Both a null service and a RemoteException fall through to the unbind and error
			// below. The return after checkLicense skips them when the request was sent.
			ILicensingService service = ILicensingService.Stub.asInterface(binder);
			if ( service != null ) {
				try {
					// Passing this as the listener makes the store answer through this Check's
					// verifyLicense.
					service.checkLicense(nonce, context.getPackageName(), VerifyRequest.getJSONRequestMap(context), this);
					return;
				} catch (RemoteException e) {
					Logger.printStackTrace(e);
				}
			}
			Logger.error(TAG + ": onServiceConnected: could not call the licensing service");
			// Releases the binding before reporting, so a failed call does not leave the
			// connection open.
			mContext.unbindService(this);
			contactingServiceError();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only logs, and only in debug mode. No verdict is sent from here.
			Logger.debug(TAG + ": onServiceDisconnected: " + name);
		}

		@Override
		public void verifyLicense(int responseCode, String signedData, String signature, String actionDialog) {
			Logger.debug(TAG + ": verifyLicense: responseCode: " + responseCode + ", signedData: " + signedData);
			// Unbinds on every answer, whatever its code, because one Check serves one request.
			mContext.unbindService(this);
			// When the store's dialog JSON is missing or unreadable, createActionDialog gives null
			// and the default dialog takes its place.
			ActionDialog dialog = ActionDialog.Factory.createActionDialog(actionDialog);
			if ( dialog == null ) {
				dialog = ActionDialog.Factory.getDefaultActionDialog(context);
			}
			// A parse failure leaves data null. That decides only the LICENSED branch; the other
			// branches pass data on as it is.
			ResponseData data = null;
			try {
				data = ResponseData.parse(signedData);
			} catch (RuntimeException e) {
				Logger.error(TAG + ": verifyLicense: could not parse the response data: " + e);
			}
			// A LICENSED code is accepted only if all five checks pass. Example: for nonce N, the
			// answer "0|N|<package>|1||t" with a valid signature is allowed, while the same answer
			// carrying another nonce is reported as NOT_LICENSED.
			if ( responseCode == LicenseCheckerCallback.LICENSED ) {
				if ( data != null && data.responseCode == responseCode && data.nonce == nonce
						&& context.getPackageName().equals(data.packageName) && isSigned(signedData, signature) ) {
					// This is the only place the policy learns of a licence, so a remembered
					// licence always comes from a verified answer.
					mPolicy.processServerResponse(responseCode);
					allow(callback, data, dialog);
				} else {
					Logger.error(TAG + ": verifyLicense: LICENSED answer failed verification");
					dontAllow(callback, LicenseCheckerCallback.NOT_LICENSED, data, dialog);
				}
			} else if ( responseCode == LicenseCheckerCallback.NOT_LICENSED ) {
				// A refusal is passed on without checking the signature.
				dontAllow(callback, LicenseCheckerCallback.NOT_LICENSED, data, dialog);
			} else {
				// Any other code from the store becomes the error reason as it is.
				applicationError(callback, responseCode, data, dialog);
			}
		}
	}
}
