/*
 * Wraps platform queries and actions for a MainActivity host: permission checks, a persisted
 * device ID, Wi-Fi state, screen size and dp/pixel conversion, browser and store launches, a
 * rate-app countdown and the version name. Most methods reach the platform or the host's
 * preference manager through the host given to the constructor, so that host must not be null. Two
 * preference keys carry state between calls and launches: "DeviceUUID" and "rateAppShowedCount". A
 * fixed pool of ten threads is made at construction and shut down only from finalize.
 */
package com.torletro.remotecontrol_free;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class  MainUtilCore{
    
    private static final String TAG = MainUtilCore.class.getSimpleName();
    private static final String SHARED_FOLDER_NAME = "/" + "torletro";

    /**
     * Pool of ten reusable threads, public so callers can submit background work; it lives as long
     * as this object and is stopped in finalize.
     */
    public ExecutorService m_threadpool;
    final int TIMEOUT_HTTPCONNECTION = 30 * 1000;
    final int TIMEOUT_SOCKET = 30 * 1000;
    
    private MainActivity mHost  = null;
    /**
     * Starting value of the rate-app countdown when no count is stored. With 5,
     * isEnableShowRateAPP stays true while the count reads 5, 4, 3, 2, 1 and 0, so six
     * updateShowRateAPPCount calls bring it to -1 and end the prompt.
     */
    public static final int THRESHOLD_SHOW_RATE_APP = 5;
    
    public MainUtilCore(MainActivity host){
        this.mHost = host;
        m_threadpool = Executors.newFixedThreadPool(10);
        
    }
  
    /**
     * Gives the same answer as checkPermission for READ_PHONE_STATE; the branches only pass its
     * result through.
     */
    public boolean hasPermissionReadPhoneState() { 
        if(!checkPermission(Manifest.permission.READ_PHONE_STATE)){
            return false;
        } else{
            return true;
        }
    }
    
    public boolean hasPermissionWriteExternalStorage() { 
        if ( !checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) { 
            return false; 
        } else { 
            return true; 
        }
    }
        
    /**
     * True only when the platform reports PERMISSION_GRANTED for the calling process or this app;
     * any other result, including a denied runtime permission, gives false.
     */
    public boolean checkPermission(String permission){
        return mHost.checkCallingOrSelfPermission(permission) 
                == PackageManager.PERMISSION_GRANTED;
    }
        
    /**
     * Creates the ID lazily: on the first call with no stored value it builds "urn:uuid:" plus a
     * random UUID and stores it, and every later call returns that same stored string until the
     * preference is cleared.
     */
    public String getDeviceID(){    
        String deviceID = mHost.getPreferenceMgr().getPreferencesString("DeviceUUID",null);
        if(deviceID == null) { 
            deviceID = "urn:uuid:"+ UUID.randomUUID();
            mHost.getPreferenceMgr().setPreferencesString("DeviceUUID",deviceID);
        }
        return deviceID;
    }
    
    public String querySystemLanguage(){
        return mHost.mLanguageSet.checkLanguage();
    }
    
    /**
     * Only WIFI_STATE_ENABLED passes; any other state, including ENABLING, shows keystr as a long
     * toast and returns false. queryWifiEnabled, by contrast, accepts ENABLING without a toast.
     */
    public boolean queryWifiStatus(String keystr){
        // The Wi-Fi service is fetched from the application context rather than from the activity.
        WifiManager wifi_mgr = (WifiManager) mHost.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int wifi_status = wifi_mgr.getWifiState();

        if (wifi_status != WifiManager.WIFI_STATE_ENABLED) {
            Toast.makeText(mHost.getBaseContext(), keystr, Toast.LENGTH_LONG).show();
                return false;
        }else{
            return true;
        }
    }
    public boolean queryWifiEnabled(){
        WifiManager wifi_mgr = (WifiManager) mHost.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int queryWifiStatus = wifi_mgr.getWifiState();
        Log.v(TAG,"HufPalCore.queryWifiEnabled: " + queryWifiStatus);
        // ENABLING counts as on here, so a radio that is still starting up gives true.
        if(queryWifiStatus == WifiManager.WIFI_STATE_ENABLED || queryWifiStatus == WifiManager.WIFI_STATE_ENABLING) {
            return true;
        } else {
            return false;
        }
    }
    public void openWifiSetting(){
        mHost.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * Runs only when the collector finalizes this object, at no set time; shutdownNow interrupts
     * running tasks and drops queued ones.
     */
    @Override
    protected void finalize() throws Throwable {
        if(m_threadpool != null) {
            m_threadpool.shutdownNow();
        }
        super.finalize();
    }

    /**
     * Width in pixels read from the DisplayMetrics of the default display; getWidth reads the same
     * display through getSize instead.
     */
    @SuppressWarnings("deprecation")
    public int getResolutionWidth() {
        
            DisplayMetrics metrics = new DisplayMetrics();
            mHost.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return     metrics.widthPixels ;

    }
    
    @SuppressWarnings("deprecation")
    public int getResolutionHeight() {
        
            DisplayMetrics metrics = new DisplayMetrics();
            mHost.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return     metrics.heightPixels ;

    }
    public String getDeviceModelName(){
        return android.os.Build.MODEL;
    }
    
    public void browseURL(String url) {
        
        Log.v(TAG, "browseURL: " + url);
        Uri uri = Uri.parse( url ); 
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            mHost.startActivity(intent);
            
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }  
    }
    
    
    /**
     * Display.getSize fills a Point, and its x field is the width in pixels.
     */
    @SuppressWarnings("deprecation")
    public int getWidth() {
        int width;
        Display display = mHost.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        return width;
    }
    
    @SuppressWarnings("deprecation")
    public int getHeight() {
        int height;
        Display display = mHost.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        height = size.y;
        return height;
    }
    
    /**
     * Reads the Resources display metrics instead of the Display object and widens the int pixel
     * count to float.
     */
    public float getSreenWidthPixels() {
        return mHost.getResources().getDisplayMetrics().widthPixels; 
    }
    
    public float getSreenHeightPixels() {
        return mHost.getResources().getDisplayMetrics().heightPixels; 
    }
    
    /**
     * Fixed to true here, so the rate-app methods below never take their early return.
     */
    public boolean isFreeVersion() {
        return true;
    }
    
    /**
     * The prompt is allowed while the stored count is zero or above; a missing count reads as
     * THRESHOLD_SHOW_RATE_APP.
     */
    public boolean isEnableShowRateAPP() {
        if(!isFreeVersion()) {
            return false;
        }
        
        int showCount = mHost.getPreferenceMgr().getPreferencesInt("rateAppShowedCount", THRESHOLD_SHOW_RATE_APP);
        return showCount >= 0;
    }
    
    public void updateShowRateAPPCount() {
        if(!isFreeVersion()) {
            return;
        }
        
        // Decrements once per call and stops at -1, so the stored value never goes lower than
        // that.
        int showCount = mHost.getPreferenceMgr().getPreferencesInt("rateAppShowedCount", THRESHOLD_SHOW_RATE_APP);
        if(showCount >= 0) {
            mHost.getPreferenceMgr().setPreferencesInt("rateAppShowedCount", showCount - 1);
        }
    }
    
    /**
     * Tries the market: scheme first; if no installed app handles it, ActivityNotFoundException
     * switches to the Play web page for the same package.
     */
    public void rateThisAPP() {
        String packageName = mHost.getPackageName();
        try {
            mHost.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            mHost.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://play.google.com/store/apps/details?id=" + packageName ) ) );
        }
    }
       
    public void openAppStorePage(String packageName) {
        try {
            mHost.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (android.content.ActivityNotFoundException anfe) {
            mHost.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://play.google.com/store/apps/details?id=" + packageName ) ) );
        }
    }
    
    /**
     * Same market-then-web order as rateThisAPP, but for the developer page of the fixed publisher
     * id.
     */
    public void openCLStorePage() {
        final String devPublisher = "TorleTro.com";
        
        try {
            mHost.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=" + devPublisher)));
        } catch (android.content.ActivityNotFoundException anfe) {
            mHost.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://play.google.com/store/apps/developer?id=" + devPublisher ) ) );
        }
    }
    
    public float convertDpToPixel(float dp){
        Resources resources = mHost.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is Android's baseline density, so the factor is densityDpi / 160. At 480 dpi the
        // factor is 3, and 10 dp becomes 30 px.
        float px = dp * (metrics.densityDpi / 160.0f);
        return px;
    }
    
    public float convertPixelToDp(float px){
        Resources resources = mHost.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 480 dpi, 30 px becomes 10 dp. MenuNavigationView feeds
        // its raw gesture deltas through this.
        float dp = px / (metrics.densityDpi / 160.0f);
        return dp;
    }
    
    /**
     * Returns an empty string when the package lookup fails.
     */
    public String getversionName(){
        String versionName = "";
        try {
            versionName = mHost.getPackageManager().getPackageInfo(mHost.getPackageName(), 0).versionName; 
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } 
        return  versionName;
    }
    
}
