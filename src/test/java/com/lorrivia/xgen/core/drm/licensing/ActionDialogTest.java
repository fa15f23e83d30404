/*
 * Tests that ActionDialog survives its JSON form and that broken JSON gives null rather than
 * throwing.
 */
package com.lorrivia.xgen.core.drm.licensing;

import com.lorrivia.xgen.core.drm.licensing.ActionDialog.ActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ActionDialogTest {

	@Test
	public void dialogRoundTripsThroughJson() {
		ActionDialog dialog = new ActionDialog("Title", "Message", new ActionButton("Buy", "mma://buy"),
				new ActionButton("Exit", null), new ActionButton(null, "mma://contact"));
		dialog.setShouldShowNotification(false);
		ActionDialog back = ActionDialog.Factory.createActionDialog(dialog.toString());
		assertEquals(dialog.toString(), back.toString());
		assertEquals("mma://buy", back.getPosActionButton().getAction());
		assertNull(back.getNegActionButton().getAction());
		assertFalse(back.isShouldShowNotification());
	}

	@Test
	public void brokenJsonGivesNull() {
		ActionDialog dialog = ActionDialog.Factory.createActionDialog("{\"title\":\"Title\",\"posActionButton\":\"{broken\"}");
		assertEquals("Title", dialog.getTitle());
		assertNull(dialog.getPosActionButton());
		assertNull(ActionDialog.buildActionButton("{}"));
		assertNull(ActionDialog.Factory.createActionDialog("{broken"));
		assertNull(ActionDialog.Factory.createActionDialog(null));
	}
}
