/*
 * Finds devices offering the RemoteControl service over SSDP, fetches and parses each device's XML
 * description into a UPnPDeviceInfo, and connects to the device the user picks. SSDPClient calls
 * back alive, update and depart, which add or remove entries in a map keyed by USN and then notify
 * every registered listener. connectRemoteServer runs the handshake on a new thread: it stops
 * discovery, picks the V1 or V2 sequence from the device's API version, and fills
 * mCurrServicePlayerInfoInfo step by step before building a ServiceRemoteControl. The outcome goes
 * back through one listener callback, and per-device passwords are kept in preferences under a key
 * cut from the USN.
 */
package com.torletro.remotecontrol_free;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Passes itself to SSDPClient.start as the response callback, which is how alive, depart and
 * update get invoked.
 */
public class UPnPServiceHelper implements ISSDPPacketRspCallback{

	private static final String TAG = UPnPServiceHelper.class.getSimpleName();
	/**
	 * Used twice: in the SSDP search target, and as the substring a description's serviceType must
	 * contain for its control URL to be picked.
	 */
	private static final String mStrSpecifiedService = "RemoteControl";
	
	private MainActivity mHostActivity;
	
	private ArrayList<UPnPServiceHelperListener> listenerList = new ArrayList<UPnPServiceHelperListener>();
	
	/**
	 * Raw map from USN string to UPnPDeviceInfo. The same instance is handed to listeners and
	 * returned by getDeviceList, so holders see later puts, removes and clears.
	 */
	private HashMap mDeviceHashMap = new HashMap();
	
	private SSDPClient m_client = null;
	/**
	 * Set on the connect thread before the handshake; getPassword and setPassword read its USN, so
	 * both need a connect attempt to have run first.
	 */
	private UPnPDeviceInfo mCurrServiceDeviceInfo = null;
	/**
	 * Replaced by GenPlayerObjectV1 or GenPlayerObjectV2 only on success, then filled further by
	 * connect and getControlInfo.
	 */
	private PlayerInfo mCurrServicePlayerInfoInfo = null;
	private ServiceRemoteControl mCurrentServiceRemoteCtrl = null;
	
	private MainUtilCore mMainUtilCore;
	private PreferencesManager mPreferenceMgr;
	
	/**
	 * Checked at the start of the worker thread so that a connect started while another runs
	 * returns at once; cleared when run finishes.
	 */
	private boolean mIsConnecting = false;
	
	public DeviceKernelPlugin getDeviceKernelPlugin(){
		return mHostActivity.getDeviceKernelPlugin();
	}
	
	public ServiceRemoteControl getCurrentServiceRemoteControl(){
		return mCurrentServiceRemoteCtrl;
	}
	
	public PlayerInfo getCurrentServicePlayerInfo(){
		return mCurrServicePlayerInfoInfo;
	}
	
	public UPnPServiceHelper(MainActivity activity){
		mHostActivity = activity;
		m_client = new SSDPClient();
		mMainUtilCore = mHostActivity.getMainUtilCore();
		mPreferenceMgr = mHostActivity.getPreferenceMgr();
	}
	
	/**
	 * Discovery starts only if the wifi check passes. "3" is the max-wait seconds string handed to
	 * SSDPClient, and the target becomes "urn:schemas-torletro-com:service:RemoteControl:1".
	 */
	public void startDeviceDiscovery(){
		if (!mMainUtilCore.queryWifiStatus(mHostActivity.getString(R.string.connect_wifi))){
			return;
		}
		
		start("3", "urn:schemas-torletro-com:service:"+UPnPServiceHelper.mStrSpecifiedService+":1");
	}
	
	public void addDeviceUpdateListener(UPnPServiceHelperListener listener){
		listenerList.add(listener);
	}
	
	public void removeDeviceUpdateListener(UPnPServiceHelperListener listener){
		listenerList.remove(listener);
	}
	
	/**
	 * Listeners are called in registration order and get the live map, not a copy.
	 */
	synchronized public void invokeListenerDeviceUpdate(){
		for(int i =0; i < listenerList.size(); i++ ){
			listenerList.get(i).onDeviceInfoUpdate(mDeviceHashMap);
		}

	}
	
	synchronized public void invokeListenerNeedPassword(String usn){
		for(int i =0; i < listenerList.size(); i++ ){
			listenerList.get(i).onConnectNeedPassword(usn);
		}

	}
	
