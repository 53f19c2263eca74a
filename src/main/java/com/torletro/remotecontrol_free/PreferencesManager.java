/*
 * Stores settings in a private SharedPreferences file through one editor created in the
 * constructor. Each setter puts its value and commits at once, and each getter returns the given
 * default when the key is missing. The Target methods instead open a named file on every call and
 * use a fresh editor.
 */
package com.torletro.remotecontrol_free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

class PreferencesManager {
	private SharedPreferences mConfig;
	/**
	 * Created once and shared by every setter for this object's lifetime.
	 */
	private SharedPreferences.Editor mConfigEditor;
	private String PREFS_FILENAME = "POWERDVDREMOTE_SETTING";
	private Activity mHost;

	public PreferencesManager(Activity hostActivity) {
		mHost = hostActivity;
		mConfig = mHost.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		mConfigEditor = mConfig.edit();
	}

	/**
	 * The setters already commit themselves, so this commits the shared editor again.
	 */
	public void savePreferences() {
		mConfigEditor.commit();
	}

	public void setPreferencesBoolean(String label, boolean value) {
		mConfigEditor.putBoolean(label, value);
		mConfigEditor.commit();
	}

	public boolean getPreferencesBoolean(String label, boolean defValue) {
		return mConfig.getBoolean(label, defValue);
	}

	public void setPreferencesInt(String label, int value) {
		mConfigEditor.putInt(label, value);
		mConfigEditor.commit();
	}

	public int getPreferencesInt(String label, int defValue) {
		return mConfig.getInt(label, defValue);
	}

	public void setPreferencesString(String label, String value) {
		mConfigEditor.putString(label, value);
		mConfigEditor.commit();
	}

	public String getPreferencesString(String label, String defValue) {
		return mConfig.getString(label, defValue);
	}


	public void setPreferencesStringSet(String label, Set<String> value) {
		mConfigEditor.putStringSet(label, value);
		mConfigEditor.commit();
	}

	/**
	 * A new empty set is returned when the key is missing.
	 */
	public Set<String> getPreferencesStringSet(String label) {
		return mConfig.getStringSet(label, new HashSet<String>());
	}

	/**
	 * The file is opened with MODE_PRIVATE whatever flag is passed.
	 */
	public SharedPreferences getSharedPreferences(String preference_name,int flag) {
	    return mHost.getSharedPreferences(preference_name, Context.MODE_PRIVATE);
	}

	/**
	 * Each call gets its own editor and commits before returning.
	 */
	public void setTargetPreferencesBoolean(String preference_name, String label, boolean value) {
		SharedPreferences cfg = getSharedPreferences(preference_name,Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = cfg.edit();
		edit.putBoolean(label, value);
		edit.commit();
	}

	public boolean getTargetPreferencesBoolean(String preference_name, String label, boolean defValue) {
	    SharedPreferences cfg = getSharedPreferences(preference_name,Context.MODE_PRIVATE);
		return cfg.getBoolean(label, defValue);
	}

	public void setTargetPreferencesString(String preference_name, String label, String value) {
	    SharedPreferences cfg = getSharedPreferences(preference_name,Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = cfg.edit();
		edit.putString(label, value);
		edit.commit();
	}

	public String getTargetPreferencesString(String preference_name, String label, String defValue) {
	    SharedPreferences cfg = getSharedPreferences(preference_name,Context.MODE_PRIVATE);
		return cfg.getString(label, defValue);
	}
}
