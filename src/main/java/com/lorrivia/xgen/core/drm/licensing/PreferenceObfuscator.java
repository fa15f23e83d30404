package com.lorrivia.xgen.core.drm.licensing;

import android.content.SharedPreferences;

/**
 * SharedPreferences whose string values are stored through an AESObfuscator. Values are staged in
 * one editor by putString and written by commit.
 */
public class PreferenceObfuscator {

	public static final String TAG = PreferenceObfuscator.class.getSimpleName();

	private final SharedPreferences mPreferences;
	private final AESObfuscator mObfuscator;
	private SharedPreferences.Editor mEditor;

	public PreferenceObfuscator(SharedPreferences sp, AESObfuscator obfuscator) {
		mPreferences = sp;
		mObfuscator = obfuscator;
	}

	public void putString(String key, String value) {
		if ( mEditor == null ) {
			// One editor gathers every putString until commit. Values not yet committed are not
			// read back by getString.
			mEditor = mPreferences.edit();
		}
		mEditor.putString(key, mObfuscator.obfuscate(value, key));
	}

	/**
	 * A value that is absent, or that does not unobfuscate, gives defValue.
	 */
	public String getString(String key, String defValue) {
		String value = mPreferences.getString(key, null);
		if ( value == null ) {
			return defValue;
		}
		try {
			return mObfuscator.unobfuscate(value, key);
		} catch (Exception e) {
			Logger.warn(TAG + ": getString: invalid value for " + key + ": " + e);
			return defValue;
		}
	}

	public void commit() {
		if ( mEditor != null ) {
			mEditor.commit();
			// Dropped after commit, so the next putString starts a fresh editor.
			mEditor = null;
		}
	}
}
