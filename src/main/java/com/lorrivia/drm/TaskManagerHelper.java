/*
 * Static helpers that end this app's own process or steer the user toward changing the keyboard,
 * through either the system input-method picker or the platform's language and input settings
 * screen.
 */
package com.lorrivia.drm;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;

import com.lorrivia.xgen.core.drm.licensing.Logger;

public class TaskManagerHelper {

    public static final String TAG = TaskManagerHelper.class.getSimpleName();


    /**
     * Kills the current process at once, so nothing after this call runs.
     */
    public static void killMyProcess() {
        Logger.debug(TAG + ": killMyProcess()");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Returns false only when the system service is unavailable. True means the picker was
     * requested, not that the user picked anything.
     */
    public static boolean showInputMethodPicker(final Context context) {
        Logger.debug(TAG + ": showInputMethodPicker");
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            im.showInputMethodPicker();
            return true;
        }
        Logger.error(TAG + ": showInputMethodPicker: Failed: InputMethodManager IS NULL");
        return false;
    }

    public static void startActivityForInputMethodSettings(final Context context) {
        Logger.debug(TAG + ": startActivityForInputMethodSettings");
        try {
            // Names the settings activity by explicit package and class. NEW_TASK lets a
            // non-Activity context start it, and if the activity cannot be started the exception
            // is only logged.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.android.settings", "com.android.settings.LanguageSettings");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            Logger.error(TAG + ": startActivityForInputMethodSettings: Failed: Exception: " + ex);
            Logger.printStackTrace(ex);
        }
    }

}
