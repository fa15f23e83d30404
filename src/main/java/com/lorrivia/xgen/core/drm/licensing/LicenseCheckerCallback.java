package com.lorrivia.xgen.core.drm.licensing;

/**
 * Receives the result of LicenseChecker.checkAccess on the main thread. dontAllow and
 * applicationError always get a dialog to show.
 */
public interface LicenseCheckerCallback {

	/** The store licensed this install. */
	int LICENSED = 0;
	/** The store refused the licence, or its answer did not verify. */
	int NOT_LICENSED = 1;
	/** The store's licensing service could not be bound or called. */
	int ERROR_CONTACTING_SERVICE = 259;
	/** The library's strings file is missing from the assets. */
	int ERROR_ASSETS_NOT_FOUND = 260;
	/** The store app is not installed. */
	int ERROR_STORE_NOT_INSTALLED = 261;

	/**
	 * Here reason is always LICENSED. Response and dialog are null when the policy answered from
	 * memory.
	 */
	void allow(int reason, ResponseData response, ActionDialog drmActionDialog);

	void dontAllow(int reason, ResponseData response, ActionDialog drmActionDialog);

	/**
	 * reason is one of the ERROR_ codes above, or any other code the store returned.
	 */
	void applicationError(int reason, ResponseData response, ActionDialog drmActionDialog);
}
