package com.torletro.remotecontrol_free;

import java.util.ArrayList;

/**
 * Describes one connected player service. PlaybackControlView compares mAppVersion with 16.0 to
 * pick the control panel.
 */
public class PlayerInfo {
    // application id to be the only id for application if multiple instances exist.
    String mAppID = "";
    // application name to represent the name of application.
    String mAppName = "";
    //which type.sdk or normal for dlna function developing. vip is for content sharing,
    String mAppVersionType = "";
    // the version for identifying the latest application to support upnp..
    float mAppVersion;
    // for client can save service information.
    ArrayList<String> mSupportServiceArray = new ArrayList<String>();
    /**
     * Boxed Boolean, initialised to false so it is never null unless reassigned.
     */
    Boolean mLowEndApp = false;
    // service id to be the only id for service if multiple instances exist.
    String mServiceID = "";
    // use root object for accessing http service.
    String mRelativePath = "";
    // the token for accessing http.
    String mToken = "";
    // the api version for identifying the latest api to support.
    int mApiVersion = 0;
    // the port for udp
    String mUdpPort = "";
    // the token for udp
    String mUdpToken = "";
    // the feature name array support by service that device supports.
    ArrayList<String> mSupportControlFeature = new ArrayList<String>();
    // the module name array support by service that device supports.
    ArrayList<String> mModuleArray = new ArrayList<String>();
    // passkey for scanning item.
    String mPasskey = "";
}
