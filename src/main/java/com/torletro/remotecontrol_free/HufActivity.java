/*
 * Hosts a bundled HTML/JavaScript app in a full-screen WebView and gives that script access to
 * native Android features. onCreate records the UI thread, builds and configures the WebView,
 * registers five bridge objects under fixed global names, and posts the load of the start page.
 * Script calls arrive on these bridge objects (HufPalCore, UDPRequestSender, UPnPDiscoveryPlugin,
 * PreferencesManager, DeviceKernelPlugin). Native events and results go back through CallToJS or
 * CallJSFunction, which build "javascript:" URLs and load them on the UI thread. Both rely on
 * mHandler, mThreadId and mWebRuntime, so onCreate must set these before any callback can fire.
 */
package com.torletro.remotecontrol_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.torletro.spark.access.AccessManager;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.CLDirectoryLibrary;
import com.torletro.spark.directory.mediastore.CLDLMediaStoreHandler;
import com.torletro.spark.mediashare.kernel.DeviceKernel;
import com.torletro.spark.mediashare.kernel.MediaShareKernelExceptions;
import com.torletro.spark.upnp.IUPnPDeviceCallback;
import com.torletro.spark.upnp.UPnPExceptions;
import com.torletro.spark.utilities.Logger;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IHufJS so the bridge objects and background HTTP runnables can call back into script
 * through this activity without holding the WebView themselves.
 */
public class HufActivity extends Activity implements IHufJS
{
	private static final String 	TAG = "WebRuntime";
	private static final int 	IS_FREE_VERSION		= 1;	
	
	private static final String 	FREE_FLURRY_KEY		= "YOUR_FLURRY_API_KEY_FREE";	
	/**
	 * Declared beside the free key, but onStart only ever passes FREE_FLURRY_KEY.
	 */
	private static final String 	PAY_FLURRY_KEY		= "YOUR_FLURRY_API_KEY_PAID";

	/**
	 * Points at this activity so the anonymous WebView clients can reach its overridable hooks
	 * (onConsoleMessage, onError, onPageFinished); it is set at the start of onCreate.
	 */
	private 	HufActivity 	self 					= null;
	private 	Handler 		mHandler 				= null;
	protected 	WebView 		mWebRuntime				= null;
	protected 	WebSettings 	mWebSettings			= null;
	/**
	 * Id of the thread that ran onCreate. CallToJS and CallJSFunction compare against it to decide
	 * whether to load a script URL directly or post it to mHandler.
	 */
	protected 	long 			mThreadId;
	/**
	 * An instance of the inner UDPRequestSender below, not the package-level class it extends. The
	 * same instance is exposed to script and handed to the native input dialog, so both share one
	 * cached address.
	 */
	protected   UDPRequestSender mUDPRequestSender	= new UDPRequestSender();
	/** for querying localizationSet */
	private 	LanguageSet mLanguageSet				= new LanguageSet();

	@Override
	protected void onStart() 
	{    
		super.onStart();
		// Starts an analytics session for this activity; onStop ends it, so the two calls stay
		// paired across each visible period.
		FlurryAgent.onStartSession(this, FREE_FLURRY_KEY); 	
	}

	@Override
	protected void onStop() 
	{    
		super.onStop();
		FlurryAgent.onEndSession(this);		
	}


	/**
	 * Receives the WebChromeClient console callback set in onCreate; subclasses can override it to
	 * handle script logs differently.
	 */
	protected void onConsoleMessage(String message, int lineNumber, String sourceID)
	{
		Log.v(TAG, message + " - " + sourceID + " line " + lineNumber);
	}

	/**
	 * Receives WebViewClient load errors; failingURL is accepted but not logged.
	 */
	protected void onError(int errorCode, String description, String failingURL)
	{
		Log.e(TAG, description + " - err_code:" + errorCode);
	}

	protected void onPageFinished ( String url) 
	{
		Log.v(TAG, "Page loaded: " + url);
	}

	/**
	 * Registers each bridge object under the global name that page script uses. The media-share
	 * kernel is registered last and alone inside the try, so a CLDLException leaves the other four
	 * names available and only HUFPALMEDIASHAREKERNEL missing. It needs the global directory
	 * library, which onCreate initialises first.
	 */
	protected void RegisterNativeObjects(WebView webview)
	{
		// Add the things into JavaScript
		webview.addJavascriptInterface(new HufPalCore(this, webview), "HUFPALCORE");
		webview.addJavascriptInterface(mUDPRequestSender, "HUFPALUDPREQUESTSENDER");
		webview.addJavascriptInterface(new UPnPDiscoveryPlugin(this), "HUFPALSSDPCLIENT");
		webview.addJavascriptInterface(new PreferencesManager(), "HUFPALPREFERENCESMANAGER");
		try
		{
			webview.addJavascriptInterface(new DeviceKernelPlugin(this, this), "HUFPALMEDIASHAREKERNEL");
		}
		catch (CLDLException e)
		{
			Logger.error("WebRuntime", e);
		}
	}

	/**
	 * JS_Arg is pasted in verbatim, so the caller supplies any quoting. For example,
	 * CallToJS("HUFPALNATIVECALLBACK", "'_onBack'") loads
	 * "javascript:HUFPALNATIVECALLBACK('_onBack')".
	 */
	public void CallToJS( final String JS_Func, final String JS_Arg )
	{
		final String strJSCall = "javascript:" + JS_Func + "(" + JS_Arg + ")";
		// WebView calls must run on the thread that created it, so calls from other threads (SSDP,
		// UPnP, HTTP workers) are posted instead.
		if (mThreadId == Thread.currentThread().getId()) 
		{
			mWebRuntime.loadUrl(strJSCall);
		}
		else 
		{
			// post returns false when the handler's looper is exiting; the call is then dropped
			// and only logged.
			if (!mHandler.post(new Runnable() 
			{
				@Override
				public void run()
				{
					mWebRuntime.loadUrl(strJSCall);
				}
			})) 	
			{
				Log.e(TAG, "Cannot post a Runnable to UI thread");
			}
		}
	}

