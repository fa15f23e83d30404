/*
 * Builds the licensing message screen that an input method shows in place of a keyboard.
 * getDRMViewForInputMethod puts together a scrolling, semi-transparent panel. The panel holds a
 * message view from getCustomKeyboardMessageView and a button row kept by the nested ControlsView.
 * The positive button comes from an ActionDialog and opens its action, and the hide button calls
 * closeIMM to dismiss the keyboard. The message view also has a button that opens the system
 * keyboard picker or, if that fails, the input method settings. Labels for the hide and settings
 * buttons are read from assets by key.
 */
package com.lorrivia.drm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrivia.xgen.core.drm.licensing.ActionDialog;
import com.lorrivia.xgen.core.drm.licensing.ActionDialog.ActionButton;
import com.lorrivia.xgen.core.drm.licensing.AssetsHelper;
import com.lorrivia.xgen.core.drm.licensing.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class UiHelper {

	/**
	 * Prefix for every log line written by this class.
	 */
	public static final String TAG = UiHelper.class.getSimpleName();

	/**
	 * Scales by the screen's horizontal dpi over the 160 dpi baseline and rounds, e.g. 10 dp at an
	 * xdpi of 320 gives round(10 * 2.0) = 20 px.
	 */
	public static int dpToPx(Context context, int dp) {
		DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		int px = Math.round(dp
				* (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	/**
	 * Dismisses the keyboard: when the context is the input method service itself it asks to hide
	 * itself, otherwise it goes through the system InputMethodManager.
	 */
	private static void closeIMM(Context context) {
		if (context instanceof InputMethodService) {
			InputMethodService inputMethodService = (InputMethodService) context;
			inputMethodService.requestHideSelf(0);
		} else {
			// Outside an input method service the soft input is toggled rather than hidden, so the
			// outcome depends on whether the keyboard is showing at that moment.
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/**
	 * Returns a ScrollView wrapping a vertical panel of message view plus button row;
	 * responseDialog may be null, in which case there is no positive button and no main message.
	 */
	@SuppressLint("NewApi")
	public static View getDRMViewForInputMethod(final Context context,
			String message, ActionDialog responseDialog) {

		Logger.debug(TAG + ": getDRMViewForInputMethod: message: " + message);

		ScrollView rootView = new ScrollView(context);
		LinearLayout.LayoutParams paramsRootView = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rootView.setLayoutParams(paramsRootView);

		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(params);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// Final so the click listener below can read the same button when it fires.
		final ActionButton posActionButton;
		if (responseDialog != null) {
			posActionButton = responseDialog.getPosActionButton();
		} else {
			posActionButton = null;
		}

		// The hide button's label comes from assets; if it is null or blank, the hide button stays
		// hidden.
		String label = AssetsHelper.get(context,
				"LORRIVIA_INPUT_METHOD_HIDE_BTTN_LABEL");

		ActionButton negActionButton = new ActionButton(label, null);

		ControlsView controlsView = new ControlsView(context);

		// A positive button is shown only when there is a dialog, its button label is not blank
		// and it has an action; otherwise the button stays GONE.
		if (posActionButton != null && posActionButton.getLabel() != null
				&& posActionButton.getLabel().trim().length() > 0) {
			if (posActionButton.getAction() != null) {
				controlsView.setPositiveButton(posActionButton.getLabel(),
						new UiHelper.OnControlsViewClickListener() {

							public void onClick(View view) {
								// The action is read again at click time and opened through
								// IntentHelper; a null action is only logged.
								if (posActionButton.getAction() != null) {
									Logger.error(TAG
											+ ": showDialogAndExit:posActionButton.getAction(): "
											+ posActionButton.getAction());
									IntentHelper.startActionViewIntent(context,
											posActionButton.getAction());
								} else {
									Logger.error(TAG
											+ ": showDialogAndExit:posActionButton.getAction() is NULL");
								}

							}
						});
			}

		}

		// negActionButton is never null here, so in practice only the asset label decides whether
		// the hide button appears.
		if (negActionButton != null && negActionButton.getLabel() != null
				&& negActionButton.getLabel().trim().length() > 0) {
			controlsView.setNegativeButton(negActionButton.getLabel(),
					new UiHelper.OnControlsViewClickListener() {
						public void onClick(View view) {
							closeIMM(context);
						}
					});
		}

		// The message area gets at least a quarter of the screen height, e.g. 1920 px tall gives a
		// minimum of 480 px.
		int height = context.getResources().getDisplayMetrics().heightPixels;
		int h = (int) (height * 0.25);
		View msgView = getCustomKeyboardMessageView(context,
				responseDialog != null ? responseDialog.getMessage() : null,
				message);
		msgView.setMinimumHeight(h);

		// ARGB 0xcc alpha makes the white background about 80% opaque.
		linearLayout.setBackgroundColor(0xccffffff);
		linearLayout.addView(msgView);
		// Message view first, then buttons, so the controls sit below the text.
		linearLayout.addView(controlsView.getRootView());

		rootView.addView(linearLayout);
		return rootView;
	}

	/**
	 * Stacks a large centred main message, a medium sub-message and a keyboard-settings button;
	 * either message may be null and then shows as empty.
	 */
	private static View getCustomKeyboardMessageView(final Context context,
			String mainMsg, String subMsg) {

		LinearLayout linearLayout = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		linearLayout.setLayoutParams(params);

		linearLayout.setGravity(Gravity.CENTER);

		linearLayout.setOrientation(LinearLayout.VERTICAL);

		TextView tvMainMessage = new TextView(context);
		tvMainMessage.setText(mainMsg);
		tvMainMessage.setTextAppearance(context, android.R.style.TextAppearance_Large);
		tvMainMessage.setGravity(Gravity.CENTER);
		tvMainMessage.setTextColor(Color.BLACK);

		TextView tvSubMessage = new TextView(context);
		tvSubMessage.setText(subMsg);
		tvSubMessage.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		tvSubMessage.setGravity(Gravity.CENTER);

		tvSubMessage.setTextColor(Color.BLACK);

		String text = AssetsHelper.get(context,
				"LORRIVIA_INPUT_METHOD_SETTINGS_BTTN_LABEL");

		final Button button = new Button(context);

		LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,

				LayoutParams.WRAP_CONTENT);
		btnParams.bottomMargin = dpToPx(context, 10);
		btnParams.topMargin = dpToPx(context, 10);
		button.setLayoutParams(btnParams);
		button.setTextColor(0xff0099cc);
		button.setBackgroundResource(android.R.drawable.list_selector_background);

		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Tries the system keyboard picker first and opens the input method settings
				// screen only when the picker reports failure.
				boolean ok = TaskManagerHelper.showInputMethodPicker(context);
				if (!ok) {
					TaskManagerHelper.startActivityForInputMethodSettings(context);
				}
			}
		});
		linearLayout.addView(tvMainMessage);
		linearLayout.addView(tvSubMessage);
		linearLayout.addView(button);

		return linearLayout;
	}

	/**
	 * Horizontal row of up to three buttons, laid out left to right as negative, neutral,
	 * positive. Each starts GONE and a setter makes it appear.
	 */
	private static class ControlsView {
		private LinearLayout rootView;
		private Button posButton, negButton, neuButton;

		public ControlsView(Context context) {
			initRootView(context);
		}

		private void initRootView(Context context) {

			rootView = new LinearLayout(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.bottomMargin = dpToPx(context, 10);
			params.topMargin = dpToPx(context, 10);
			rootView.setLayoutParams(params);
			rootView.setOrientation(LinearLayout.HORIZONTAL);
			posButton = createButton(context);
			negButton = createButton(context);
			neuButton = createButton(context);

			// GONE buttons take no space, so whichever buttons become visible share the row
			// between them.
			posButton.setVisibility(View.GONE);
			negButton.setVisibility(View.GONE);
			neuButton.setVisibility(View.GONE);
			rootView.addView(negButton);
			rootView.addView(neuButton);
			rootView.addView(posButton);
		}

		private Button createButton(Context context) {
			// Starts with empty text; the setters replace it.
			return createButton(context, new String());
		}

		private Button createButton(Context context, String text) {
			Button button = new Button(context);
			button.setText(text);
			// Zero width with weight 1 splits the row evenly among the visible buttons, e.g. two
			// visible buttons each get half.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.weight = 1;
			button.setLayoutParams(params);
			return button;
		}

		/**
		 * Sets the label, routes clicks to the listener with this button as the view, and shows
		 * the button; a null listener leaves clicks doing nothing.
		 */
		public void setPositiveButton(String text,
				final OnControlsViewClickListener listener) {
			posButton.setText(text);
			posButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(posButton);
					}
				}
			});
			posButton.setVisibility(View.VISIBLE);
		}

		public void setNegativeButton(String text,
				final OnControlsViewClickListener listener) {
			negButton.setText(text);
			negButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(negButton);
					}
				}
			});
			negButton.setVisibility(View.VISIBLE);
		}

		public void setNeutralButton(String text,
				final OnControlsViewClickListener listener) {
			neuButton.setText(text);
			neuButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(neuButton);
					}
				}
			});
			neuButton.setVisibility(View.GONE);

		}

		public View getRootView() {
			return rootView;
		}
	}

	/**
	 * Click callback for ControlsView buttons; the argument is the button that was pressed.
	 */
	private interface OnControlsViewClickListener {
		void onClick(View view);
	}

	private static Map<Activity, Dialog> dialogMap = new HashMap<Activity, Dialog>();
	private static WeakReference<Map<Activity, Dialog>> reference = new WeakReference<Map<Activity, Dialog>>(
			dialogMap);

}
