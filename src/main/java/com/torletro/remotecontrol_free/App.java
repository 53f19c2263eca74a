/*
 * Application subclass that keeps a static reference to itself and creates one GDPRHelper at
 * startup. getGDPRHelper builds and initialises the helper on its first call and returns that same
 * instance afterwards.
 */
package com.torletro.remotecontrol_free;

import android.app.Application;

public class App extends Application {

	private final String TAG = this.getClass().getSimpleName();
	
	private static App instance;
	private GDPRHelper mGDPRHelper = null;
	
	public static App getInstance() {
		return instance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		instance = this;
		mGDPRHelper = getGDPRHelper();
	}
	
	public GDPRHelper getGDPRHelper() {
		if (mGDPRHelper == null) {
			mGDPRHelper = new GDPRHelper(this);
			mGDPRHelper.init();
		}
		
		return mGDPRHelper;
	}
	
}