	/**
	 * Wraps each parameter in single quotes without escaping, so callers pass text containing no
	 * quote or backslash, which is why the dialog and HTTP paths escape first. Example: func "f",
	 * params {"7","200"} gives "javascript:try { f('7','200'); }
	 * catch(e){console.log(e.description)}". A null array gives "f()". Script exceptions are
	 * caught inside the page and only logged to the console.
	 */
	public void CallJSFunction(String func, String[] params)
	{
		String codeJS = "javascript:try { " + func + "(";
		int num_params = 0;
		if (params != null)	{
			num_params = params.length;
		}
		for (int i = 0 ; i < num_params ; i++) {
			if (i > 0) {
				codeJS += ",";
			}
			codeJS += "'" + params[i] + "'";
		}
		codeJS += "); } catch(e){console.log(e.description)}";

		if (mThreadId == Thread.currentThread().getId()) 
		{
			mWebRuntime.loadUrl(codeJS);
		}
		else 
		{
			class CallJSRunnable implements Runnable
			{
				private WebView mWebView = null;
				private String strJSCall = null;
				public CallJSRunnable(WebView webview, String JSCode)
				{
					mWebView = webview;
					strJSCall = "javascript:" + JSCode;
				}
				@Override
				public void run() { mWebView.loadUrl(strJSCall); }
			}
			// Off the UI thread, the call is queued on the handler bound to the thread that ran
			// onCreate; the result of post is not checked here.
			mHandler.post(new CallJSRunnable(mWebRuntime, codeJS));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, which runs near the end of this
		// method.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		self = this;
		mHandler = new Handler();
		// Recorded before any bridge object exists, so every later thread check has a value to
		// compare against.
		mThreadId = Thread.currentThread().getId();

		// Create and configure WebView
		mWebRuntime = new WebRuntime(this, this);
		mWebRuntime.setVerticalScrollBarEnabled(false);
		mWebRuntime.setHorizontalScrollBarEnabled(false);  	
		mWebRuntime.setBackgroundColor(Color.argb(255, 0, 0, 0));
		// The view is made non-focusable, so it does not take input focus on its own.
		mWebRuntime.setFocusableInTouchMode(false);
		mWebRuntime.setFocusable(false);  	
		mWebSettings = mWebRuntime.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setSupportZoom(false);
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setNeedInitialFocus(false);
		mWebSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Cache mode 2 is WebSettings.LOAD_NO_CACHE, so pages and assets are always loaded fresh.
		mWebSettings.setCacheMode(2);
		// webkit Hack for local storage
		mWebSettings.setDatabaseEnabled(true);			
		// Script databases are stored in the app's private "databases" directory, which must be
		// set for the database setting above to take effect.
		mWebSettings.setDatabasePath(this.getDir("databases", Context.MODE_PRIVATE).getAbsolutePath());
		mWebSettings.setDomStorageEnabled(true);					
		Log.v(TAG, "getDomStorageEnabled() " + mWebSettings.getDomStorageEnabled());
		Log.v(TAG, "getDatabaseEnabled() " + mWebSettings.getDatabaseEnabled());
		Log.v(TAG, "getDatabasePath() " + mWebSettings.getDatabasePath());
		mWebRuntime.setWebChromeClient(new WebChromeClient() 
		{
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) 
			{
				self.onConsoleMessage(message, lineNumber, sourceID);
			}
		});
		mWebRuntime.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			{
				self.onError(errorCode, description, failingUrl);
			}

			@Override
			public void onPageFinished(WebView view, String url) 
			{
				self.onPageFinished(url);
			}
		});

		// IS_FREE_VERSION is the constant 1, so this branch always runs. The library is
		// process-wide, so it is initialised only once even if the activity is recreated. This
		// must happen before RegisterNativeObjects, because DeviceKernelPlugin fetches the global
		// library in its constructor.
		if (IS_FREE_VERSION==1)
		{
			if (!CLDirectoryLibrary.isGlobalCLDirectoryLibraryInitiated()) {
				CLDirectoryLibrary.initGlobalCLDirectoryLibrary(this, false);
			}
		}
   

		{
			RegisterNativeObjects(mWebRuntime);	 					  					  						
		}

		// The page load is posted, so it runs after onCreate returns and the view is attached by
		// setContentView.
		mHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				mWebRuntime.loadUrl("file:///android_asset/Source/index.html");
			}
		});
		setContentView(mWebRuntime);
		int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		// FLAG_SHOW_WHEN_LOCKED lets the remote-control screen appear over the lock screen.
		getWindow().addFlags(flags);	
	}

	/**
	 * Percent-encodes s as UTF-8, then turns "+" back into "%20" and restores "/" and "@".
	 * Example: "a b/c@d'" becomes "a%20b/c@d%27". The result therefore holds no quote that could
	 * close a CallJSFunction argument. UTF-8 is always supported, so the fallback to the raw
	 * string is not expected to run.
	 */
	public String encodeJSEscape(String s) 
	{
		String ret;
		try {
			ret = URLEncoder.encode(s, "UTF-8");			
			ret = ret.replaceAll("\\+", "%20");
			ret = ret.replaceAll("\\%2F", "/");
			ret = ret.replaceAll("\\%40", "@");
		} catch (UnsupportedEncodingException e) {
			ret = s;
		}


		return ret;
	}

	/**
	 * Back does not finish the activity here. It is reported to the page as '_onBack', and the
	 * page can call HUFPALCORE.popHostActivity, which reaches Back below.
	 */
	@Override
	public void onBackPressed() 
	{
		CallToJS("HUFPALNATIVECALLBACK", "'_onBack'");
	}

	/**
	 * Performs the real back action. If the framework refuses it with IllegalStateException, the
	 * activity is finished directly instead.
	 */
	public void Back() 
	{		
		try {
			super.onBackPressed();			
		} catch (IllegalStateException e) {
			e.printStackTrace();
			super.finish();
		}
	}

	/**
	 * Exposed to script as HUFPALMEDIASHAREKERNEL. It wraps a DeviceKernel that serves the device
	 * media library through a media-store handler and an AccessManager. The kernel reports
	 * disconnects back to script through notifyDisconnect.
	 */
	class DeviceKernelPlugin implements IUPnPDeviceCallback
	{
		private static final String TAG = "UPnPDiscoveryPlugin";

		private DeviceKernel 	mKernel 			= null;		
		private AccessManager 	mAccessManager  	= new AccessManager(true, "");
		private CLDLMediaStoreHandler mMediaStoreBrowseHandler = null;
		private HufActivity mHost 				= null;
		/**
		 * Serialises start, stop and isStarted, so calls arriving on different bridge threads
		 * never run these kernel operations at the same time.
		 */
		private Object						 mUpnpServiceLock = new Object();

		/**
		 * The media-store handler is added to the global library before the kernel is built on
		 * that library. A CLDLException propagates to RegisterNativeObjects, and no bridge is
		 * registered for this plugin.
		 */
		public DeviceKernelPlugin(Context context, HufActivity host) throws CLDLException
		{
			CLDirectoryLibrary cldl=CLDirectoryLibrary.getGlobalCLDirectoryLibrary();
			mMediaStoreBrowseHandler = new CLDLMediaStoreHandler(context, "id_medialibrary", "Media Library", true,true,true);
			cldl.addSubHandler(mMediaStoreBrowseHandler);
			mKernel = new DeviceKernel(context, cldl, mAccessManager, this, null);			
			mHost = host;
		}

		/**
		 * Any failure is logged and swallowed, so script learns the outcome only by calling
		 * isStarted.
		 */
		public void startUpnpService(String uuid, String friendlyName)
		{
			try {
				synchronized (mUpnpServiceLock) {
					mKernel.startUpnpService(uuid, friendlyName);
				}

			} catch (Exception e) {
				Logger.error(TAG, e);
			}
		}
		
		/**
		 * Unlike start and stop, this call is not taken under mUpnpServiceLock.
		 */
		public void setToken(String token, String IPPort)
		{
			mKernel.setToken(token, IPPort);
		}
		
		/**
		 * Only the socket and HTTP-server stop failures are caught; any other exception reaches
		 * the bridge caller.
		 */
		public void stopUpnpService()
		{			
			try {
				synchronized (mUpnpServiceLock) {
					mKernel.stopUpnpService();
				}
			} catch (UPnPExceptions.UPnPSocketErrorException e) {
				e.printStackTrace();
			} catch (MediaShareKernelExceptions.HttpServerStopFailedException e) {
				e.printStackTrace();
			}
		}

		public boolean isStarted()
		{		
			synchronized (mUpnpServiceLock) {
				return mKernel.isStarted();
			}
		}

		public String getPrimaryAddress()
		{
			return mKernel.getPrimaryAddress();
		}

		public void setAPIVersion20(boolean bAPI20)
		{
			mMediaStoreBrowseHandler.setAPIVersion20(bAPI20);
		}

		/**
		 * Enables or disables the image handler only when its loaded state differs from the
		 * request, so repeated calls with the same value do nothing.
		 */
		public void shareImageLibrary(boolean shared)
		{
			if (shared) 
			{
				if (!mMediaStoreBrowseHandler.isImageHandlerLoaded()) 
				{
					mMediaStoreBrowseHandler.enableImageHandler();
				}
			} else 
			{
				if (mMediaStoreBrowseHandler.isImageHandlerLoaded()) {
					mMediaStoreBrowseHandler.disableImageHandler();
				}
			}
		}

		public boolean isImageLibraryShared() 
		{
			return mMediaStoreBrowseHandler.isImageHandlerLoaded();
		}

		/**
		 * Same toggle rule as shareImageLibrary, applied to the video handler.
		 */
		public void shareVideoLibrary(boolean shared)
		{			
			if (shared) 
			{
				if (!mMediaStoreBrowseHandler.isVideoHandlerLoaded()) {
					mMediaStoreBrowseHandler.enableVideoHandler();
				}
			} else 
			{
				if (mMediaStoreBrowseHandler.isVideoHandlerLoaded()) {
					mMediaStoreBrowseHandler.disableVideoHandler();
				}
			}
		}

		public boolean isVideoLibraryShared() 
		{
			return mMediaStoreBrowseHandler.isVideoHandlerLoaded();
		}
		
		/**
		 * Access control is on when the manager no longer always allows clients; the key set by
		 * setAccessControlKey then applies.
		 */
		public void enableAccessControl()
		{
			mAccessManager.setAlwaysAllow(false);
		}
		
		public void setAccessControlKey(String key)
		{
			mAccessManager.setPassword(key);
		}
		
		public void disableAccessControl()
		{
			mAccessManager.setAlwaysAllow(true);
		}
		
		/**
		 * Reports the inverse of isAlwaysAllow, matching enable/disableAccessControl above.
		 */
		public boolean getAccessControlStatus()
		{
			boolean enabled = !mAccessManager.isAlwaysAllow();
			Logger.debug(TAG, "access control: " + (enabled?"eabled":"disabled"));
			return enabled;
		}
				
		public String getAccessControlKey()
		{
			return mAccessManager.getPassword();
		}
		
		public String getLocation()
		{
			return mKernel.getLocation();
		}

		/**
		 * Called by the kernel through IUPnPDeviceCallback; it invokes the script handler with no
		 * arguments.
		 */
		@Override
		public void notifyDisconnect() {
			Logger.debug("UPnPDiscoveryPlugin","notifyDisconnect");
			mHost.CallJSFunction("huf.pal.onDisconnectCallback", null);
		}
	}

	/**
	 * Exposed to script as HUFPALPREFERENCESMANAGER. The set methods on the default file only
	 * buffer changes in this instance's editor until savePreferences commits them. The Target
	 * methods open the named file and commit at once.
	 */
	class PreferencesManager
	{
		private String PREFS_FILENAME 				= "POWERDVDREMOTE_SETTING";
		/**
		 * Field initialisers use the enclosing activity, so an instance can only be made once the
		 * activity context is usable.
		 */
		private SharedPreferences mConfig 			= HufActivity.this.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		private SharedPreferences.Editor mConfigEditor = mConfig.edit();

		/** save all preferences */
		public void savePreferences()
		{
			// commit writes synchronously and returns a success flag that is ignored. Each
			// PreferencesManager has its own editor, so only changes made through this instance
			// are written.
			mConfigEditor.commit();
		}

		/**
		 @param key
		 @param preference
		 */
		public void setPreferencesBoolean(String key, boolean preference)
		{
			mConfigEditor.putBoolean(key, preference);
		}

		/**
		 @param key
		 @param defaultValue
		 @return return mConfig.getBoolean(key, defaultValue);
		 */
		public boolean getPreferencesBoolean(String key, boolean defaultValue)
		{
			return mConfig.getBoolean(key, defaultValue);
		}

		/**
		 @param key
		 @param preference
		 */
		public void setPreferencesString(String key, String preference)
		{
			mConfigEditor.putString(key, preference);
		}

		/**
		 @param key
		 @param defaultValue
		 @return return mConfig.getString(key, defaultValue);
		 */
		public String getPreferencesString(String key, String defaultValue)
		{
			return mConfig.getString(key, defaultValue);
		}

		/**
		 @param strFileName is target preferences file name
		 @param key to set/modify the different preferences
		 @param preference
		 */
		public void setTargetPreferencesBoolean(String strFileName, String key, boolean preference)
		{
			// Opens the named preferences file and commits immediately, independent of the
			// buffered editor above.
			SharedPreferences config = HufActivity.this.getSharedPreferences(strFileName, MODE_PRIVATE);
			SharedPreferences.Editor configEditor = config.edit();
			configEditor.putBoolean(key, preference);
			configEditor.commit();
		}

		/**
		 @param strFileName is target preferences file name
		 @param key
		 @param defaultValue
		 @return return config.getBoolean(key, defaultValue);
		 */
		public boolean getTargetPreferencesBoolean(String strFileName, String key, boolean defaultValue)
		{
			SharedPreferences config = HufActivity.this.getSharedPreferences(strFileName, MODE_PRIVATE);
			return config.getBoolean(key, defaultValue);
		}

		/**
		 @param strFileName is target preferences file name
		 @param key to set/modify the different preferences
		 @param preference
		 */
		public void setTargetPreferencesString(String strFileName, String key, String preference)
		{
			SharedPreferences config = HufActivity.this.getSharedPreferences(strFileName, MODE_PRIVATE);
			SharedPreferences.Editor configEditor = config.edit();
			configEditor.putString(key, preference);
			configEditor.commit();
		}

		/**
		 @param strFileName is target preferences file name
		 @param key
		 @param defaultValue
		 @return config.getString(key, defaultValue);
		 */
		public String getTargetPreferencesString(String strFileName, String key, String defaultValue) 
		{
			SharedPreferences config = HufActivity.this.getSharedPreferences(strFileName, MODE_PRIVATE);
			return config.getString(key, defaultValue);
		}
	}

	/**
	 * Exposed to script as HUFPALSSDPCLIENT. The SSDPClient reports found, updated and departed
	 * devices through alive, update and depart. Each forwards the JSON text to script as a
	 * HUFPALNATIVECALLBACK event.
	 */
	class UPnPDiscoveryPlugin implements ISSDPPacketRspCallback
	{
		private SSDPClient m_client=null; 		
		private HufActivity mHost = null;

		public UPnPDiscoveryPlugin(HufActivity host)
		{
			mHost = host;
			m_client= new SSDPClient(mHost);     
		}

		/**
		 * Script passes (MX, ST), while SSDPClient.start takes (ST, MX, callback). Start failures
		 * are only logged.
		 */
		public void start(final String MX, final String ST)
		{
			try
			{      	          	
				m_client.start(ST, MX, this);
			}
			catch (final Exception e)
			{              
				Log.e(TAG,e.getMessage());
			}
		}

		public void stop()
		{
			m_client.stop();
		}

		private String toJSStringContent(String s)
		{
			if (s == null)
				return "null";
			StringBuilder sb = new StringBuilder(s.length() * 2);
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
					sb.append(c);
				else
					sb.append(String.format("\\u%04x", (int) c));
			}
			return sb.toString();
		}

		public void alive(String jsonStr)
		{
			// The page receives the original JSON text back once its string literal is parsed.
			String strArg = String.format("'_onSSDPRspAdd','%s'", toJSStringContent(jsonStr));
			mHost.CallToJS( "HUFPALNATIVECALLBACK", strArg );      
		}

		public void depart(String jsonStr)
		{
			String strArg = String.format("'_onSSDPRspRemove','%s'", toJSStringContent(jsonStr));
			mHost.CallToJS( "HUFPALNATIVECALLBACK", strArg );      
		}

		/**
		 * An update is reported with the same '_onSSDPRspAdd' event as a new device, so the page
		 * treats both alike.
		 */
		public void update(String jsonStr)
		{
			String strArg = String.format("'_onSSDPRspAdd','%s'", toJSStringContent(jsonStr));
			mHost.CallToJS( "HUFPALNATIVECALLBACK", strArg );      
		}
	}

	/**
	 * Exposed to script as HUFPALUDPREQUESTSENDER. It caches the last target address so that each
	 * command normally carries only its numeric fields.
	 */
	class UDPRequestSender extends com.torletro.remotecontrol_free.UDPRequestSender
	{
		private UDPRemoteCommandSender m_sender =null;
		private String m_IP;
		private String m_port;   

		/**
		 * Construction errors are logged and swallowed. m_sender then stays null, and later sends
		 * fail inside their own try blocks.
		 */
		public UDPRequestSender()
		{
			try
			{      
				m_sender =new UDPRemoteCommandSender();
				m_IP="";
				m_port="";
			}
			catch (final Exception e)
			{              
				Log.e(TAG,e.getMessage());
			}
		}

		/**
		 * setAddress is skipped only when both arguments are the same String objects already
		 * cached. The cache is updated after setAddress succeeds, so a failed address is tried
		 * again on the next call. The failure is also rethrown to the caller.
		 */
		public void updateIPPort(String ip, String port) throws UDPRemoteCommandSenderException
		{
			if(m_IP!=ip || m_port!=port)
			{
				try{
					m_sender.setAddress(ip, port);
				}  
				catch (final Exception e)
				{              
					Log.e(TAG,e.getMessage());
					throw e;
				}
				m_IP=ip;
				m_port=port;
			}	
		}

		/**
		 * Every numeric field arrives as a string from script and is parsed here. A malformed
		 * number or address error is logged, and that command is dropped.
		 */
		public void sendRemoteCommand(String ip, String port, String type, String auth_id, String dx, String dy, String mouse_data, String dwFlags, String time)
		{
			try
			{
				updateIPPort(ip,port);
				m_sender.sendRemoteCommand(Integer.parseInt(type), Integer.parseInt(auth_id),
						Integer.parseInt(dx), Integer.parseInt(dy), 
						Integer.parseInt(mouse_data), Integer.parseInt(dwFlags), Integer.parseInt(time));
			}
			catch (final Exception e)
			{              
				Log.e(TAG,e.getMessage());
			}
		}

		/**
		 * Same flow as sendRemoteCommand, with the V2 header fields (tag, length, token) parsed
		 * ahead of the mouse data.
		 */
		public void sendRemoteCommandV2(String ip, String port, String tag, String length, String token, String type, String dx, String dy, String mouse_data, String dwFlags, String time)
		{
			try
			{
				updateIPPort(ip,port);
				m_sender.sendRemoteCommandV2(Integer.parseInt(tag), Integer.parseInt(length), Integer.parseInt(token), Integer.parseInt(type),
						Integer.parseInt(dx), Integer.parseInt(dy), 
						Integer.parseInt(mouse_data), Integer.parseInt(dwFlags), Integer.parseInt(time));
			}
			catch (final Exception e)
			{              
				Log.e(TAG,e.getMessage());
			}
		}

		/**
		 * Takes ints directly and does not call updateIPPort, so it goes to whatever address the
		 * last mouse command set.
		 */
		public void sendRemoteKeyboardCommandV2(int tag, int length, int token, int type, int wVK, int wScan, int dwFlags, int time)
		{
			try
			{
				m_sender.sendRemoteKeyboardCommandV2(tag, length, token, type, wVK, wScan, dwFlags, time);
			}
			catch (final Exception e)
			{              
				Log.e(TAG,e.getMessage());
			}
		}
	}

	/**
	 * Exposed to script as HUFPALCORE. It covers device identity, language and strings, Wi-Fi
	 * checks, screen metrics, dialogs, media intents and HTTP. HTTP results return to script
	 * asynchronously through CallJSFunction.
	 */
	class HufPalCore
	{
		private static final String SHARED_FOLDER_NAME = "/torletro";
		private WebView mWebView=null;     
		private HufActivity mHost = null;
		/**
		 * Connect and read timeouts of 30000 ms, applied to the shared client built in the
		 * constructor.
		 */
		final int TIMEOUT_HTTPCONNECTION = 30000;
		final int TIMEOUT_SOCKET = 30000;
		private DefaultHttpClient httpclient;
		private ExecutorService m_threadpool;

		public HufPalCore(HufActivity host, WebView webview)
		{
			mHost = host;
			HttpParams httpParams = new BasicHttpParams();							
			HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_HTTPCONNECTION);
			HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_SOCKET);
			httpclient = new DefaultHttpClient(httpParams);			
			// the pool's threads share this client, so it takes a connection manager made for that
			httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, httpclient.getConnectionManager().getSchemeRegistry()), httpParams);
			// Up to ten sendXmlHttpRequest calls run at once; further ones wait in the pool's
			// queue.
			m_threadpool =Executors.newFixedThreadPool(10);
			mWebView = webview;
		}

		/**
		 * Returns a stable "urn:uuid:" id kept in uuid.txt under the shared folder on external
		 * storage. If the file exists, its first line is returned and copied into preferences.
		 * Otherwise, a name-based UUID is derived from the telephony device id. Failing that, the
		 * id stored in preferences is returned without writing the file. As a last resort, a
		 * random UUID is saved to preferences. A newly made id is written to the file so later
		 * calls read it back.
		 */
		public String getDeviceID() {
			// Used only if resolving the external storage path throws IOException.
			String sharedPath = "/sdcard";
			try {
				sharedPath = Environment.getExternalStorageDirectory().getCanonicalPath();
			} catch (IOException e1) {
				Logger.debug(TAG, "[getDeviceID] IOException: " + e1.getMessage() );
			}
			sharedPath = sharedPath.concat(SHARED_FOLDER_NAME);
			File file = new File(sharedPath, "uuid.txt");

			PreferencesManager pm = new PreferencesManager();

			String s = null;
			if (file.exists()) {
				try {
					BufferedReader br = new BufferedReader(new FileReader (file));
					s = br.readLine();
					pm.setPreferencesString("uuid", s);
					pm.savePreferences();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				final TelephonyManager tm = (TelephonyManager) mHost.getSystemService(Context.TELEPHONY_SERVICE);
				final String deviceId = tm.getDeviceId();
				String id = pm.getPreferencesString("uuid", null);

				UUID uuid;
				if (deviceId != null) {
					// nameUUIDFromBytes is deterministic, so the same device id always yields the
					// same UUID, even after the file is deleted.
					uuid = UUID.nameUUIDFromBytes(deviceId.getBytes());                			
				} else if (id != null) {
					// id is already known to be non-null here, so the random default is never
					// used.
					id = pm.getPreferencesString("uuid", UUID.randomUUID().toString());
					return "urn:uuid:" + id;
				} else {
					uuid = UUID.randomUUID();
					pm.setPreferencesString("uuid", uuid.toString());
					pm.savePreferences();
				}				

				// Creates the shared folder if needed; a write failure is only logged, and the
				// freshly made id is still returned.
				file.getParentFile().mkdirs();
				try {
					file.createNewFile();
					BufferedWriter bw = new BufferedWriter(new FileWriter (file));
					bw.write("urn:uuid:" + uuid.toString());
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				s = "urn:uuid:" + uuid.toString();
			}

			return s;
		}

		public String querySystemLanguage()
		{
			String language =  mLanguageSet.checkLanguage();
			return language;
		}

		/**
		 * getIdentifier returns 0 for an unknown name, and getString(0) then throws
		 * Resources.NotFoundException to the bridge caller.
		 */
		public String getStringFromResource(String stringID)
		{
			// get the package name
			String packageName = HufActivity.this.getPackageName();
			//Get the resource id in .apk where the name of ID is stringID + packge name
			int resId = HufActivity.this.getResources().getIdentifier(stringID, "string", packageName);
			//get the value of resId in /res/value/string.xml
			return HufActivity.this.getString(resId);
		}

		/**
		 * Shows the caller's message as a toast whenever Wi-Fi is not fully enabled, including
		 * while it is still enabling.
		 */
		public void queryWifiStatus(String str)
		{
			WifiManager mWifiManager = (WifiManager)mHost.getSystemService(Context.WIFI_SERVICE);
			if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
				Toast.makeText(mHost.getBaseContext(), str, Toast.LENGTH_LONG).show();
		}

		public boolean queryWifiEnabled() 
		{
			WifiManager mWifiManager = (WifiManager)mHost.getSystemService(Context.WIFI_SERVICE);
			int statue = mWifiManager.getWifiState(); 
			Log.v(TAG, "HufPalCore.queryWifiEnabled: " + statue);
			// Treats ENABLING as enabled, so the page does not warn while Wi-Fi is coming up.
			return statue == WifiManager.WIFI_STATE_ENABLED || statue == WifiManager.WIFI_STATE_ENABLING ? true : false;
		}

		public void openWifiSetting()
		{
			HufActivity.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		}

		/**
		 * Stops the HTTP worker pool when this object is collected, interrupting any running
		 * requests.
		 */
		protected void finalize() throws Throwable
		{
			if (m_threadpool!=null) m_threadpool.shutdownNow();
			super.finalize();
		}

		public int getResolutionWidth() 
		{
			DisplayMetrics metrics = new DisplayMetrics();
			HufActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			return metrics.widthPixels;
		}

		public int getResolutionHeight() 
		{
			DisplayMetrics metrics = new DisplayMetrics();
			HufActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			return metrics.heightPixels;
		}

		public String getDeviceModelName()
		{
			return android.os.Build.MODEL;
		}    	

		/**
		 * Opens the native input dialog. isWarning counts only when it equals "true". Cancel sends
		 * the raw text to huf.pal.onDlgCancelCallback and closes the dialog. OK sends the
		 * URL-encoded text to huf.pal.onDlgCallback, clears the field and leaves the dialog open
		 * for further input.
		 */
		public void showNativeDialog(String caption, String description, String isWarning, String value, String strOk, String strCancel)
		{			
			NativeDialog.Builder customBuilder = new NativeDialog.Builder(HufActivity.this);
			customBuilder.setTitle(caption).setMessage(description, isWarning.equals("true")).setText(value)
			.setNegativeButton(strCancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					NativeDialog ntv = ((NativeDialog)dialog);
					String value = ntv.getText();

					String[] params = {value};
					mHost.CallJSFunction("huf.pal.onDlgCancelCallback", params);
					dialog.dismiss();
				}
			})
			.setPositiveButton(strOk, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{															
					NativeDialog ntv = ((NativeDialog)dialog);
					String value = ntv.getText();		
					if(value != null)
						value = encodeJSEscape(value);

					String[] params = {value};
					mHost.CallJSFunction("huf.pal.onDlgCallback", params);
					ntv.cleanText();
				}
			});

			NativeDialog navDialog = customBuilder.createDialog();
			Dialog dialog = navDialog;
			customBuilder.SetUDPRequestSender(mUDPRequestSender);
			dialog.show();
			// Keeps the soft keyboard showing while the dialog is up.
			dialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		/**
		 * With a null func, the button only closes the alert; otherwise it calls that script
		 * function with no arguments.
		 */
		public void alertDialog(String title, String msg, String btn, final String func)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(self).create();
			alertDialog.setTitle(title);
			alertDialog.setMessage(msg);
			alertDialog.setButton(btn, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					if (func != null)
						CallJSFunction(func, null);
				}
			});
			alertDialog.show();
		}

		/**
		 * Hands the URL to any app that can view audio. If none is installed, startActivity throws
		 * ActivityNotFoundException, which is logged.
		 */
		public void playAudio(String url) 
		{
			Log.v(TAG, "HufPalCore.playAudio: " + url);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			Uri data = Uri.parse(url);
			intent.setDataAndType(data, "audio/*");
			try {
				HufActivity.this.startActivity(intent);
			}
			catch (Exception e) 
			{
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		public void playVideo(String url) 
		{
			Log.v(TAG, "HufPalCore.playVideo: " + url);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			Uri data = Uri.parse(url);
			intent.setDataAndType(data, "video/*");
			try {
				HufActivity.this.startActivity(intent);
			}
			catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		public void playPhoto(String url) 
		{
			Log.v(TAG, "HufPalCore.playPhoto: " + url);
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			Uri data = Uri.parse(url);
			intent.setDataAndType(data, "image/*");
			try {
				HufActivity.this.startActivity(intent);
			}
			catch (Exception e) 
			{
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		/**
		 * No MIME type is set, so the system picks a handler from the URI alone.
		 */
		public void browseURL(String url) 
		{
			Log.v(TAG, "HufPalCore.browseURL: " + url);
			Uri uri = Uri.parse(url);
			Intent intent =new Intent(Intent.ACTION_VIEW,uri);
			try {
				HufActivity.this.startActivity(intent);
			}
			catch (Exception e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}

		/**
		 * Closes the host activity on script request. On one device brand, Back is posted to the
		 * UI thread; elsewhere it runs on the calling bridge thread.
		 */
		public void popHostActivity() 
		{
			Log.v(TAG, "HufPalCore.popHostActivity()");
			boolean isSamsungProduct = (android.os.Build.BRAND.equalsIgnoreCase("Samsung"));
			if (isSamsungProduct) 
			{ 
				// On Samsung devices, finish on the UI thread
				HufActivity.this.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						mHost.Back();
					}
				});
			}	
			else 
			{
				mHost.Back();
			}
		}

		public int getWidth() 
		{
			return mWebView.getWidth();
		}

		public int getHeight() 
		{
			return mWebView.getHeight();
		}

		/**
		 * Fixed capability value the page can check; nothing here changes it.
		 */
		public int getAppCapability() 
		{
			int web_runtime_capability = 1;
			return web_runtime_capability;
		}


		/**
		 @brief: Sends an HTTP request in the background and reports the result to JavaScript
		 */	
		public void sendXmlHttpRequest(final int id, final String url, final String method, final String postContentType, final String postBody, final String jsonHeaders)
		{
			// Headers come from a JSON object string; invalid JSON means no extra headers are
			// added. A method equal to "post" in any case gives a POST with body, optional
			// Content-Type and the headers. Any other method becomes a plain GET to url, and the
			// headers and body are ignored.
			HttpUriRequest request = null;

			HashMap<String,String> headers = new HashMap<String, String>();
			try {
				JSONObject jsonobj = new JSONObject(jsonHeaders);
				Iterator<String> it = jsonobj.keys();
				while (it.hasNext())
				{
					String key = it.next();
					String value = jsonobj.getString(key);

					headers.put(key, value);
				}
			} catch (JSONException e1) {}

			if (method.equalsIgnoreCase("post"))
			{
				HttpPost post = new HttpPost(url);
				try {
					post.setEntity(new StringEntity(postBody));
					if (postContentType.length()>0) 
						post.addHeader("Content-Type", postContentType);
					request = post;
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				if (headers != null){
					Set<Map.Entry<String,String>> paramMapEntrySet = headers.entrySet();

					for (Map.Entry<String,String> entry : paramMapEntrySet) {
						String key = entry.getKey();
						String value = entry.getValue();
						post.addHeader(key, value);
					}				
				}
			} else { // GET and any other method
				request = new HttpGet(url);
			}

			class HufHttpRequest implements Runnable
			{			
				IHufJS m_HufJS;
				Integer m_id;
				HttpClient m_client;
				HttpUriRequest m_request;

				/**
				 * Mirrors script escape(). Letters and digits pass through, other characters below
				 * 256 become %XX, and higher ones become %uXXXX, all in lowercase hex. Examples:
				 * "\n" gives "%0a", "/" gives "%2f", and U+4E2D gives "%u4e2d". The result holds
				 * no quote that could break the CallJSFunction argument.
				 */
				public String escape(String src)
				{
					int i;
					char j;
					StringBuffer tmp = new StringBuffer();
					tmp.ensureCapacity(src.length()*6);
					for (i=0;i<src.length();i++)
					{
						j = src.charAt(i);
						if (Character.isDigit(j) || Character.isLowerCase(j) ||Character.isUpperCase(j))
							tmp.append(j);
						else if (j<256)
						{
							tmp.append("%");
							if (j<16)
								tmp.append("0");
							tmp.append(Integer.toString(j,16));
						}
						else
						{
							tmp.append("%u");
							tmp.append(Integer.toString(j,16));
						}
					}
					return tmp.toString();
				}

				public HufHttpRequest(IHufJS hufjs, Integer id, HttpClient client, HttpUriRequest request) {
					m_HufJS = hufjs;
					m_id = id;
					m_client = client;
					m_request = request;
				}

				/**
				 * Reports (id, status, escaped body) to huf.pal._httpCallback. A protocol or I/O
				 * failure reports status 500 with an empty body, so the page always hears back for
				 * those cases.
				 */
				public void run() {
					try {
						HttpResponse httpResponse = m_client.execute(m_request);
						StatusLine statusline = httpResponse.getStatusLine();
						int status_code = statusline.getStatusCode();
						String[] params = { "" + m_id, "" + status_code , escape(EntityUtils.toString(httpResponse.getEntity())) };
						m_HufJS.CallJSFunction("huf.pal._httpCallback", params);
					} catch (ClientProtocolException e) {
						e.printStackTrace();

						String[] params = { "" + m_id, "500", "" };
						m_HufJS.CallJSFunction("huf.pal._httpCallback", params);
					} catch (IOException e) {
						e.printStackTrace();
						String[] params = { "" + m_id, "500", "" };
						m_HufJS.CallJSFunction("huf.pal._httpCallback", params);
					}
				}
			}

			// The id travels with the request so the page can match each asynchronous callback to
			// its call.
			m_threadpool.execute(new HufHttpRequest(mHost, id, httpclient, request));
		}

		/**
		 * Runs each command on a new thread rather than the pool; the result arrives later through
		 * huf.pal.httpCommandCallback.
		 */
		public void httpCommand(String url) 
		{
			Thread httpRequestThread = new Thread(new ExecuseHttpCommand(url,mHost));
			httpRequestThread.start();
		}    

		class ExecuseHttpCommand implements Runnable 
		{
			private String mUrl;
			private int mStatusCode;
			IHufJS m_HufJS;

			public ExecuseHttpCommand(String url, IHufJS hufjs)
			{
				mUrl = url;
				m_HufJS = hufjs;
			}

			/**
			 * Sends a bodiless POST with a fresh client that uses default timeouts. Any failure
			 * reports status 0, so the page can tell it apart from real HTTP codes.
			 */
			public void run() 
			{
				HttpClient client = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(mUrl);
				try {
					HttpResponse httpResponse = client.execute(httppost);
					mStatusCode = httpResponse.getStatusLine().getStatusCode();
				} catch (Exception e) {
					e.printStackTrace();
					mStatusCode = 0;
				}
				String[] params = { "" + mStatusCode };
				m_HufJS.CallJSFunction("huf.pal.httpCommandCallback", params);
			}
		}
	}

    /**
     * WebView subclass that feeds touches to a native fling detector and a custom gesture
     * detector. Of the gesture callbacks, detectGesture and fling swipes are forwarded to script;
     * the others are empty.
     */
    class WebRuntime extends WebView implements IGestureCallback
    {
		private HufActivity e3WorksWindow = null; 
		private GestureDetectorUserDefine gestureDetector = null;
		private GestureDetector nativeGestureDetector = null;

		public WebRuntime(Context context, HufActivity host)
		{
			super(context);
			e3WorksWindow = host;
			gestureDetector = new GestureDetectorUserDefine(this);

			nativeGestureDetector = new GestureDetector(context, new CustomeGestureDetector());

			/* Disable ScrollFilter for WebView */
			Log.w(TAG, "Applying \"Disable ScrollFilter Hack\"");		        	
			// Uses reflection to clear the private mScrollFilter field on the WebView's internal
			// core object. If any field is missing or inaccessible, the exception is printed and
			// the view works unchanged.
			try
			{
				Field mWebViewCoreField = WebView.class.getDeclaredField("mWebViewCore");
				mWebViewCoreField.setAccessible(true);
				Object mWebViewCore = mWebViewCoreField.get(this);

				Field mScrollFilterField = mWebViewCore.getClass().getDeclaredField("mScrollFilter");
				mScrollFilterField.setAccessible(true);
				mScrollFilterField.set(mWebViewCore, null);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		public void fingerTrace(float x1, float y1, float x2, float y2) 
		{
		}

		public void detectMove(float x, float y) 
		{
		}

		public void detectZoom( int type, float scale )
		{
		}

		public void detectRotate(int type, float degree)
		{
		}

		public void detectFingerDown(float x, float y) 
		{
		}

		public void detectFingerUp(float x, float y)
		{
		}

		/**
		 * Maps status 0 to start, 1 to change and anything else to end. Example: status 1 with 1.5
		 * and 0 sends "'_onGesture', 'gesturechange', 1.500000, 0.000000". Locale.US keeps a dot
		 * as the decimal mark, which script needs.
		 */
		public void detectGesture( int status, float fLParam, float fRParam )
		{
			String s;
			switch (status)
			{
			case 0: // GESTURE_START
				s = "gesturestart";
				break;
			case 1: // GESTURE_CHANGE
				s = "gesturechange";
				break;
			default: // GESTURE_END
				s = "gestureend";
				break;
			}
			String strArg = String.format( Locale.US, "'_onGesture', '%s', %f, %f", s, fLParam, fRParam );
			e3WorksWindow.CallToJS( "HUFPALNATIVECALLBACK", strArg );
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) 
		{
			// The WebView still handles the event first. The custom detector sees only events the
			// fling detector did not consume, and the method always reports the touch as handled.
			super.onTouchEvent(ev);
			if(nativeGestureDetector.onTouchEvent(ev) == false) {
				gestureDetector.updateMotion(ev);
			}			
			return true;
		}

		private class CustomeGestureDetector extends SimpleOnGestureListener 
		{
			/**
			 * Ignores multi-touch flings. A swipe needs more than 100 px horizontal travel and any
			 * non-zero horizontal velocity. Example: start x=300, end x=150 gives 150 > 100, so
			 * 'swipeL' is sent. Returning true makes onTouchEvent skip the custom detector for
			 * that event.
			 */
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) 
			{
				boolean finish = false;
				if ((e1 != null && e2 != null))
				{
					if ((e1.getPointerCount() > 1 || e2.getPointerCount() > 1))
						return false;

					try 
					{
						if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 0)
						{
							Log.w(TAG, "Touch swipe: right to left");		
							e3WorksWindow.CallToJS( "HUFPALNATIVECALLBACK", "'_onSwipe', 'swipeL'" );
							finish = true;
						}
						else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 0)
						{
							Log.w(TAG, "Touch swipe: left to right");		
							e3WorksWindow.CallToJS( "HUFPALNATIVECALLBACK", "'_onSwipe', 'swipeR'" );
							finish = true;
						}
					} catch (Exception e) 
					{

					}
				}

				return finish;
			}
		}
    }

    /** Check language case-insensitive */
    private class LanguageSet {

    	/**
    	 * Locale ids the app has translations for, written as Locale.toString() produces them,
    	 * such as "en_US".
    	 */
    	HashSet<String> localizationSet = new HashSet<String>();    	   	
    	/** Collect localization id */
    	public LanguageSet() {
    		localizationSet.add("de_DE");
    		localizationSet.add("en_US");
    		localizationSet.add("es_ES");
    		localizationSet.add("fr_FR");
    		localizationSet.add("it_IT");
    		localizationSet.add("ja_JP");
    		localizationSet.add("pt_BR");
			localizationSet.add("ko_KR");
    		localizationSet.add("ru_RU");
    		localizationSet.add("zh_CN");
    		localizationSet.add("zh_TW");
    	}	
    	
    	/** Check the correct language id in system */
    	public String checkLanguage() {
    		
    		// Returns the system locale string unchanged when it matches an entry ignoring case.
    		// For example, "zh_TW" stays "zh_TW", while "fr_CA" has no entry and falls back to
    		// "en_US".
    		String language = Locale.getDefault().toString();
    		Iterator<String> ir = localizationSet.iterator();
    		while(ir.hasNext()) {
    			String strName = ir.next();
    			if(language.equalsIgnoreCase(strName)) {
    				// found out support lang.
    				return language;
    			}
    		}
    		// If not any one match the language ID, return default
    		language = "en_US";
    		return language;
    	}
    	
    }
}
