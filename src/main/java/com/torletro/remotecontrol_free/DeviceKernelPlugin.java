/*
 * Bundles the app's media-sharing pieces. The constructor registers a media-store browse handler
 * with the global directory library. It then hands that library, an access manager and this
 * object, as the UPnP device callback, to a DeviceKernel. Service start, stop and the started
 * query run under one lock so they never interleave. Sharing toggles and access-control calls go
 * straight to the handler and the access manager. The constructor passes CLDLException on to the
 * caller, so no instance exists if setup fails.
 */
package com.torletro.remotecontrol_free;

import android.content.Context;

import com.torletro.spark.access.AccessManager;
import com.torletro.spark.directory.CLDLException;
import com.torletro.spark.directory.CLDirectoryLibrary;
import com.torletro.spark.directory.mediastore.CLDLMediaStoreHandler;
import com.torletro.spark.http.directory.PermissionCheckingProxy;
import com.torletro.spark.mediashare.kernel.DeviceKernel;
import com.torletro.spark.mediashare.kernel.MediaShareKernelExceptions;
import com.torletro.spark.upnp.IUPnPDeviceCallback;
import com.torletro.spark.upnp.UPnPExceptions;
import com.torletro.spark.utilities.Logger;

class DeviceKernelPlugin implements IUPnPDeviceCallback {
	private static final String TAG = DeviceKernelPlugin.class.getSimpleName();
	
	public DeviceKernelPlugin(Context androidContext, MainActivity hostActivity, PermissionCheckingProxy httpProxy) throws CLDLException {
        CLDirectoryLibrary cldl = CLDirectoryLibrary.getGlobalCLDirectoryLibrary();
        
		// Created and added to the directory library before the kernel is built, so the library
		// already holds this handler when it is passed to DeviceKernel.
		mMediaStoreBrowseHandler = new CLDLMediaStoreHandler(androidContext, "id_medialibrary", "Media Library", true, true, true);
		cldl.addSubHandler(mMediaStoreBrowseHandler);
		
		// Field initializers run before this body, so mAccessManager already exists here, while
		// mKernel and mMediaStoreBrowseHandler are set only by this constructor.
		mKernel = new DeviceKernel(androidContext, cldl, mAccessManager, this, httpProxy);
		mHostActivity = hostActivity;
	}
	
	public void startUpnpService(String uuid, String friendlyName){
		// Any exception from the kernel is caught and logged, so a failed start is not reported to
		// the caller; isStarted can be queried afterwards.
		try{
			synchronized(mUpnpServiceLock){
				mKernel.startUpnpService(uuid, friendlyName);
			}
		}
		catch(Exception e){
			Logger.error(DeviceKernelPlugin.TAG, e);
		}
	} 
	
	public void setToken(String token, String ipPort){
		mKernel.setToken(token, ipPort);
	}
    
    public void stopUpnpService(){
    	// Only the two listed checked exceptions are caught and printed; unchecked exceptions from
    	// the kernel still reach the caller.
    	try {
    		synchronized(mUpnpServiceLock){
    			mKernel.stopUpnpService();
    		}
		} catch (UPnPExceptions.UPnPSocketErrorException e) {
			e.printStackTrace();
		} catch (MediaShareKernelExceptions.HttpServerStopFailedException e) {
			e.printStackTrace();
		}
    }
    
    public boolean isStarted(){
    	boolean ret = false;
		synchronized(mUpnpServiceLock){
			ret = mKernel.isStarted();
		}
		return ret;
    }
    
    public String getPrimaryAddress(){
    	return mKernel.getPrimaryAddress();
    }
    
    public void setAPIVersion20(boolean isAPIVersion20){
		mMediaStoreBrowseHandler.setAPIVersion20(isAPIVersion20);
	}
	
	public void shareImageLibrary(boolean enable){
        // Handler state is checked first, so enable or disable is called only on an actual change,
        // and repeating the same value does nothing.
        if(enable){
            if(!mMediaStoreBrowseHandler.isImageHandlerLoaded()){
            	mMediaStoreBrowseHandler.enableImageHandler();
            }
        }
        else{
            if(mMediaStoreBrowseHandler.isImageHandlerLoaded()){
            	mMediaStoreBrowseHandler.disableImageHandler();
            }
        }
    }
	
	public boolean isImageLibraryShared(){
		return mMediaStoreBrowseHandler.isImageHandlerLoaded();
	}
	
	public void shareVideoLibrary(boolean enable){
        // Same pattern as shareImageLibrary, applied to the video handler.
        if(enable){
            if(!mMediaStoreBrowseHandler.isVideoHandlerLoaded()){
            	mMediaStoreBrowseHandler.enableVideoHandler();
            }
        }
        else{
            if(mMediaStoreBrowseHandler.isVideoHandlerLoaded()){
            	mMediaStoreBrowseHandler.disableVideoHandler();
            }
        }		
	}
	
	public boolean isVideoLibraryShared(){
		return mMediaStoreBrowseHandler.isVideoHandlerLoaded();
	}
	
	public void enableAccessControl(){
		mAccessManager.setAlwaysAllow(false);
	}
	
	public void setAccessControlKey(String arg){
		mAccessManager.setPassword(arg);
	}
	
	public void disableAccessControl(){
		mAccessManager.setAlwaysAllow(true);
	}
	
	public boolean getAccessControlStatus(){
		// Access control counts as on whenever the manager is not in always-allow mode, matching
		// how enableAccessControl and disableAccessControl set it.
		boolean ret = !mAccessManager.isAlwaysAllow();
		Logger.debug(DeviceKernelPlugin.TAG, "access control: " + (ret? "eabled" : "disabled"));
		return ret;
	}
	
	public String getAccessControlKey(){
		return mAccessManager.getPassword();
	}
	
	public String getLocation(){
		return mKernel.getLocation();
	}


	@Override
	public void notifyDisconnect() {
		Logger.debug(DeviceKernelPlugin.TAG, "notifyDisconnect");
	}
	
	private DeviceKernel mKernel = null;
	private AccessManager mAccessManager = new AccessManager(true,"");
	private CLDLMediaStoreHandler mMediaStoreBrowseHandler = null;
	private MainActivity mHostActivity = null;
	/**
	 * Taken only by startUpnpService, stopUpnpService and isStarted; the other kernel calls in
	 * this class run without it.
	 */
	private Object mUpnpServiceLock = new Object();
	
}
