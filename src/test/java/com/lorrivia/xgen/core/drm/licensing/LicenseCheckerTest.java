/*
 * Tests LicenseChecker under Robolectric by running one access check per scenario and asserting
 * which callback fires, with what reason code, response data and dialog. check() builds a checker
 * with a StrictPolicy and the Lorrivia public key, starts checkAccess, then drains the main
 * looper. record() copies the callback's arguments into the fields that the assertions read. The
 * scenarios change only the simulated device: no store installed, a store that is installed but
 * cannot be bound, and an AnsweringStore that replies with fixed answers.
 */
package com.lorrivia.xgen.core.drm.licensing;

import android.app.Application;
import android.os.Looper;

import com.lorrivia.xgen.StoreLicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private String kind;
	private int reason;
	private ResponseData response;
	private ActionDialog dialog;

	/** Runs one check as LorriviaValidator builds it and records the one callback it gets. */
	private void check() {
		// Clearing kind lets record() catch a second callback, and lets one test method call
		// check() more than once.
		kind = null;
		new LicenseChecker(app, new StrictPolicy(false), Constants.LORRIVIA_PUB_KEY).checkAccess(app, new LicenseCheckerCallback() {
			public void allow(int r, ResponseData d, ActionDialog a) { record("allow", r, d, a); }
			public void dontAllow(int r, ResponseData d, ActionDialog a) { record("dontAllow", r, d, a); }
			public void applicationError(int r, ResponseData d, ActionDialog a) { record("applicationError", r, d, a); }
		});
		// Runs the tasks queued on the main looper, so callbacks posted there arrive before the
		// caller's assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void record(String kind, int reason, ResponseData response, ActionDialog dialog) {
		// Fails when kind is already set, that is, when a second callback arrives for the same
		// check.
		assertEquals("one callback a check", null, this.kind);
		this.kind = kind;
		this.reason = reason;
		this.response = response;
		this.dialog = dialog;
	}

	@Test
	public void storeNotInstalledGives261WithStorefrontDialog() {
		check();
		assertEquals("dontAllow", kind);
		assertEquals(LicenseCheckerCallback.ERROR_STORE_NOT_INSTALLED, reason);
		assertEquals(AssetsHelper.get(app, "LORRIVIA_INSTALL_APP_STORE_MESSAGE"), dialog.getMessage());
		assertEquals(AssetsHelper.get(app, "LORRIVIA_STORE_URL"), dialog.getPosActionButton().getAction());
	}

	@Test
	public void unbindableStoreGives259WithConnectionErrorDialog() {
		StoreLicensingService.install();
		// The store package is installed, but binding to the licensing service's action fails. The
		// checker therefore reports a contact error rather than a missing store.
		shadowOf(app).declareActionUnbindable(ILicensingService.class.getName());
		check();
		assertEquals("applicationError", kind);
		assertEquals(LicenseCheckerCallback.ERROR_CONTACTING_SERVICE, reason);
		assertEquals(AssetsHelper.get(app, "LORRIVIA_LABEL_HELP"), dialog.getPosActionButton().getLabel());
	}

	@Test
	public void storeAnswersAreVerifiedAndCarryTheStoreDialog() {
		String storeDialog = new ActionDialog("Store", "Buy it", new ActionDialog.ActionButton("Buy", "mma://buy")).toString();
		// The signature does not verify against the key, so a LICENSED answer still ends in
		// dontAllow with NOT_LICENSED. The store's dialog string is passed through unchanged.
		new AnsweringStore(LicenseCheckerCallback.LICENSED, "Zm9yZ2Vk", storeDialog).install();
		check();
		assertEquals("forged signature", "dontAllow", kind);
		assertEquals(LicenseCheckerCallback.NOT_LICENSED, reason);
		assertEquals(storeDialog, dialog.toString());
		assertEquals(app.getPackageName(), response.packageName);

		// Here the answer has an empty signature and a dialog string that is not a dialog. The
		// checker keeps the code, still fills response, and falls back to the registration-error
		// message from the assets.
		new AnsweringStore(257, "", "not a dialog").install();
		check();
		assertEquals("applicationError", kind);
		assertEquals(257, reason);
		assertNotNull(response);
		assertEquals(AssetsHelper.get(app, "LORRIVIA_REGISTRATION_ERROR"), dialog.getMessage());
	}
}
