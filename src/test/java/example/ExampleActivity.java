package example;

import android.app.Activity;
import android.os.Bundle;

import com.lorrivia.drm.LorriviaDrm;

/**
 * An app's activity, guarded by the library as an app guards it.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs on every creation, so each recreation checks again.
		LorriviaDrm.validateActivity(this);
	}
}