	synchronized public void invokeListenerConnectSuccess(String usn){		
		for(int i =0; i < listenerList.size(); i++ ){
			listenerList.get(i).onConnectSuccess(usn);
		}

	}
	
	synchronized public void invokeListenerConnectFail(String usn){
		for(int i =0; i < listenerList.size(); i++ ){
			listenerList.get(i).onConnectFail(usn);
		}

	}
	
	synchronized public void invokeListenerNeedWifi(){
		for(int i =0; i < listenerList.size(); i++ ){
			listenerList.get(i).onNeedWifi();
		}

	}
	
	synchronized public void invokeListenerVersionNotSupport(){
		for(int i =0; i < listenerList.size(); i++ ){
			listenerList.get(i).onVersionNotSupport();
		}

	}
	
	public HashMap getDeviceList(){
		return mDeviceHashMap;
	}
	
	/**
	 * Any exception from SSDPClient.start is logged and swallowed, so callers of
	 * startDeviceDiscovery get no failure signal.
	 */
	private void start(String strMaxWaitSecs, String tartgetSearch){		
		try {			
			m_client.start(tartgetSearch, strMaxWaitSecs, this);
	    }
        catch (Exception e) {
        	Log.e(TAG, e.getMessage());
        }
	}
	
	public void stop(){
		m_client.stop();
	}
	
	/**
	 * Empties the device map without calling invokeListenerDeviceUpdate, so listeners keep
	 * whatever they last rendered.
	 */
	public void stopAndCleanData(){
		stop();
		mDeviceHashMap.clear();
	}
	
	@Override
	public void alive(String strDevice) {
		UPnPDeviceInfo info = parseDeviceInfo(strDevice);
		if( info == null){
			return ;
		}
		
		mDeviceHashMap.put(info.mUsn, info);
		invokeListenerDeviceUpdate();
	}

	@Override
	public void depart(String strDevice) {
		JSONObject jsonObjDevice;
		try {
			jsonObjDevice = new JSONObject(strDevice);
		} catch (JSONException e1) {
			Log.e(TAG, e1.getMessage());
			return ;
		}
		
		String usn = Utility.getJsonString(jsonObjDevice, "usn");
		if(mDeviceHashMap.containsKey(usn)){
			mDeviceHashMap.remove(usn);
		}
		invokeListenerDeviceUpdate();
	}

	@Override
	public void update(String strDevice) {
		// the same as alive
		UPnPDeviceInfo info = parseDeviceInfo(strDevice);
		if( info == null){
			return ;
		}
		
		mDeviceHashMap.put(info.mUsn, info);
		invokeListenerDeviceUpdate();
	}
	
