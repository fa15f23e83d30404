/*
 * Collects facts about the running app and the Context that calls in, puts them in a flat string
 * map, and turns that map into a JSON object string. getJSONRequestMap calls buildRequestMap.
 * buildRequestMap reads package data through PackageHelper and classifies the Context with the two
 * nested enums. ContextType tells an Activity from a Service, and ServiceType narrows a Service
 * down to a platform subclass. Nothing is kept between calls; each call rebuilds the map from the
 * Context it is given.
 */
package com.lorrivia.xgen.core.drm.licensing;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.app.job.JobService;
import android.content.Context;
import android.inputmethodservice.AbstractInputMethodService;
import android.inputmethodservice.InputMethodService;
import android.location.SettingInjectorService;
import android.media.midi.MidiDeviceService;
import android.media.tv.TvInputService;
import android.net.VpnService;
import android.nfc.cardemulation.HostApduService;
import android.nfc.cardemulation.OffHostApduService;
import android.os.Build;
import android.printservice.PrintService;
import android.service.carrier.CarrierMessagingService;
import android.service.carrier.CarrierService;
import android.service.chooser.ChooserTargetService;
import android.service.dreams.DreamService;
import android.service.media.CameraPrewarmService;
import android.service.media.MediaBrowserService;
import android.service.notification.NotificationListenerService;
import android.service.textservice.SpellCheckerService;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionSessionService;
import android.service.wallpaper.WallpaperService;
import android.speech.RecognitionService;
import android.speech.tts.TextToSpeechService;
import android.telecom.ConnectionService;
import android.telecom.InCallService;
import android.widget.RemoteViewsService;

