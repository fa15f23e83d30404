/*
 * Tests that AssetsHelper reads its strings from the test assets for the default locale and for a
 * translated locale.
 */
package com.lorrivia.xgen.core.drm.licensing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AssetsHelperTest {

	@Test
	public void keysAreReadFromTheStringsFile() {
		// Known keys return their text, and an unknown key returns null.
		assertEquals("Licence check", AssetsHelper.get(RuntimeEnvironment.getApplication(), "LORRIVIA_TITLE"));
		assertEquals("Install", AssetsHelper.get(RuntimeEnvironment.getApplication(), "LORRIVIA_INSTALL_APP_STORE_MESSAGE_POS_BTN_TEXT"));
		assertNull(AssetsHelper.get(RuntimeEnvironment.getApplication(), "LORRIVIA_NO_SUCH_KEY"));
	}

	@Test
	public void theLanguagesFileIsReadPastBlankLines() {
		Locale locale = Locale.getDefault();
		// Switches the default locale to "eo" for this test only, and the finally block restores
		// it so other tests keep their locale. The translated strings are expected even though the
		// languages file contains blank lines.
		Locale.setDefault(new Locale("eo"));
		try {
			assertEquals("Kontrolo de permesilo", AssetsHelper.get(RuntimeEnvironment.getApplication(), "LORRIVIA_TITLE"));
			assertEquals("La permesilo ne legeblis.", AssetsHelper.get(RuntimeEnvironment.getApplication(), "LORRIVIA_READ_ERROR"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
