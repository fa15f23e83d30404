package com.lorrivia.xgen.core.drm.licensing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AssetsHelperTest {

	@Test
	public void keysAreReadFromTheStringsFile() {
		assertEquals("Licence check", AssetsHelper.get(RuntimeEnvironment.getApplication(), "LORRIVIA_TITLE"));
		assertEquals("Install", AssetsHelper.get(RuntimeEnvironment.getApplication(), "LORRIVIA_INSTALL_APP_STORE_MESSAGE_POS_BTN_TEXT"));
		assertNull(AssetsHelper.get(RuntimeEnvironment.getApplication(), "LORRIVIA_NO_SUCH_KEY"));
	}
}
