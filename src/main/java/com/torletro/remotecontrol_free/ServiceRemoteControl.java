/*
 * Sends remote-control commands for one player and device pair, either as HTTP requests or as UDP
 * mouse input. Public command methods pass a command key and optional parameter to
 * sendHttpCommand, which runs on the shared thread pool and picks a path by API version. On API 2
 * the key is looked up in mCommandMap to build a GET URL carrying the token; on the older API the
 * key is posted with the app ID, free-version flag and passkey. Mouse clicks, moves and wheel
 * steps go through UDPRequestSender instead, and keyboard text is posted as JSON on its own
 * thread. Every call returns at once, and results reach the caller only through an optional
 * listener.
 */
package com.torletro.remotecontrol_free;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ServiceRemoteControl {	
	private static final String TAG = "ServiceRemoteControl";
	/**
	 * Supplies the API version, token, relative path, app ID, passkey and UDP port that the
	 * requests read.
	 */
	PlayerInfo mPlayerInfo;
    /**
     * Supplies the control URL that starts every HTTP request and the IP address that UDP input is
     * sent to.
     */
    UPnPDeviceInfo mDeviceInfo;
	private MainActivity mHostActivity;
	private MainUtilCore mMainUtilCore;
	private UDPRequestSender mUDPRequestSender;
	
	/**
	 * Filled once by the constructor and only read afterwards; its keys are the command names the
	 * public methods pass.
	 */
	HashMap<String,CmdUnit> mCommandMap=new HashMap<String,CmdUnit>();
	
	
	/**
	 * Reads the core and the UDP sender from the host here, so the host must already provide them
	 * when this object is built; the command table is filled last.
	 */
	public ServiceRemoteControl(MainActivity activity, PlayerInfo playerInfo, UPnPDeviceInfo deviceInfo) {
		mHostActivity = activity;
		mMainUtilCore = mHostActivity.getMainUtilCore();
		mUDPRequestSender = mHostActivity.getUDPRequestSender();
		mPlayerInfo = playerInfo;
        mDeviceInfo = deviceInfo;
        initCommandMap();
	}

    /**
     * Each entry gives the endpoint, the name sent to the player and an optional fixed action; a
     * fixed action replaces whatever parameter the caller passes, so VolumeUp always sends action
     * Up while SelectModule sends the module name it was given.
     */
    private void initCommandMap() {
    	//API 2.0 style commands
    	mCommandMap.put("Up",new CmdUnit("send_nav_cmd","Up","Arrow","Up"));
    	mCommandMap.put("Down",new CmdUnit("send_nav_cmd","Down","Arrow","Down"));
    	mCommandMap.put("Left",new CmdUnit("send_nav_cmd","Left","Arrow","Left"));
    	mCommandMap.put("Right",new CmdUnit("send_nav_cmd","Right","Arrow","Right"));
    	
    	mCommandMap.put("Subtitle",new CmdUnit("send_nav_cmd","Subtitle","SelectStream","Subtitle"));
    	mCommandMap.put("Language",new CmdUnit("send_nav_cmd","Language","SelectStream","Language"));
    	mCommandMap.put("Angle",new CmdUnit("send_nav_cmd","Angle","SelectStream","Angle"));
    	
    	mCommandMap.put("Red",new CmdUnit("send_nav_cmd","Red","ColorKey","Red"));
    	mCommandMap.put("Green",new CmdUnit("send_nav_cmd","Green","ColorKey","Green"));
    	mCommandMap.put("Blue",new CmdUnit("send_nav_cmd","Blue","ColorKey","Blue"));
    	mCommandMap.put("Yellow",new CmdUnit("send_nav_cmd","Yellow","ColorKey","Yellow"));
    	
    	mCommandMap.put("Menu",new CmdUnit("send_nav_cmd","Menu","Menu",""));
    	mCommandMap.put("FanView",new CmdUnit("send_nav_cmd","FanView","Chapter",""));
    	
    	mCommandMap.put("OK",new CmdUnit("send_nav_cmd","OK","Enter",""));
    	mCommandMap.put("Return",new CmdUnit("send_nav_cmd","Return","Return",""));
    	mCommandMap.put("Back",new CmdUnit("send_nav_cmd","Back","Back",""));
    	mCommandMap.put("Info",new CmdUnit("send_nav_cmd","Info","Info",""));
    	
    	mCommandMap.put("PlayPause",new CmdUnit("send_mc_cmd","PlayPause","PlayPause",""));
    	mCommandMap.put("Stop",new CmdUnit("send_mc_cmd","Stop","Stop",""));
    	mCommandMap.put("Previous",new CmdUnit("send_mc_cmd","Previous","Previous",""));
    	mCommandMap.put("Next",new CmdUnit("send_mc_cmd","Next","Next",""));
    	mCommandMap.put("FastForward",new CmdUnit("send_mc_cmd","FastForward","FastForward",""));
    	mCommandMap.put("Backward",new CmdUnit("send_mc_cmd","Backward","Backward",""));    	
    	mCommandMap.put("SelectSubtitle",new CmdUnit("send_mc_cmd","SelectSubtitle","SelectSubtitle",""));
    	mCommandMap.put("SelectLanguage",new CmdUnit("send_mc_cmd","SelectLanguage","SelectLanguage",""));
    	mCommandMap.put("TrickSeek",new CmdUnit("send_mc_cmd","TrickSeek","TrickSeek",""));
    	mCommandMap.put("SkipBackward",new CmdUnit("send_mc_cmd","SkipBackward","SkipBackward",""));
    	mCommandMap.put("SkipForward",new CmdUnit("send_mc_cmd","SkipForward","SkipForward",""));
    	
    	mCommandMap.put("ZoomIn",new CmdUnit("send_dc_cmd","ZoomIn","Zoom","In"));
    	mCommandMap.put("ZoomOut",new CmdUnit("send_dc_cmd","ZoomOut","Zoom","Out"));
    	mCommandMap.put("RotateLeft",new CmdUnit("send_dc_cmd","RotateLeft","Rotate","Left"));
    	mCommandMap.put("RotateRight",new CmdUnit("send_dc_cmd","RotateRight","Rotate","Right"));
    	
    	mCommandMap.put("VolumeUp",new CmdUnit("send_ac_cmd","VolumeUp","Volume","Up"));
    	mCommandMap.put("VolumeDown",new CmdUnit("send_ac_cmd","VolumeDown","Volume","Down"));
    	mCommandMap.put("Mute",new CmdUnit("send_ac_cmd","Mute","Mute",""));
    	
    	mCommandMap.put("SelectModule",new CmdUnit("send_custom_cmd","SelectModule","SelectMediaLib",""));
    	mCommandMap.put("LaunchApp",new CmdUnit("send_custom_cmd","LaunchApp","LaunchApp","FullScreen"));
    	
    	mCommandMap.put("GetPlayerInfo",new CmdUnit("get_player_info","GetPlayerInfo","GetPlayerInfo",""));
    }
	
    /**
     * The listener is called on the pool thread, not the UI thread, so any view updates it makes
     * must be posted back. On the older API the response it receives is always the empty string,
     * because that path returns nothing.
     */
    private void sendHttpCommand(final String cmd, final String param, final RemoteCmdResponseHandler listener) {
        mMainUtilCore.m_threadpool.submit(new Runnable() {
            @Override
            public void run() {
                String response = "";
                // Any version other than 2 takes the older path.
                if(mPlayerInfo.mApiVersion==2){
                	response = sendHttpCommand20(cmd, param);
                }
                else{
                	sendHttpCommand10(cmd, param);
                }
                if(listener != null) {
                    listener.onRemoteCmdResponse(cmd, param, response);
                }
            }
        });
    }
    /**
     * Same dispatch as above but without a listener, so any response is discarded.
     */
    private void sendHttpCommand(final String cmd, final String param){
    	mMainUtilCore.m_threadpool.submit(new Runnable() {
    		@Override
    		public void run() {
    			if(mPlayerInfo.mApiVersion==2){
                	sendHttpCommand20(cmd, param);
                }
                else{
                	sendHttpCommand10(cmd, param);
                }
    		}
    	});
    }
	private void sendHttpCommand10(String cmd, String param)
    {        
		String escapedAppID = Utility.encodeURIComponent(mPlayerInfo.mAppID);
        // Old-style URL: the command key goes as cmd, e.g. OK gives ?cmd=OK&Target=<encoded app
        // ID>, followed by the optional Tab, then FreeVersion and passKey.
        String cmdUrl = mDeviceInfo.mControlUrl + "?cmd=" + cmd + "&Target=" + escapedAppID;
        if (param.length() > 0)
        {
            cmdUrl += "&Tab=" + param;
        }
        // FreeVersion is 1 for the free build and 0 otherwise.
        cmdUrl += "&FreeVersion=" + (mMainUtilCore.isFreeVersion() ? 1 : 0);
        cmdUrl += "&passKey=" + mPlayerInfo.mPasskey;
        
        Utility.performHttpRequest(cmdUrl, "POST");
    }
    
    private String sendHttpCommand20(String cmd, String param){
    	// A key missing from the map sends no request and yields an empty response.
    	if(!mCommandMap.containsKey(cmd)){
    		return "";
    	}
    	CmdUnit cmdUnit=mCommandMap.get(cmd);
    	// A fixed action wins over the caller's parameter; only entries with an empty action, such
    	// as TrickSeek, let the caller's parameter through.
    	if(cmdUnit.mAction.length()>0){
    		param=cmdUnit.mAction;
    	}
    	// Example: seekForward(10) looks up TrickSeek and yields controlUrl + relativePath +
    	// /send_mc_cmd?apiver=2.0&token=<encoded token>&name=TrickSeek&action=SeekForward_10.
    	String cmdUrl=mDeviceInfo.mControlUrl+mPlayerInfo.mRelativePath+"/"+cmdUnit.mApi+"?apiver=2.0&token="
    			+Utility.encodeURIComponent(mPlayerInfo.mToken)+"&name="+cmdUnit.mName;
    	// With no action at all, as for OK, whose entry has an empty action and which is called
    	// with an empty parameter, the action argument is left off.
    	if(param.length()>0)
    		cmdUrl+="&action="+param;
    	HttpRequestInfo info=Utility.performHttpRequest(cmdUrl, "GET");
    	return info.getResultString();
    }
    
    /**
     * Asks for audio and subtitle details through GetPlayerInfo; the parameter is sent as the
     * action because that entry fixes none, and the reply text goes to the listener.
     */
    public void AudioSubInfo(RemoteCmdResponseHandler listener){
    	sendHttpCommand("GetPlayerInfo","AudioSubInfo", listener);
    }
    
    public void Ok() {
        sendHttpCommand("OK", "");
    }
    
    public void Return() {
        sendHttpCommand("Return", "");
    }
    
    public void back() {
        sendHttpCommand("Back", "");
    }

	public void Up() {
		sendHttpCommand("Up", "");	
	}

	public void Down() {
		sendHttpCommand("Down", "");
	}

	public void Left() {
		sendHttpCommand("Left", "");		
	}

	public void Right() {
		sendHttpCommand("Right", "");
	}
	
	public void info() {
	    sendHttpCommand("Info", "");
	}
	
	public void menu() {
	    sendHttpCommand("Menu", "");
	}
	
	public void startApplication() {
        sendHttpCommand("StartApplication", "");
    }
	
	public void launchApp() {
        sendHttpCommand("LaunchApp", "");
    }
	
	public void zoomIn() {
        sendHttpCommand("ZoomIn", "");
    }
	
	public void zoomOut() {
        sendHttpCommand("ZoomOut", "");
    }
	
	public void rotateLeft() {
        sendHttpCommand("RotateLeft", "");
    }
	
	public void rotateRight() {
        sendHttpCommand("RotateRight", "");
    }
	
	public void volumeUp() {
        sendHttpCommand("VolumeUp", "");
    }
	
	public void volumeDown() {
        sendHttpCommand("VolumeDown", "");
    }
	
	public void mute() {
        sendHttpCommand("Mute", "");
    }
	
	public void fastForward() {
        sendHttpCommand("FastForward", "");
    }
	
	public void backward() {
        sendHttpCommand("Backward", "");
    }
	
	public void playPause() {
        sendHttpCommand("PlayPause", "");
    }
	
	public void stop() {
        sendHttpCommand("Stop", "");
    }
	
	public void next() {
        sendHttpCommand("Next", "");
    }
	
	public void previous() {
        sendHttpCommand("Previous", "");
    }
	
	public void seekBegin() {
        sendHttpCommand("TrickSeek", "Begin");
    }
	
	public void seekEnd() {
        sendHttpCommand("TrickSeek", "End");
    }
	
	public void seekForward(int second) {
        // The seconds are folded into the action string, e.g. 30 gives SeekForward_30; the skip
        // methods below send the bare number instead.
        sendHttpCommand("TrickSeek", "SeekForward_" + second);
    }
	
	public void seekBackward(int second) {
        sendHttpCommand("TrickSeek", "SeekBackward_" + second);
    }
	
	public void skipBackward(int second) {
        sendHttpCommand("SkipBackward", String.valueOf(second));
    }
	
	public void skipForward(int second) {
        sendHttpCommand("SkipForward", String.valueOf(second));
    }
	
	public void subtitle() {
        sendHttpCommand("Subtitle", "");
    }
	
	public void language() {
        sendHttpCommand("Language", "");
    }
	
	/**
	 * The index is sent as a plain decimal string in the action.
	 */
	public void SelectSubtitle(int selectIndex) {
        sendHttpCommand("SelectSubtitle", String.valueOf(selectIndex));
    }
	
	public void SelectLanguage(int selectIndex) {
        sendHttpCommand("SelectLanguage", String.valueOf(selectIndex));
    }
	
	public void selectModule(String moduleName) {
        sendHttpCommand("SelectModule", moduleName);
    }
	
	public void red() {
        sendHttpCommand("Red", "");
    }
	
	public void green() {
        sendHttpCommand("Green", "");
    }
	
	public void blue() {
        sendHttpCommand("Blue", "");
    }
	
	public void yellow() {
        sendHttpCommand("Yellow", "");
    }
	
	public void sendKeyboardText(String text) {
		// The URL is built on the caller's thread; only the request itself runs in the background.
		final String cmdUrl=mDeviceInfo.mControlUrl+mPlayerInfo.mRelativePath+"/put_text_input?apiver=2.0&token="+Utility.encodeURIComponent(mPlayerInfo.mToken);
		Map<String,String> args=new HashMap<String,String>();
		args.put("action", "normal");
		args.put("text", text);
		// The body is a JSON object whose action is normal and whose text is the given string.
		final JSONObject jsonObj = new JSONObject(args);
        // Runs on a new thread outside the shared pool and only logs the response code; nothing is
        // returned to the caller.
        new Thread(new Runnable() {
      	  @Override
      	  public void run() {
      	    HttpRequestInfo info = Utility.performHttpRequest(cmdUrl, "POST",jsonObj.toString());
      	    Log.e(TAG, "sendKeyboardText getResponseCode:"+info.getResponseCode());
      	  }
        }).start();
    }
	
	public void sendMouseLClick() {
        mMainUtilCore.m_threadpool.submit(new Runnable() {
            @Override
            public void run() {
                // Do LeftDown and then LeftUp instantly.
                int flags = RemoteInputConstant.MOUSEEVENTF_LEFTDOWN | RemoteInputConstant.MOUSEEVENTF_MOVE;
                // Both events carry zero deltas, and only the button flag changes between them;
                // sending both in the same pool task keeps the down before the up.
                mUDPRequestSender.sendRemoteCommandV2(
                        mDeviceInfo.mLocationIP, mPlayerInfo.mUdpPort, 0x4B4D, 32,
                        0, RemoteInputConstant.INPUT_MOUSE, 0, 0, 0, flags, 0);
                flags = RemoteInputConstant.MOUSEEVENTF_LEFTUP | RemoteInputConstant.MOUSEEVENTF_MOVE;
                mUDPRequestSender.sendRemoteCommandV2(
                        mDeviceInfo.mLocationIP, mPlayerInfo.mUdpPort, 0x4B4D, 32,
                        0, RemoteInputConstant.INPUT_MOUSE, 0, 0, 0, flags, 0);
            }
        });
    }
	
	public void sendMouseRClick() {
	    mMainUtilCore.m_threadpool.submit(new Runnable() {
            @Override
            public void run() {
                // Do RightDown and then RightUp instantly.
                int flags = RemoteInputConstant.MOUSEEVENTF_RIGHTDOWN | RemoteInputConstant.MOUSEEVENTF_MOVE;
                // Same pair of events as the left click, but with the right-button flags.
                mUDPRequestSender.sendRemoteCommandV2(
                        mDeviceInfo.mLocationIP, mPlayerInfo.mUdpPort, 0x4B4D, 32,
                        0, RemoteInputConstant.INPUT_MOUSE, 0, 0, 0, flags, 0);
                flags = RemoteInputConstant.MOUSEEVENTF_RIGHTUP | RemoteInputConstant.MOUSEEVENTF_MOVE;
                mUDPRequestSender.sendRemoteCommandV2(
                        mDeviceInfo.mLocationIP, mPlayerInfo.mUdpPort, 0x4B4D, 32,
                        0, RemoteInputConstant.INPUT_MOUSE, 0, 0, 0, flags, 0);
            }
        });
    }
	
	public void sendMouseMove(final int deltaX, final int deltaY) {
	    mMainUtilCore.m_threadpool.submit(new Runnable() {
            @Override
            public void run() {
                // The caller's deltas go in the x and y slots, with only the move flag set.
                mUDPRequestSender.sendRemoteCommandV2(
                        mDeviceInfo.mLocationIP, mPlayerInfo.mUdpPort, 0x4B4D, 32,
                        0, RemoteInputConstant.INPUT_MOUSE, deltaX, deltaY, 0, RemoteInputConstant.MOUSEEVENTF_MOVE, 0);
            }
        });
    }
	
	public void sendMouseWheel(final int deltaY) {
        mMainUtilCore.m_threadpool.submit(new Runnable() {
            @Override
            public void run() {
                // The wheel amount goes in the slot after the two zero deltas, marked by the wheel
                // flag.
                mUDPRequestSender.sendRemoteCommandV2(
                        mDeviceInfo.mLocationIP, mPlayerInfo.mUdpPort, 0x4B4D, 32,
                        0, RemoteInputConstant.INPUT_MOUSE, 0, 0, deltaY, RemoteInputConstant.MOUSEEVENTF_WHEEL, 0);
            }
        });
    }
	
	public void disConnect() {
	    mMainUtilCore.m_threadpool.submit(new Runnable() {
            @Override
            public void run() {
            	// The response is ignored, and nothing tells the caller when the request finishes.
            	String cmdUrl=mDeviceInfo.mControlUrl+"disconnect?apiver=2.0&token="+Utility.encodeURIComponent(mPlayerInfo.mToken);
                Utility.performHttpRequest(cmdUrl, "GET");
            }
        });
    }
	
	/**
	 * One command-map entry: mApi is the endpoint path segment, mName the name parameter, and a
	 * non-empty mAction the fixed action that overrides the caller's parameter.
	 */
	class CmdUnit {
		String mApi = "";
		String mCommand = "";
		String mName = "";
		String mAction = "";
		public CmdUnit(String api, String command, String name, String action){
			mApi=api;
			mCommand=command;
			mName=name;
			mAction=action;
		}
	}

}
