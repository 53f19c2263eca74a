/*
 * Decides whether to show the privacy consent page, stores the user's acceptance and builds the
 * policy page address. init() starts up to two background downloads, one for the EU country list
 * and one for the policy's last-modified date, and each writes its result into GDPRPreference.
 * shouldShowGDPRPolicy() then waits on the two volatile done flags before comparing the device
 * region and the stored accept date with those values. Refresh times and dates are kept at day
 * granularity in GMT, so each download runs at most once per refresh period.
 */
package com.torletro.remotecontrol_free;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class GDPRHelper {

    public enum PAGE_TYPE {
        First_Launch,
        Privacy_Update,
        None
    }

    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;

    public static final String POWERDVD_REMOTE = "PowerDVD Remote";
    private static final String CL_PRIVACY_URL = "https://privacy.vendor.example/prog/ap/privacy-policy.jsp";
    private static final String CL_EU_LIST_URL = "https://privacy.vendor.example/prog/ap/eu-country.txt";
    private static final String CL_PRIVACY_URL_TEST = "https://stage2.vendor.example/prog/ap/privacy-policy.jsp";
    private static final String CL_EU_LIST_URL_TEST = "https://stage2.vendor.example/prog/ap/eu-country.txt";
    private static final String CL_PRIVACY_POLICY_URL = "https://www.vendor.example/prog/ap/privacy-redirect.jsp";
    private static final String DEFAULT_EU_LIST = "[AT,BE,BG,CY,CZ,DE,DK,EE,ES,FI,FR,GB,GR,HR,HU,IE,IT,LT,LU,LV,MT,NL,PL,PT,RO,SE,SI,SK]";
    private static final String TAG_LAST_MODIFIED_DATE = "LastModifiedDate";
    private static final String TAG_REFRESH_DAYS = "RefreshDays";
    private static final String TAG_COUTRY_LIST = "CoutryList";
    private static final String GDPR_DEBUG_NAME = "CL_GDPR_Debug";
    private static final int DAY_MILLISECOND = 24 * 60 * 60 * 1000;

    /**
     * Written by a worker thread and polled by shouldShowGDPRPolicy on another thread, hence
     * volatile. It starts true so that no waiting happens when no download was started.
     */
    private volatile boolean mUpdateEUListDone = true;
    private volatile boolean mUpdatePolicyDone = true;
    private GDPRPreference mGDPRPreference;

    public GDPRHelper(Context context) {
        mContext = context;
        mGDPRPreference = GDPRPreference.getInstance(mContext);
    }

    /**
     * Call this before shouldShowGDPRPolicy. Otherwise the done flags are still true and the
     * decision uses whatever was stored earlier.
     */
    public void init() {
        Log.d(TAG, "GDPRHelper initial");
        updateEUListIfNeeded();
        updatePrivacyIfNeeded();
    }

    /**
     * Polls every 200 ms for at most 25 rounds, about 5 seconds. After that it decides with the
     * stored values even if a download is still running. An exception during the sleep returns
     * true, so the page is shown.
     */
    public boolean shouldShowGDPRPolicy() {
        int retry = 0;
        while (!mUpdateEUListDone || !mUpdatePolicyDone) {
            ++retry;
            if (retry > 25) break;
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
                return true;
            }
        }
        boolean ret = isPolicyShown();
        dumpPreference();
        return ret;
    }

    /**
     * This only reads the stored accept date, so it never returns None. Any stored date means the
     * page is explained as a policy update.
     */
    public PAGE_TYPE getGDPRPageType() {
        String acceptTime = mGDPRPreference.getCDPRPolicyAcceptTime();
        if (Utility.isEmptyOrNull(acceptTime)) {
            return PAGE_TYPE.First_Launch;
        } else {
            return PAGE_TYPE.Privacy_Update;
        }
    }

    /**
     * Maps the language part of the default locale's text form to a code, with ENU as the
     * fallback. For example "fr_FR" splits to "fr" and gives FRA. On N and later a traditional
     * Chinese locale carries the Hant script in its text, such as "zh_TW_#Hant". Earlier versions
     * test for the TW region instead.
     */
    public String getPrivacyPolicyUrl() {
        String lang = "ENU";
        String currentLanguage = Locale.getDefault().toString();
        String[] langArr = (Utility.isEmptyOrNull(currentLanguage))?null:currentLanguage.split("_");

        if(langArr != null && langArr.length>0) {
            switch (langArr[0]) {
                case "zh":
                    boolean isChinese = false;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        isChinese = currentLanguage.contains("Hant");
                    }else {
                        isChinese = currentLanguage.contains("TW");
                    }
                    lang = isChinese ? "CHT" : "CHS";
                    break;
                case "fr":
                    lang = "FRA";
                    break;
                case "de":
                    lang = "DEU";
                    break;
                case "it":
                    lang = "ITA";
                    break;
                case "ja":
                    lang = "JPN";
                    break;
                case "ko":
                    lang = "KOR";
                    break;
                case "es":
                    lang = "ESP";
                    break;
            }
        }

        return CL_PRIVACY_POLICY_URL + "?LANGUAGE=" + lang + "&Product=" + Uri.encode(getProductName());
    }

    /**
     * On N and later the first entry of the user's locale list decides the region. Earlier
     * versions use the default locale.
     */
    private boolean isEUCountry() {
        String euList =  mGDPRPreference.getEUList(DEFAULT_EU_LIST);
        String locale = null;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            locale = LocaleList.getDefault().get(0).getCountry();
        } else {
            locale = Locale.getDefault().getCountry();
        }

        // This is a substring test on the stored list text, such as "[AT,BE,...]". The downloaded
        // list replaces the bracketed default. A locale without a region has no country to find.
        return !locale.isEmpty() && euList.contains(locale);
    }

    /**
     * Decides in order: a region outside the list never shows the page, and a missing accept date
     * always does. Otherwise the page shows only when the accept day is strictly before the
     * policy's modified day. Both values use the yyyy/MM/dd GMT format written by acceptGDPR, so
     * accepting on the modified day itself parses to the same instant and hides the page. A
     * missing or unparsable modified date also hides it.
     */
    private boolean isPolicyShown() {
        if(!isEUCountry()) {
            return false;
        }

        String acceptTime = mGDPRPreference.getCDPRPolicyAcceptTime();
        if(Utility.isEmptyOrNull(acceptTime)) {
            return true;
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date acceptDate = sdf.parse(acceptTime);
            String modifiedDateStr = mGDPRPreference.getGDPRPolicyLastModifiedDate();
            if(Utility.isEmptyOrNull(modifiedDateStr)) {
                return false;
            } else {
                Date modifiedDate = sdf.parse(modifiedDateStr);
                return acceptDate.before(modifiedDate);
            }
        } catch (ParseException e) {
            Log.e(TAG,"parse privacy error");
            return false;
        }
    }

    /**
     * Nothing is fetched while today's GMT midnight is still before the stored next-refresh time.
     * The flag is cleared before the thread starts, so a following shouldShowGDPRPolicy call is
     * sure to wait for it.
     */
    private void updateEUListIfNeeded() {
        long nextTime = mGDPRPreference.getEUListNextRefreshTime();
        if(getTodayCalendar().getTimeInMillis() < nextTime)
            return;

        mUpdateEUListDone = false;
        new Thread() {
            public void run() {
                Log.d(TAG,"updateEUListIfNeeded start");
                try {
                    String requestUrl = isGDPRDebugMode()?CL_EU_LIST_URL_TEST:CL_EU_LIST_URL;
                    HttpRequestInfo info = Utility.performHttpRequest(requestUrl, "GET");
                    // A failed request leaves the next-refresh time unchanged, so the next init()
                    // tries again.
                    if (info == null || info.mResponseCode != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    String resultString = info.getResultString();
                    if (Utility.isEmptyOrNull(resultString)) {
                        return;
                    }
                    JSONObject json = new JSONObject(resultString);
                    if(json.has(TAG_COUTRY_LIST)) {
                        String euList = Utility.getJsonString(json, TAG_COUTRY_LIST);
                        if(!Utility.isEmptyOrNull(euList)) {
                            mGDPRPreference.setEUList(euList);
                            Log.d(TAG,"euList="+euList);
                        }
                    }
                    if(json.has(TAG_REFRESH_DAYS)) {
                        final int refreshDays = Utility.getJsonInt(json, TAG_REFRESH_DAYS, -1);
                        Log.d(TAG,"refreshDays="+refreshDays);
                        // Zero is accepted here: the next refresh time becomes today's midnight,
                        // so the list is fetched again on the next init().
                        if(refreshDays >= 0) {
                            Calendar cal = getTodayCalendar();
                            // The cast to long comes before the multiply. For example 25 days is
                            // 25 × 86,400,000 = 2,160,000,000 ms, which is more than an int can
                            // hold. With 7 days the result is midnight plus 604,800,000 ms.
                            long nextTime = cal.getTimeInMillis()+((long) refreshDays*DAY_MILLISECOND);
                            mGDPRPreference.setEUListNextRefreshTime(nextTime);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every exit path, including the early returns, so the waiter never
                    // blocks for the full timeout when a request fails.
                    mUpdateEUListDone = true;
                }
                Log.d(TAG,"updateEUListIfNeeded end");
            }
        }.start();
    }

    /**
     * Same flow as the EU list download, but this one stores the policy's last-modified date, and
     * the product name is sent as a query parameter.
     */
    private void updatePrivacyIfNeeded() {
        long nextTime = mGDPRPreference.getGDPRPolicyNextRefreshTime();
        if(getTodayCalendar().getTimeInMillis() < nextTime)
            return;

        mUpdatePolicyDone = false;
        new Thread() {
            public void run() {
                Log.d(TAG,"updatePrivacyIfNeeded start");
                try {
                    String requestUrl = isGDPRDebugMode()?CL_PRIVACY_URL_TEST:CL_PRIVACY_URL;
                    requestUrl += "?Product=" + Uri.encode(POWERDVD_REMOTE, "UTF-8");
                    HttpRequestInfo info = Utility.performHttpRequest(requestUrl, "GET");
                    if (info == null || info.mResponseCode != HttpURLConnection.HTTP_OK) {
                        return;
                    }
                    String resultString = info.getResultString();
                    if (Utility.isEmptyOrNull(resultString)) {
                        return;
                    }
                    JSONObject json = new JSONObject(resultString);
                    if(json.has(TAG_LAST_MODIFIED_DATE)) {
                        String modifiedDate = Utility.getJsonString(json, TAG_LAST_MODIFIED_DATE);
                        if(!Utility.isEmptyOrNull(modifiedDate)) {
                            mGDPRPreference.setGDPRPolicyLastModifiedDate(modifiedDate);
                        }
                    }
                    if(json.has(TAG_REFRESH_DAYS)) {
                        final int refreshDays = Utility.getJsonInt(json, TAG_REFRESH_DAYS, -1);
                        // Unlike the EU list, zero days is ignored here, so that value leaves the
                        // previous next-refresh time in place.
                        if(refreshDays > 0) {
                            Calendar cal = getTodayCalendar();
                            long nextTime = cal.getTimeInMillis()+((long) refreshDays*DAY_MILLISECOND);
                            mGDPRPreference.setGDPRPolicyNextRefreshTime(nextTime);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mUpdatePolicyDone = true;
                }
                Log.d(TAG,"updatePrivacyIfNeeded end");
            }
        }.start();
    }

    /**
     * Records only the GMT day, in the same yyyy/MM/dd format that isPolicyShown parses.
     */
    public void acceptGDPR() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String currentDate = sdf.format(new Date());
        mGDPRPreference.setCDPRPolicyAcceptTime(currentDate);
    }

    /**
     * The presence of this entry in the external storage root switches both downloads to the test
     * endpoints.
     */
    private boolean isGDPRDebugMode() {
        String filePath = Environment.getExternalStorageDirectory() + File.separator + GDPR_DEBUG_NAME;
        File file = new File(filePath);
        return (file.exists())?true:false;
    }

    /**
     * Returns the current day at 00:00:00.000 GMT. Refresh times are measured from this value, so
     * they always fall on day boundaries.
     */
    private static Calendar getTodayCalendar() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    // Shared Preference dump
    public void dumpPreference () {
        // Writes only when the debug directory already exists. The file is deleted and created
        // again on each call, so it holds just the latest dump.
        if (mContext == null) {
            return;
        }
        FileWriter fw = null;

        try {

            String debugDir = Environment.getExternalStorageDirectory() + File.separator + "CL_GDPR_Debug";
            if (!(new File(debugDir)).exists()) return;

            File deviceFile = new File(debugDir + File.separator + "SharedPreference.txt");
            if (deviceFile.exists()) {
                deviceFile.delete();
            }
            if (!deviceFile.createNewFile()) {
                return;
            }

            // Open file write stream
            fw = new FileWriter(deviceFile);

            // SharedPreference data dump
            if (mGDPRPreference == null) return;

            // Each entry is logged and written as key=value with CRLF endings, below the
            // preference class name and a separator bar. The finally block closes the writer even
            // on the early return above.
            Map<String, ?> preDataBase = mGDPRPreference.getAll();

            fw.write("\r\n"+ mGDPRPreference.getClass().getSimpleName()+"\r\n");

            String bar = "=========================================================================================";
            fw.write(bar + "\r\n");
            for (Map.Entry<String, ?> entry: preDataBase.entrySet()) {
                Log.d(TAG, "  SharedPreference map values " + entry.getKey() + ": " + entry.getValue().toString());
                fw.write(entry.getKey() + "=" + entry.getValue().toString() + "\r\n");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if(fw != null)
                    fw.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public String getProductName() {
        return POWERDVD_REMOTE;
    }
}
