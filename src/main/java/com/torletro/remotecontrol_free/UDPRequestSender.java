/*
 * Wraps one UDPRemoteCommandSender in methods that take parsed values or strings, remember the
 * last destination, and log failures instead of throwing them. The two mouse-style sends pass
 * their address through updateIPPort first; the keyboard send reuses whatever destination an
 * earlier call set.
 */
package com.torletro.remotecontrol_free;

import android.util.Log;

class UDPRequestSender
{
	private static final String TAG = UDPRequestSender.class.getSimpleName();
	private String m_IP;
	private String m_port;
	
	private UDPRemoteCommandSender m_sender = null;
	
	/**
	 * If the sender can't be created, the error is only logged and m_sender stays null, so each
	 * later send fails inside its own catch and is logged.
	 */
	public UDPRequestSender() 
	{
		try {
			m_sender = new UDPRemoteCommandSender();
			m_IP = "";
			m_port = "";
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
		
	/**
	 * When setAddress throws, the stored IP and port stay as they were and the exception goes on to
	 * the caller, so no command is sent to the old address.
	 */
	public void updateIPPort(String IP, String port) throws UDPRemoteCommandSenderException
	{
		if(m_IP!=IP || m_port!=port) {
			try {
				m_sender.setAddress(IP, port);
			}
			catch(Exception e) {
				Log.e(TAG, e.getMessage());
				// Precise rethrow lets e leave under the narrower declared type, since the try can
				// throw only that checked exception.
				throw e;
			}
			
			m_IP = IP;
			m_port = port;
		}
	}
	
	/**
	 * Any string that isn't a decimal int raises NumberFormatException, which is logged, and the
	 * command is dropped without reaching the socket.
	 */
	public void sendRemoteCommand(String IP, String port, String type, String auth_id, String dx, String dy, String mouse_data, String dwFlags, String time)
	{
		try {
			updateIPPort(IP, port);
			
			m_sender.sendRemoteCommand(Integer.parseInt(type), 
									Integer.parseInt(auth_id), 
									Integer.parseInt(dx), 
									Integer.parseInt(dy), 
									Integer.parseInt(mouse_data), 
									Integer.parseInt(dwFlags), 
									Integer.parseInt(time));
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}	
	}

	public void sendRemoteCommandV2(String IP, String port, int unused, int length, int token, int type, int dx, int dy, int mouse_data, int dwFlags, int time)
	{
		try {
			updateIPPort(IP, port);
			
			m_sender.sendRemoteCommandV2(unused, length, token, type, dx, dy, mouse_data, dwFlags, time);
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}	
	}
	
	public void sendRemoteKeyboardCommandV2(int unused, int length, int token, int type, int wVK, int wScan, int dwFlags, int time)
	{
		try {
			m_sender.sendRemoteKeyboardCommandV2(unused, length, token, type, wVK, wScan, dwFlags, time);
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}	
	}

}
