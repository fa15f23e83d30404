package com.lorrivia.xgen.core.drm.licensing;

/**
 * Allows access only on a LICENSED answer that is remembered for the process. Created with false,
 * it remembers nothing and every check asks the store.
 */
public class StrictPolicy {

	private final boolean mRememberLicensed;
	private boolean mLicensed;

	public StrictPolicy(boolean rememberLicensed) {
		mRememberLicensed = rememberLicensed;
	}

	public void processServerResponse(int responseCode) {
		// Each response overwrites the last one. With rememberLicensed false the result is always
		// false.
		mLicensed = mRememberLicensed && responseCode == LicenseCheckerCallback.LICENSED;
	}

	public boolean allowAccess() {
		return mLicensed;
	}
}
