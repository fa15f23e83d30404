/*
 * Checks that VerifyRequest.getJSONRequestMap describes its calling context as JSON: the package,
 * the version name, the context type (activity or service) and the kind of service.
 */
package com.lorrivia.xgen.core.drm.licensing;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VerifyRequestTest {

	/**
	 * Gives the test a concrete InputMethodService to build. Its class name is what the request
	 * reports.
	 */
	public static class Keyboard extends InputMethodService {
	}

	@Test
	public void requestDescribesTheCallingComponent() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		JSONObject request = new JSONObject(VerifyRequest.getJSONRequestMap(activity));
		assertEquals(activity.getPackageName(), request.getString("app_package_name"));
		assertEquals("1.0.3.8", request.getString("app_version_name"));
		assertEquals("ACTIVITY", request.getString("context_type"));
		// An activity is not a service, so service_type comes back as an empty string rather than
		// missing.
		assertEquals("", request.getString("service_type"));

		request = new JSONObject(VerifyRequest.getJSONRequestMap(Robolectric.buildService(Keyboard.class).get()));
		assertEquals("SERVICE", request.getString("context_type"));
		assertEquals("INPUT_METHOD_SERVICE", request.getString("service_type"));
		assertEquals(Keyboard.class.getName(), request.getString("context_class_name"));
	}
}