import com.lorrivia.xgen.core.drm.licensing.util.PackageHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyRequest {
	/**
	 * Prefixes the messages this class logs through Logger.info and Logger.error.
	 */
	public static final String TAG = VerifyRequest.class.getSimpleName();

	enum ContextType {
		ACTIVITY,
		SERVICE,
		UNKNOWN;

		/**
		 * Activity is tested first, then Service; any other Context, such as an application
		 * context, maps to UNKNOWN.
		 */
		public static ContextType getContextType(Context context) {
			if (context instanceof Activity) {
				return ACTIVITY;
			} else if (context instanceof Service) {
				return SERVICE;
			} else {
				return UNKNOWN;
			}
		}
	}

	enum ServiceType {
		ABSTRACT_INPUT_METHOD_SERVICE,
		ACCESSIBILITY_SERVICE,
		CAMERA_PRE_WARM_SERVICE,
		CARRIER_MESSAGING_SERVICE,
		CARRIER_SERVICE,
		CHOOSER_TARGET_SERVICE,
		CONNECTION_SERVICE,
		CUSTOM_TABS_SERVICE,
		DREAM_SERVICE,
		HOST_APDU_SERVICE,
		IN_CALL_SERVICE,
		INTENT_SERVICE,
		JOB_SERVICE,
		MEDIA_BROWSER_SERVICE,
		MEDIA_ROUTE_PROVIDER_SERVICE,
		MIDI_DEVICE_SERVICE,
		NOTIFICATION_COMPAT_SIDE_CHANNEL_SERVICE,
		NOTIFICATION_LISTENER_SERVICE,
		OFF_HOST_APDU_SERVICE,
		PRINT_SERVICE,
		RECOGNITION_SERVICE,
		REMOTE_VIEWS_SERVICE,
		SETTING_INJECTOR_SERVICE,
		SPELL_CHECKER_SERVICE,
		TEXT_TO_SPEECH_SERVICE,
		TV_INPUT_SERVICE,
		VOICE_INTERACTION_SERVICE,
		VOICE_INTERACTION_SESSION_SERVICE,
		VPN_SERVICE,
		WALLPAPER_SERVICE,
		INPUT_METHOD_SERVICE,
		SERVICE;//fallback when no specific service type matches

		/**
		 * Returns the first branch that matches, in a fixed order, so a subclass must be tested
		 * before its parent. InputMethodService extends AbstractInputMethodService, so if those
		 * two branches were swapped, every input method would come back as
		 * ABSTRACT_INPUT_METHOD_SERVICE. Each condition checks the SDK level before instanceof,
		 * and && short-circuits, so a class newer than the device is never tested. Example: an
		 * IntentService subclass returns INTENT_SERVICE at the first branch, and a JobService on
		 * SDK 21 fails every earlier branch and returns JOB_SERVICE.
		 */
		public static ServiceType getServiceType(Service service) {
			Logger.info(TAG + ":getServiceType: service: " + service);
			try {
				// Read once so that every branch compares against the same level.
				int sdk_version = android.os.Build.VERSION.SDK_INT;
				
				Logger.info(TAG + ":getServiceType: sdk_version: " + sdk_version);
				if (sdk_version >= Build.VERSION_CODES.CUPCAKE && service instanceof IntentService) {
					return INTENT_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.CUPCAKE && service instanceof InputMethodService) {
					return INPUT_METHOD_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.CUPCAKE && service instanceof AbstractInputMethodService) {
					return ABSTRACT_INPUT_METHOD_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.DONUT && service instanceof AccessibilityService) {
					return ACCESSIBILITY_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.ECLAIR_MR1 && service instanceof WallpaperService) {
					return WALLPAPER_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.FROYO && service instanceof RecognitionService) {
					return RECOGNITION_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.HONEYCOMB && service instanceof RemoteViewsService) {
					return REMOTE_VIEWS_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && service instanceof SpellCheckerService) {
					return SPELL_CHECKER_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && service instanceof TextToSpeechService) {
					return TEXT_TO_SPEECH_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && service instanceof VpnService) {
					return VPN_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.JELLY_BEAN_MR1 && service instanceof DreamService) {
					return DREAM_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.JELLY_BEAN_MR2 && service instanceof NotificationListenerService) {
					return NOTIFICATION_LISTENER_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.KITKAT && service instanceof HostApduService) {
					return HOST_APDU_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.KITKAT && service instanceof OffHostApduService) {
					return OFF_HOST_APDU_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.KITKAT && service instanceof PrintService) {
					return PRINT_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.KITKAT && service instanceof SettingInjectorService) {
					return SETTING_INJECTOR_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.LOLLIPOP && service instanceof JobService) {
					return JOB_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.LOLLIPOP && service instanceof MediaBrowserService) {
					return MEDIA_BROWSER_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.LOLLIPOP && service instanceof TvInputService) {
					return TV_INPUT_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.LOLLIPOP && service instanceof VoiceInteractionService) {
					return VOICE_INTERACTION_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.LOLLIPOP && service instanceof VoiceInteractionSessionService) {
					return VOICE_INTERACTION_SESSION_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.LOLLIPOP_MR1 && service instanceof CarrierMessagingService) {
					return CARRIER_MESSAGING_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.M && service instanceof CameraPrewarmService) {
					return CAMERA_PRE_WARM_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.M && service instanceof CarrierService) {
					return CARRIER_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.M && service instanceof ChooserTargetService) {
					return CHOOSER_TARGET_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.M && service instanceof ConnectionService) {
					return CONNECTION_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.M && service instanceof InCallService) {
					return IN_CALL_SERVICE;
				} else if (sdk_version >= Build.VERSION_CODES.M && service instanceof MidiDeviceService) {
					return MIDI_DEVICE_SERVICE;
				}
			} catch (NoClassDefFoundError ex) {
				Logger.printStackTrace(ex);
				Logger.error(TAG + ": getServiceType: NoClassDefFoundError: " + ex);
			} catch (Exception ex) {
				Logger.printStackTrace(ex);
				Logger.error(TAG + ": getServiceType: Exception: " + ex);
			}

			// Reached when no branch matched, for example a plain Service subclass, or after a
			// caught error.
			return SERVICE;//default to a base service class
		}
	}

	/**
	 * Builds a request parameter map of information about the app context.
	 * */
	public static Map<String, String> buildRequestMap(Context context) {
		Map<String, String> requestMap = new HashMap<String, String>();

		String app_package_name = context.getPackageName();
		// If the package lookup fails, the version code comes back as "-1" and the version name as
		// null, and that null goes into the map as it is.
		String app_version_code = PackageHelper.getStringVersionCode(context);
		String app_version_name = PackageHelper.getVersionName(context);
		String app_name = PackageHelper.getAppName(context);
		String app_signature = PackageHelper.getSHAKey(context);
		// The library version is given as fixed literals rather than read from the package, so it
		// changes only when this code is edited.
		String drm_library_version_code = Integer.toString(138);
		String drm_library_version_name = "1.0.3.8";
		// The runtime class of the Context, for example the fully qualified name of the app's own
		// Activity subclass.
		String context_class_name = context.getClass().getName();
		String context_type = ContextType.getContextType(context).name();
		String is_service = (context instanceof Service) ? "true" : "false";
		String is_activity = (context instanceof Activity) ? "true" : "false";
		// Stays empty for a Context that is not a Service, so service_type is present in every
		// map, holding either "" or an enum constant name.
		String service_type = "";
		if (context instanceof Service) {
			Service service = (Service) context;
			service_type = ServiceType.getServiceType(service).name();
		}

		// The same twelve keys are put on every call; the two flags hold the strings "true" or
		// "false".
		requestMap.put("app_package_name", app_package_name);
		requestMap.put("app_version_code", app_version_code);
		requestMap.put("app_version_name", app_version_name);
		requestMap.put("app_name", app_name);
		requestMap.put("app_signature", app_signature);
		requestMap.put("drm_library_version_code", drm_library_version_code);
		requestMap.put("drm_library_version_name", drm_library_version_name);
		requestMap.put("context_class_name", context_class_name);
		requestMap.put("context_type", context_type);
		requestMap.put("is_service", is_service);
		requestMap.put("service_type", service_type);
		requestMap.put("is_activity", is_activity);

		return requestMap;
	}

	/**
	 * Turns the map from buildRequestMap into a JSON object string. HashMap iteration order is
	 * unspecified, so the key order in the output can vary, and readers must look values up by
	 * name. JSONObject.put with a null value removes the key, so a null version name leaves
	 * app_version_name out of the JSON entirely.
	 */
	public static String getJSONRequestMap(Context context) {
		Map<String, String> requestMap = buildRequestMap(context);

		Iterator<String> it = requestMap.keySet().iterator();
		JSONObject jsonRequestMap = new JSONObject();
		while (it.hasNext()) {
			String key = it.next();
			String value = requestMap.get(key);

			// The exception is caught for each key separately, so a failing put only logs a stack
			// trace and the loop carries on with the remaining keys.
			try {
				jsonRequestMap.put(key, value);
			} catch (JSONException e) {
				Logger.printStackTrace(e);
			}
		}

		String jsonString = jsonRequestMap.toString();

		return jsonString;
	}
}
