/*
 * Stores GDPR consent bookkeeping in one private SharedPreferences file (mode 0 is MODE_PRIVATE):
 * a cached EU list string and its next refresh time, the policy's last-modified date and its next
 * refresh time, and the time the policy was accepted. getInstance lazily builds one shared
 * instance, but the public constructor can also create more, and all of them read the same file.
 * Every setter writes through the shared editor and commits synchronously, so the value is on disk
 * when the setter returns. Unset times read as 0 and unset strings as "", except getEUList, which
 * returns the caller's default.
 */
package com.torletro.remotecontrol_free;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class GDPRPreference {

    private static final String PREFS_GDPR = "POWERDVDREMOTE_GDPR";

    private static final String PREFS_EU_LIST = "EU_LIST";
    private static final String PREFS_EU_LIST_NEXT_REFRESH_TIME = "EU_LIST_NEXT_REFRESH_TIME";

    private static final String PREFS_GDPR_POLICY_LAST_MODIFIED_DATE = "GDPR_POLICY_LAST_MODIFIED_DATE";
    private static final String PREFS_GDPR_POLICY_NEXT_REFRESH_TIME = "GDPR_POLICY_NEXT_REFRESH_TIME";
    private static final String PREFS_GDPR_POLICY_ACCEPT_TIME = "GDPR_POLICY_ACCEPT_TIME";

    private final SharedPreferences mPreference;

    /**
     * Created once in the constructor and reused by every setter. Each setter puts one key and
     * commits at once, so no pending edits carry over between calls.
     */
    private SharedPreferences.Editor mConfigEditor;
    private static GDPRPreference instance = null;

    private static final String TAG = GDPRPreference.class.getSimpleName();

    /**
     * Synchronized so two threads cannot both see null and build separate instances. Only the
     * first caller's context is used to open the file; contexts passed later are ignored.
     */
    public static synchronized GDPRPreference getInstance(Context context) {
        if (instance == null)
            instance = new GDPRPreference(context);

        return instance;
    }

    public GDPRPreference(Context context) {
        mPreference = context.getSharedPreferences(PREFS_GDPR, 0);
        mConfigEditor = mPreference.edit();
    }

    public String getEUList(String defaultVal) {
        return mPreference.getString(PREFS_EU_LIST, defaultVal);
    }

    public void setEUList(String val) {
        mConfigEditor.putString(PREFS_EU_LIST, val);
        mConfigEditor.commit();
    }

    /**
     * Returns 0 when never stored, which is earlier than any positive time a caller compares it
     * with.
     */
    public long getEUListNextRefreshTime() {
        return mPreference.getLong(PREFS_EU_LIST_NEXT_REFRESH_TIME, 0);
    }

    public void setEUListNextRefreshTime(long val) {
        mConfigEditor.putLong(PREFS_EU_LIST_NEXT_REFRESH_TIME, val);
        mConfigEditor.commit();
    }

    public String getGDPRPolicyLastModifiedDate() {
        return mPreference.getString(PREFS_GDPR_POLICY_LAST_MODIFIED_DATE, "");
    }

    public void setGDPRPolicyLastModifiedDate(String val) {
        mConfigEditor.putString(PREFS_GDPR_POLICY_LAST_MODIFIED_DATE, val);
        mConfigEditor.commit();
    }

    public long getGDPRPolicyNextRefreshTime() {
        return mPreference.getLong(PREFS_GDPR_POLICY_NEXT_REFRESH_TIME, 0);
    }

    public void setGDPRPolicyNextRefreshTime(long val) {
        mConfigEditor.putLong(PREFS_GDPR_POLICY_NEXT_REFRESH_TIME, val);
        mConfigEditor.commit();
    }

    /**
     * Unlike the two refresh times, the accept time is kept as a string, and it reads as "" until
     * setCDPRPolicyAcceptTime has stored one.
     */
    public String getCDPRPolicyAcceptTime() {
        return mPreference.getString(PREFS_GDPR_POLICY_ACCEPT_TIME, "");
    }

    public void setCDPRPolicyAcceptTime(String val) {
        mConfigEditor.putString(PREFS_GDPR_POLICY_ACCEPT_TIME, val);
        mConfigEditor.commit();
    }

    /**
     * Returns every stored entry of this file, keyed by the literal strings in the PREFS_
     * constants above.
     */
    public Map<String, ?> getAll() {
        return mPreference.getAll();
    }
}
