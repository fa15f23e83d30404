/*
 * Overlays a text message on the images of home-screen widgets. processWidgetFromAppContext finds
 * a widget provider belonging to this app and passes its widget ids to updateWidget. For each id,
 * updateWidget inflates the provider's initial layout locally and collects its ImageViews into the
 * shared imgViews list through filterImageViews. replaceBitmaps then records new bitmaps on the
 * RemoteViews, each tinted and captioned by drawTextOnBitmap, and the result is pushed to the
 * widget host.
 */
package com.lorrivia.drm;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.lorrivia.xgen.core.drm.licensing.Logger;

import java.util.ArrayList;
import java.util.List;

class WidgetHelper {

	public static final String TAG = WidgetHelper.class.getSimpleName();

	public static void updateWidget(Context context, String message,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Each id is handled on its own: an exception is logged and the loop moves on to the next
		// id.
		for (int i = 0; i < appWidgetIds.length; i++) {
			try {

				AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager
						.getAppWidgetInfo(appWidgetIds[i]);

				if (appWidgetProviderInfo != null) {

					int layoutId = appWidgetProviderInfo.initialLayout;

					RemoteViews remoteViews = new RemoteViews(
							context.getPackageName(), layoutId);

					// The layout is inflated into a throwaway parent only so its ImageViews and
					// their drawables can be inspected.
					LinearLayout parent = new LinearLayout(context);

					View view = remoteViews.apply(context, parent);

					// imgViews is static and shared. It is cleared for each id, so replaceBitmaps
					// gets only this widget's ImageViews.
					imgViews.clear();
					filterImageViews(view);

					replaceBitmaps(context, remoteViews, message, imgViews);

					// Applies the recorded bitmap changes to the local copy before the same
					// RemoteViews is sent to the widget.
					remoteViews.reapply(context, view);

					appWidgetManager.updateAppWidget(appWidgetIds[i],
							remoteViews);
				}
			} catch (Exception ex) {
				Logger.printStackTrace(ex);
			}

		}

	}

	private static ArrayList<ImageView> imgViews = new ArrayList<ImageView>();

	/**
	 * Walks the view tree depth first and appends every ImageView, including subclasses, to
	 * imgViews. The root must be a ViewGroup, or the cast throws and updateWidget logs the
	 * exception.
	 */
	private static void filterImageViews(View rootView) {
		ViewGroup group = (ViewGroup) rootView;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			Logger.debug(child.getClass().getName());
			if (child instanceof ImageView) {
				imgViews.add((ImageView) group.getChildAt(i));
			} else {
				if (child instanceof ViewGroup) {
					filterImageViews(child);
				}
			}
		}
	}

	/**
	 * For each collected ImageView it builds a replacement bitmap, optionally draws the text on
	 * it, and records a setImageBitmap call by view id on remoteViews.
	 */
	private static void replaceBitmaps(Context context,
			RemoteViews remoteViews, String hoverText,
			ArrayList<ImageView> imgViews) {

		// Fallback size used when an ImageView has no bitmap drawable: a blank 200 x 200 image.
		int w = 200, h = 200;

		for (int i = 0; i < imgViews.size(); i++) {
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			Bitmap bmp = Bitmap.createBitmap(w, h, conf); // this
															// creates
															// a
															// MUTABLE
															// bitmap
			Drawable drawable = imgViews.get(i).getDrawable();
			if (drawable != null && drawable instanceof BitmapDrawable) {
				Bitmap imgBitmap = ((BitmapDrawable) drawable).getBitmap();
				if (imgBitmap != null) {
					// A mutable ARGB_8888 copy is needed because the Canvas in drawTextOnBitmap
					// draws into the bitmap, and the widget's own image is left untouched.
					Bitmap workingBitmap = Bitmap.createBitmap(imgBitmap);
					bmp = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
				}
			}

			// Blank or null text leaves the image without the tint and caption.
			if (hoverText != null && hoverText.trim().length() > 0)
				drawTextOnBitmap(context, bmp, hoverText);

			remoteViews.setBitmap(imgViews.get(i).getId(), "setImageBitmap",
					bmp);
		}
	}

	/**
	 * Changes the given bitmap in place and returns the same object; the bitmap must be mutable
	 * for the Canvas to draw on it.
	 */
	public static Bitmap drawTextOnBitmap(Context context, Bitmap bitmap,
			String text) {

		Canvas canvas = new Canvas(bitmap);

		canvas.save();

		float scale = context.getResources().getDisplayMetrics().density;

		// Integer division, then scaled by screen density: a 200 px wide bitmap gives 200 / 32 =
		// 6, and at density 2.0 the text size is 12 px.
		float textSize = canvas.getWidth() / 32;

		Logger.debug("[width,height,scale]=(" + bitmap.getWidth() + ", "
				+ bitmap.getHeight() + ", " + scale + ")");

		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Color.WHITE);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setAntiAlias(true);
		textPaint.setStrokeWidth(6);

		textPaint.setTextSize(textSize * scale);
		textPaint.setShadowLayer(4.0f, 4.0f, 4.0f, Color.GRAY);

		// Wraps the text to the full bitmap width and centres each line; the layout draws from the
		// top-left corner of the canvas.
		StaticLayout staticLayout = new StaticLayout(text, textPaint,
				canvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

		canvas.restore();

		
		  // Covers the whole bitmap with half-transparent blue (alpha 128 of 255) so the white
		  // text stands out.
		  Paint rectPaint = new Paint(); 
		  rectPaint.setStyle(Paint.Style.FILL); 
		  rectPaint.setColor(Color.BLUE); rectPaint.setAlpha(128);
		  
		  Rect r = new Rect(); r.top = 0; r.left = 0; r.bottom =
		  canvas.getHeight(); r.right = canvas.getWidth();
		  
		  canvas.drawRect(r, rectPaint);
		 

		// draw the text layout over the tinted bitmap
		staticLayout.draw(canvas);

		return bitmap;
	}

	/**
	 * Goes through the installed widget providers and updates the first one whose package matches
	 * one of this app's receivers, then returns. Any exception, including one from the package
	 * lookup, is logged and not passed on.
	 */
	public static void processWidgetFromAppContext(Context context,
			String message) throws PackageManager.NameNotFoundException {

		try {
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(context);

			List<AppWidgetProviderInfo> list = appWidgetManager
					.getInstalledProviders();

			if (list != null) {
				PackageManager pm = context.getPackageManager();

				PackageInfo packageInfo = pm.getPackageInfo(
						context.getPackageName(), PackageManager.GET_RECEIVERS);

				ActivityInfo[] activityInfo = packageInfo.receivers;

				for (AppWidgetProviderInfo appWidgetProviderInfo : list) {

					ComponentName componentName = appWidgetProviderInfo.provider;
					Logger.debug("processWidgetFromAppContext:"
							+ componentName.getClassName());

					// Receivers listed for this package carry this package's name, so the match
					// picks a provider from this app.
					for (int i = 0; i < activityInfo.length; i++) {
						if (activityInfo[i].packageName.equals(componentName
								.getPackageName())) {
							int[] appWidgetIds = appWidgetManager
									.getAppWidgetIds(componentName);
							updateWidget(context, message, appWidgetManager,
									appWidgetIds);
							// Returns after the first match, so widgets of any later matching
							// provider are not updated.
							return;
						}
					}
				}
			}
		} catch (Exception ex) {
			Logger.printStackTrace(ex);
		}

	}

}