	/**
	 * Returns null, and the device is ignored, when the JSON is bad, "location" is missing, the
	 * host slice fails, the HTTP fetch throws, or the XML cannot be read.
	 */
	private UPnPDeviceInfo parseDeviceInfo(String strDevice){
		JSONObject jsonObjDevice;
		try {
			jsonObjDevice = new JSONObject(strDevice);
		} catch (JSONException e1) {
			Log.e(TAG, e1.getMessage());
			return null;
		}

		UPnPDeviceInfo device = new UPnPDeviceInfo();
		
		String location = Utility.getJsonString(jsonObjDevice, "location");
		if( location == null){
			return null;
		}
		
		
		int posColon = location.lastIndexOf(":");
		if( posColon < 0){
			posColon = location.length() - 1;
		}
		String locationIP = "";
		try{
			locationIP = location.substring("http://".length(), posColon );
		}catch(Exception e1){
			Log.e(TAG, e1.getMessage());
			Log.e(TAG, "location:"+location);
			return null;
		}
		String usn = Utility.getJsonString(jsonObjDevice, "usn");
		
		//get xml that contains friendlyname and icon url
		String strXmlMeta = "";
		HttpRequestInfo reqInfo = null;
		try {			
			// Any exception while fetching the description, including from a null result, drops
			// the device.
			reqInfo = Utility.performHttpRequest(location, "GET");
			strXmlMeta = reqInfo.getResultString();
		} catch (Exception e1) {
			return null;
		} 
		
		//parsing xml
		try {
						
			Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(strXmlMeta.getBytes("UTF-8"))).getDocumentElement();
			
			/* root - device */
			NodeList nlDevice = element.getElementsByTagName("device");
	        
			String friendlyName = "";
	        
	        // Every direct friendlyName child of every device element is read, so with nested
	        // devices the last one in document order wins.
	        for (int i = 0; i < nlDevice.getLength(); i++)
	        {
	            Element elementDevice = (Element)nlDevice.item(i);
	            NodeList nlDeviceChildNodes = elementDevice.getChildNodes();
	            for (int j = 0; j < nlDeviceChildNodes.getLength(); j++)
	            {
	                Node nodeChild = nlDeviceChildNodes.item(j);
	                if ( nodeChild.getNodeName().equalsIgnoreCase("friendlyName") )
	                	friendlyName = (nodeChild.getFirstChild().getNodeValue());
	            }
	        }
	        
	        /* root - device - icon list  */
			NodeList iconList = element.getElementsByTagName("icon");
			String iconURL = "";
			for (int i = 0; i < iconList.getLength(); i++){
				Element elementIconChild = (Element)iconList.item(i);
				NodeList nlIconChildNodes = elementIconChild.getChildNodes();
				for (int j = 0; j < nlIconChildNodes.getLength(); j++)
	            {
	                Node nodeChild = nlIconChildNodes.item(j);
	                if ( nodeChild.getNodeName().equalsIgnoreCase("url") ){						
						iconURL = location + nodeChild.getFirstChild().getNodeValue();
					}
					if( iconURL.length() > 0){
						break;
					}
	            }
				if( iconURL.length() > 0){
					break;
				}
				
				
			}
			
			/* root - device - service list */
			NodeList serviceList = element.getElementsByTagName("service");
			String bindApiVer = "";
			String controlURL = "";
			String controlProtocol = "";
			String controlPort = "";
			String fullControlURL = "";
			for (int i = 0; i < serviceList.getLength(); i++){
				Element elementServiceChild = (Element)serviceList.item(i);
				
				NodeList nlServiceChildNodes = elementServiceChild.getChildNodes();				
				for (int j = 0; j < nlServiceChildNodes.getLength(); j++)
	            {
	                Node nodeChild = nlServiceChildNodes.item(j);
	                String strNodeName = nodeChild.getNodeName();
	                if ( strNodeName.equalsIgnoreCase("serviceType") ){
	                	bindApiVer = (nodeChild.getFirstChild().getNodeValue());	                	
					}
	                else if( strNodeName.equalsIgnoreCase("controlURL")){
	                	controlURL = (nodeChild.getFirstChild().getNodeValue());	                	
	                }else if(strNodeName.equalsIgnoreCase("controlProtocol")){
	                	controlProtocol = (nodeChild.getFirstChild().getNodeValue());
	                }else if(strNodeName.equalsIgnoreCase("controlPort")){
	                	controlPort = (nodeChild.getFirstChild().getNodeValue());
	                }
	            }
				if( bindApiVer.contains(mStrSpecifiedService) && !controlURL.contains("http://")){					
					if( controlProtocol.length() == 0 ){
						// default to http when no protocol is given
						controlProtocol = "http";
					}
					fullControlURL = controlProtocol + "://" + locationIP + ":" + controlPort + controlURL;
					break;
				}
				
				// Reached only when this service did not match, so the URL ends up empty unless
				// some service matched and broke out of the loop.
				fullControlURL = "";
			}


			
			device.mLocationIP = locationIP;
			device.mLocation = location;
			device.mDeviceName = friendlyName;
			device.mIconUrl = iconURL;
			device.mControlUrl = fullControlURL;
			device.mUsn = usn;
			// The API version is inferred from the control URL alone; an empty control URL yields
			// version 1.
			if( device.mControlUrl.contains("agent") ){
				device.mAPIVersion = 2;
			}
			else{
				device.mAPIVersion = 1;
			}
			
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return null;
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}catch(Exception e){
			return null;
		}
		
