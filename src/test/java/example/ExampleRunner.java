/*
 * Installs StoreLicensingService, which answers every check with NOT_LICENSED, and then brings
 * ExampleActivity through its lifecycle so its onCreate starts the licence check. After draining
 * the main looper, the test reads the latest AlertDialog and prints its title, message and
 * buttons. It then taps the positive button, drains the looper again, and prints the intent that
 * was started and whether the activity is finishing.
 */
package example;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.lorrivia.xgen.StoreLicensingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs ExampleActivity under Robolectric, the Android host, on a device with the store stand-in,
 * and prints what the user sees: mvn -B test -Dtest=ExampleRunner
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() {
		StoreLicensingService.install();
		// setup() runs create, start and resume, so validateActivity is called before the dialog
		// is looked up.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shown = shadowOf(dialog);
		System.out.println("Dialog title:    " + shown.getTitle());
		System.out.println("Dialog message:  " + shown.getMessage());
		System.out.println("Positive button: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		System.out.println("Negative button: " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's work may be posted, so the looper is drained before reading the next started
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("Started intent:  " + started.getAction() + " " + started.getData());
		System.out.println("Activity finished: " + activity.isFinishing());
	}
}