        return device;
	}
	

	
	/**
	 * Returns early once the kernel plugin reports started, so the sharing checks run only on the
	 * first start. Otherwise it starts the UPnP service with this device's ID and model name, then
	 * turns image and video sharing on if they are off.
	 */
	public void startMediaShare(){
		if(getDeviceKernelPlugin().isStarted())
			return ;
		
		String strDeviceID = mMainUtilCore.getDeviceID();
		String strDeviceModelName = mMainUtilCore.getDeviceModelName();
		getDeviceKernelPlugin().startUpnpService(strDeviceID, strDeviceModelName);
		
		
		
		if(!getDeviceKernelPlugin().isImageLibraryShared()){
			getDeviceKernelPlugin().shareImageLibrary(true);
		}
		
		if(!getDeviceKernelPlugin().isVideoLibraryShared()){
			getDeviceKernelPlugin().shareVideoLibrary(true);
		}

	}
	
	
	/**
	 * Saves the USN as last connected and starts media sharing on the caller's thread before
	 * checking that the USN is known. The handshake itself runs on a new thread, and an unknown
	 * USN gives only onConnectFail.
	 */
	public void connectRemoteServer(final String usn){
		mPreferenceMgr.setPreferencesString("LastConnectServerUsn", usn);
		startMediaShare();
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				if(mIsConnecting)
					return ;
				
				mIsConnecting = true;
				
				if(!mDeviceHashMap.containsKey(usn)){
					invokeListenerConnectFail(usn);
				}
				else{
					// Discovery is stopped before the handshake starts.
					UPnPServiceHelper.this.stop();
					
					mCurrServiceDeviceInfo = (UPnPDeviceInfo)UPnPServiceHelper.this.mDeviceHashMap.get(usn);
					connectRemoteServerImpl();
				}
				
				mIsConnecting = false;
			}}).start();
	}
	
	/**
	 * Maps the handshake result to exactly one listener callback. VERSION_NOT_SUPPORT and
	 * NEED_WIFI carry no USN.
	 */
	private void connectRemoteServerImpl(){
		Log.e(TAG, "connectRemoteServerImpl deviceName:"+mCurrServiceDeviceInfo.mDeviceName);
		Log.e(TAG, "connectRemoteServerImpl usn:"+mCurrServiceDeviceInfo.mUsn);
		Log.e(TAG, "connectRemoteServerImpl controlUrl:"+mCurrServiceDeviceInfo.mControlUrl);
		
		ConnectResult ret;
		if(mCurrServiceDeviceInfo.mAPIVersion == 2){
			ret = connectRemoteServerImplV2();
		}
		else{
			ret = connectRemoteServerImplV1();
		}
		
		switch(ret){
		case RETURN_FALSE:
			invokeListenerConnectFail(mCurrServiceDeviceInfo.mUsn);
			break;
		case RETURN_TRUE:
			invokeListenerConnectSuccess(mCurrServiceDeviceInfo.mUsn);
			break;
		case NEED_PASSWORD:
			invokeListenerNeedPassword(mCurrServiceDeviceInfo.mUsn);
			break;
		case VERSION_NOT_SUPPORT:
			invokeListenerVersionNotSupport();
			break;
		case NEED_WIFI:
			invokeListenerNeedWifi();
			break;
		}

	}
	
	/**
	 * Order: app list, stored password, authentication, connect, then launching the app, then
	 * control info. The first non-TRUE result is returned as is. A failure in getControlInfo still
	 * leaves mCurrentServiceRemoteCtrl set and launchApp already called.
	 */
	private ConnectResult connectRemoteServerImplV2(){
		ConnectResult ret;
		ret = GenPlayerObjectV2();
		if(!ret.equals(ConnectResult.RETURN_TRUE)){
			return ret;
		}
		
		String strPassword = getPassword();
		// The passkey is the saved password, or "" when none was saved for this device.
		mCurrServicePlayerInfoInfo.mPasskey = strPassword;
		
		
		ret = authentication(strPassword);
		if(!ret.equals(ConnectResult.RETURN_TRUE)){
			return ret;
		}
		
		ret = connect(strPassword);
		if(!ret.equals(ConnectResult.RETURN_TRUE)){
			return ret;
		}
		
		mCurrentServiceRemoteCtrl = new ServiceRemoteControl(mHostActivity, mCurrServicePlayerInfoInfo, mCurrServiceDeviceInfo);
		mCurrentServiceRemoteCtrl.launchApp();
		
		ret = getControlInfo();
		if(!ret.equals(ConnectResult.RETURN_TRUE)){
			return ret;
		}
		
		return ConnectResult.RETURN_TRUE;
	}
	
	/**
	 * Order: GetApplication query, stored password, StartServer POST, then the remote control
	 * object and startApplication.
	 */
	private ConnectResult connectRemoteServerImplV1(){
		ConnectResult ret;
		ret = GenPlayerObjectV1();
		if(!ret.equals(ConnectResult.RETURN_TRUE)){
			return ret;
		}
		
		String strPassword = getPassword();
		mCurrServicePlayerInfoInfo.mPasskey = strPassword;
		
		ret = startPlayer1(strPassword);
		if(!ret.equals(ConnectResult.RETURN_TRUE)){
			return ret;
		}
		
		mCurrentServiceRemoteCtrl = new ServiceRemoteControl(mHostActivity, mCurrServicePlayerInfoInfo, mCurrServiceDeviceInfo);
		mCurrentServiceRemoteCtrl.startApplication();
		return ConnectResult.RETURN_TRUE;
	}
	
	/**
	 * Example request: controlUrl + "?app=Media2PC&cmd=StartServer&LOCATION=<kernel
	 * location>&USN=<deviceId>::upnp:rootdevice&passKey=<password>". Only a 401 counts as failure;
	 * every other response code returns RETURN_TRUE.
	 */
	private ConnectResult startPlayer1(String strPassKey){
		String strMyLocationIP = getDeviceKernelPlugin().getLocation();
		String strMyUSN = mMainUtilCore.getDeviceID() + "::" + "upnp:rootdevice";
		
		String strDevicePickUrl = mCurrServiceDeviceInfo.mControlUrl + "?app=Media2PC&cmd=StartServer&LOCATION="+strMyLocationIP + "&USN="+strMyUSN;
		
        strDevicePickUrl += "&passKey="+strPassKey;
        
        HttpRequestInfo reqInfo = Utility.performHttpRequest(strDevicePickUrl, "POST");
        int responseCode = reqInfo.getResponseCode();
        if( responseCode == 401 ){
        	return ConnectResult.RETURN_FALSE;
        }
	
	
        return ConnectResult.RETURN_TRUE;	
	}
	
	/**
	 * Example: USN "uuid:abcd-1234::urn:x" has "::" at index 14, so the key is substring(5, 14) =
	 * "abcd-1234". Without "::" the end is min(42, length). setPassword derives the same key, so
	 * the two must change together.
	 */
	private String getPassword(){
		//we assume that one device have only one usn "uuid:" + @@@@ + "::" + usn string
		//so we pick up @@@@part, and use it as preference name to restore password information
		int nDoubleColon = mCurrServiceDeviceInfo.mUsn.indexOf("::");
		if( nDoubleColon < 0 ){
			nDoubleColon = Math.min(42, mCurrServiceDeviceInfo.mUsn.length());
		}
		String strUSNPrefix = mCurrServiceDeviceInfo.mUsn.substring("uuid:".length(), nDoubleColon);
		String strPassword = mPreferenceMgr.getTargetPreferencesString(strUSNPrefix, "password", "");
		
        return strPassword;	
	}
	
	/**
	 * Stores under the key of the device from the last connect attempt, which is the USN that
	 * onConnectNeedPassword reported.
	 */
	public void setPassword(String strPassword){
		int nDoubleColon = mCurrServiceDeviceInfo.mUsn.indexOf("::");
		if( nDoubleColon < 0 ){
			nDoubleColon = Math.min(42, mCurrServiceDeviceInfo.mUsn.length());
		}
		String strUSNPrefix = mCurrServiceDeviceInfo.mUsn.substring("uuid:".length(), nDoubleColon);
		mPreferenceMgr.setTargetPreferencesString(strUSNPrefix, "password", strPassword);
	}
	
	/**
	 * Only the first SupportedAPPList entry is used, and that entry is a JSON string that is
	 * parsed again. An empty list returns RETURN_FALSE. A free build also needs "RemoteControl" in
	 * SupportedFeatures, otherwise VERSION_NOT_SUPPORT.
	 */
	private ConnectResult GenPlayerObjectV1(){
		String strURL = mCurrServiceDeviceInfo.mControlUrl+"?query="+"GetApplication";
		
		HttpRequestInfo reqInfo = Utility.performHttpRequest(strURL, "GET");

		JSONObject jsonApp1 = null;
		try {
			jsonApp1 = new JSONObject(reqInfo.getResultString());
		} catch (JSONException e) {
			e.printStackTrace();
			return ConnectResult.RETURN_FALSE;
		}
		
		
		JSONArray jsonAppList = Utility.getJsonArray(jsonApp1, "SupportedAPPList");
		ArrayList<String> strAppList = Utility.getStringListFromJsonArray(jsonAppList);
		PlayerInfo playerInfo = new PlayerInfo();
		String strUDP = "";
		String strAppID = "";
		ArrayList<String> strModuleList = null;
		if( strAppList.size() > 0 ){
			String strFirstAppList = strAppList.get(0);
			JSONObject jsonFirstAppList = null;
			try {
				jsonFirstAppList = new JSONObject(strFirstAppList);
			} catch (JSONException e) {
				e.printStackTrace();
				return ConnectResult.RETURN_FALSE;
			}
			strUDP = Utility.getJsonString(jsonFirstAppList, "UDP");
			strAppID = Utility.getJsonString(jsonFirstAppList, "APPID");
			
			JSONArray jsonModuleList = Utility.getJsonArray(jsonFirstAppList, "Modules");
			strModuleList = Utility.getStringListFromJsonArray(jsonModuleList);
			
			if(mMainUtilCore.isFreeVersion()){
				JSONArray jsonSupportedFeatures = Utility.getJsonArray(jsonFirstAppList, "SupportedFeatures");
				ArrayList<String> strSupportedFeaturesList = Utility.getStringListFromJsonArray(jsonSupportedFeatures);
				if( !strSupportedFeaturesList.contains("RemoteControl")){
					return ConnectResult.VERSION_NOT_SUPPORT;
				}
			}
				
		}
		else{
			return ConnectResult.RETURN_FALSE;
		}

		playerInfo.mUdpPort = strUDP;
		playerInfo.mModuleArray = strModuleList;
		playerInfo.mAppID = strAppID;
		playerInfo.mApiVersion = mCurrServiceDeviceInfo.mAPIVersion;
		
        mCurrServicePlayerInfoInfo = playerInfo;
        
        return ConnectResult.RETURN_TRUE;
	}
	
	/**
	 * Expects a JSON array with one object, e.g. "[{...}]" trimmed to "{...}". A null or too-short
	 * response is caught by the generic catch and returns RETURN_FALSE.
	 */
	private ConnectResult GenPlayerObjectV2(){
		String strURL = mCurrServiceDeviceInfo.mControlUrl+"get_app_list?apiver=2.0";
		
		HttpRequestInfo reqInfo = Utility.performHttpRequest(strURL, "GET");
		JSONObject jsonApp1 = null;
		try {
			String strTemp = reqInfo.getResultString();
			strTemp = strTemp.substring(1, strTemp.length() - 1); //keep the string between [ ]
			jsonApp1 = new JSONObject(strTemp);
		} catch (JSONException e) {
			e.printStackTrace();
			return ConnectResult.RETURN_FALSE;
		} catch (Exception e){
			e.printStackTrace();
			return ConnectResult.RETURN_FALSE;
		}
		
		String strAppVersion = Utility.getJsonString(jsonApp1, "app_version");
		String strAppName = Utility.getJsonString(jsonApp1, "app_name");
		String strAppID = Utility.getJsonString(jsonApp1, "app_id");
		String strAppVersionType = Utility.getJsonString(jsonApp1, "app_version_type");
		
		JSONArray jsonSupportedServices = Utility.getJsonArray(jsonApp1, "supported_services");
		ArrayList<String> strSupportServiceList = Utility.getStringListFromJsonArray(jsonSupportedServices);
		// MediaSync is removed so that connect does not request it as a service parameter.
		if( strSupportServiceList.contains("MediaSync")){
			strSupportServiceList.remove("MediaSync");
		}
		
		PlayerInfo playerInfo = new PlayerInfo();
		try {
			// A non-numeric app_version, or a missing one, fails the whole connect.
			playerInfo.mAppVersion = Float.parseFloat(strAppVersion);
		} catch (Exception e){
			e.printStackTrace();
			return ConnectResult.RETURN_FALSE;
		}
		playerInfo.mAppName = strAppName;
		playerInfo.mAppID = strAppID;
		playerInfo.mAppVersionType = strAppVersionType;
		playerInfo.mSupportServiceArray = strSupportServiceList;
		playerInfo.mApiVersion = mCurrServiceDeviceInfo.mAPIVersion;
		
		// In a free build the app counts as low-end unless "RemoteControl" is among the supported
		// services; in a paid build mLowEndApp keeps PlayerInfo's own value.
		if( mMainUtilCore.isFreeVersion() ){
			playerInfo.mLowEndApp = true;
			for(int i = 0; i < playerInfo.mSupportServiceArray.size(); i++){
				if( playerInfo.mSupportServiceArray.get(i).compareTo("RemoteControl") == 0){
					playerInfo.mLowEndApp = false;
				}
			}
		}
		
		// connectRemoteServerImpl calls this method only for API version 2, so on that path
		// isAcceptedVersion decides. Example: a free build against app_version_type "PRO" gets
		// VERSION_NOT_SUPPORT.
		if( (mCurrServiceDeviceInfo.mAPIVersion == 1 && playerInfo.mLowEndApp)
			|| (mCurrServiceDeviceInfo.mAPIVersion == 2 && !isAcceptedVersion(playerInfo.mAppVersionType))){
			return ConnectResult.VERSION_NOT_SUPPORT;
		}

        mCurrServicePlayerInfoInfo = playerInfo;
        
        return ConnectResult.RETURN_TRUE;
	}
	
	/**
	 * Only a 401 maps to NEED_PASSWORD; any other response code lets the handshake continue. The
	 * log line leaves out the query string.
	 */
	private ConnectResult authentication(String strPassword){
		String strDeviceAppID = getFreePaidDeviceAppID();
		String strURL = mCurrServiceDeviceInfo.mControlUrl+"authentication?" + "apiver=2.0&" + "pass=" +strPassword + "&uuid="+Utility.encodeURIComponent(mMainUtilCore.getDeviceID())+"&deviceappid=" + Utility.encodeURIComponent(strDeviceAppID);
		Log.e(TAG, "authentication url:"+mCurrServiceDeviceInfo.mControlUrl+"authentication");
		
		HttpRequestInfo reqInfo = Utility.performHttpRequest(strURL, "GET");
		int responseCode = reqInfo.getResponseCode();
		if(responseCode == 401){
			return ConnectResult.NEED_PASSWORD;
		}
		
		return ConnectResult.RETURN_TRUE;
	}
	
	/**
	 * Builds controlUrl + "connect?uuid=..&pass=..&apiver=2.0&app=..&location=.." with one
	 * "&service=X" per entry in mSupportServiceArray, then "&deviceappid=..". Any unparsable reply
	 * returns RETURN_FALSE.
	 */
	private ConnectResult connect(String strPassword){
		
		String strLocation = getDeviceKernelPlugin().getLocation();
		String strServices = "";
		for(int i = 0; i < mCurrServicePlayerInfoInfo.mSupportServiceArray.size(); i++){
			strServices += "&service=";
			strServices += mCurrServicePlayerInfoInfo.mSupportServiceArray.get(i);
		}
		
		String strAppId = mCurrServicePlayerInfoInfo.mAppID;
		
		String strURLParameter = "connect?";
		
		strURLParameter += "uuid="+Utility.encodeURIComponent(mMainUtilCore.getDeviceID())+"&";
		strURLParameter += "pass="+strPassword+"&";
		strURLParameter += "apiver=2.0&";
		strURLParameter += "app="+Utility.encodeURIComponent(strAppId)+"&";
		strURLParameter += "location="+Utility.encodeURIComponent(strLocation);
		strURLParameter += strServices;								
		strURLParameter += "&deviceappid="+Utility.encodeURIComponent(getFreePaidDeviceAppID());
		
		
		
		String strConnectUrl = mCurrServiceDeviceInfo.mControlUrl + strURLParameter;
		Log.e(TAG, "connectUrl:"+mCurrServiceDeviceInfo.mControlUrl+"connect");
		
		HttpRequestInfo reqInfo = Utility.performHttpRequest(strConnectUrl, "GET");
		String strResult = reqInfo.getResultString();
		
		String strToken = "";
		JSONObject jsonConnectResult = null;
		try {
			jsonConnectResult = new JSONObject(strResult);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return ConnectResult.RETURN_FALSE;
		}
		
		strToken = Utility.getJsonString(jsonConnectResult, "token");
		
		// each entry of "services" carries a "service_id" and a "relative_path"
		String strServiceID = "";
		String strRelativePath = "";
		JSONArray jsonServices = Utility.getJsonArray(jsonConnectResult, "services");
		// Among the RemoteControl entries that have a non-empty relative_path, the last one wins.
		// If none qualifies, mServiceID and mRelativePath keep their earlier values.
		for(int i = 0; i < jsonServices.length(); i++){
			JSONObject jsonService = Utility.getJSONObjectFromArray(jsonServices, i);
			strServiceID = Utility.getJsonString(jsonService, "service_id");
			if( strServiceID.contains("RemoteControl") ){
				strRelativePath = Utility.getJsonString(jsonService, "relative_path");
				if( strRelativePath == null || strRelativePath.compareTo("") == 0 ){
					continue;
				}
				mCurrServicePlayerInfoInfo.mServiceID = strServiceID;
				mCurrServicePlayerInfoInfo.mRelativePath = strRelativePath;
			}
		}
		
		mCurrServicePlayerInfoInfo.mToken = strToken;
		
		//pass the token to the kernel, with the control URL less its "/agent/": the kernel appends "/agent/disconnect"
		getDeviceKernelPlugin().setToken(strToken, mCurrServiceDeviceInfo.mControlUrl.replaceFirst("/agent/$", ""));
		
		return ConnectResult.RETURN_TRUE;
	}
	
	private ConnectResult getControlInfo(){
		
		String strControlInfoUrl = mCurrServiceDeviceInfo.mControlUrl + mCurrServicePlayerInfoInfo.mRelativePath + "/get_control_info?apiver=2.0&token=" + Utility.encodeURIComponent(mCurrServicePlayerInfoInfo.mToken);
		
		HttpRequestInfo reqInfo = Utility.performHttpRequest(strControlInfoUrl, "GET");
		
		JSONObject jsonControlInfo = null;
		try {
			jsonControlInfo = new JSONObject(reqInfo.getResultString());
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return ConnectResult.RETURN_FALSE;
		}
		
		mCurrServicePlayerInfoInfo.mUdpToken = Utility.getJsonString(jsonControlInfo, "udp_token");
		mCurrServicePlayerInfoInfo.mUdpPort = Utility.getJsonString(jsonControlInfo, "udp_port");
		
		JSONArray jsonSupportControlFeature = Utility.getJsonArray(jsonControlInfo, "supported_features");
		ArrayList<String> strSupportControlFeature = Utility.getStringListFromJsonArray(jsonSupportControlFeature);
		mCurrServicePlayerInfoInfo.mSupportControlFeature = strSupportControlFeature;
		
		return ConnectResult.RETURN_TRUE;
	}
	
	/**
	 * Returns one of two fixed URN identifiers chosen by the free or paid build. authentication
	 * and connect send it as deviceappid.
	 */
	public String getFreePaidDeviceAppID(){

		String strNameTemp;
		if( mMainUtilCore.isFreeVersion() ){
			strNameTemp = "urn:uuid:8eb08d9e-c8a1-11e0-8577-e0cb4e9e02da";
		}else{
			strNameTemp = "urn:uuid:8f3219ae-c8a1-11e0-b1c3-e0cb4e9e02da";
		}

		return strNameTemp;
	}
	
	/**
	 * The lookup matches app_version_type exactly and is case-sensitive. For example, a free build
	 * with "TRIAL" gives true and a paid build with "OEM" gives false. "Others" is just a literal
	 * key, so any unlisted type, including null, returns false.
	 */
	public Boolean isAcceptedVersion(String strAppVersionType){
		
		class VersionUnit{
			public String mFreeState = "";
			public String mPaidState = "";
			
			public VersionUnit(String strFreeState, String strPaidState){
				mFreeState = strFreeState;
				mPaidState = strPaidState;
			}
		}
		
		HashMap<String, VersionUnit> mapVersionListWithState = new HashMap<String, VersionUnit>();
		mapVersionListWithState.put("ULTRA", new VersionUnit("Accept", "Accept"));
		mapVersionListWithState.put("PRO", new VersionUnit("Reject", "Accept"));
		mapVersionListWithState.put("STANDARD", new VersionUnit("Reject", "Accept"));
		mapVersionListWithState.put("OEM", new VersionUnit("Reject", "Reject"));
		mapVersionListWithState.put("OEM_STANDARD", new VersionUnit("Reject", "Accept"));
		mapVersionListWithState.put("CORPORATE", new VersionUnit("Reject", "Reject"));
		mapVersionListWithState.put("TRIAL", new VersionUnit("Accept", "Accept"));
		mapVersionListWithState.put("EXPRESS", new VersionUnit("Reject", "Accept"));
		mapVersionListWithState.put("Others", new VersionUnit("Reject", "Accept"));
		
		if( mapVersionListWithState.containsKey(strAppVersionType)){
			VersionUnit versionUnit = mapVersionListWithState.get(strAppVersionType);
			if( mMainUtilCore.isFreeVersion() ){
				if( versionUnit.mFreeState.compareTo("Accept") == 0 ){
					return true;
				}
				return false;
			}
			else{
				if( versionUnit.mPaidState.compareTo("Accept") == 0 ){
					return true;
				}
				return false;
			}
		}
		else{
			return false;
		}
		
	}

	/**
	 * Each handshake step returns RETURN_TRUE to continue, and any other value stops the sequence
	 * and selects the listener callback.
	 */
	enum ConnectResult{
		RETURN_FALSE,
		RETURN_TRUE,
		NEED_PASSWORD,
		VERSION_NOT_SUPPORT,
		NEED_WIFI;
	}
}
