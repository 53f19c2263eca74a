package com.torletro.remotecontrol_free;

import android.util.Log;

/**
 * Wraps UDPRemoteCommandSender and catches every exception, logging it instead of passing it to
 * the caller.
 */
class UDPRequestSender
{
	private static final String TAG = UDPRequestSender.class.getSimpleName();
	private String m_IP;
	private String m_port;
	
	private UDPRemoteCommandSender m_sender = null;
	
	/**
	 * If the socket cannot be created, m_sender, m_IP and m_port stay null.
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
				throw e;
			}
			
			m_IP = IP;
			m_port = port;
		}
	}
	
	/**
	 * A string that is not a decimal int makes parseInt throw. The command is then not sent, and
	 * the failure is only logged.
	 */
	public void sendRemoteCommand(String IP, String port, String reserved, String VKcode, String XY, String dwFlags, String cbSize, String UN_type, String UN_type0)
	{
		try {
			updateIPPort(IP, port);
			
			m_sender.sendRemoteCommand(Integer.parseInt(reserved), 
									Integer.parseInt(VKcode), 
									Integer.parseInt(XY), 
									Integer.parseInt(dwFlags), 
									Integer.parseInt(cbSize), 
									Integer.parseInt(UN_type), 
									Integer.parseInt(UN_type0));
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}	
	}

	public void sendRemoteCommandV2(String IP, String port, int unused, int reserved, int xy_direct, int x, int y, int x_rel, int y_rel, int buttons, int flags)
	{
		try {
			updateIPPort(IP, port);
			
			m_sender.sendRemoteCommandV2(unused, reserved, xy_direct, x, y, x_rel, y_rel, buttons, flags);
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}	
	}
	
	/**
	 * Sends to whatever address the last updateIPPort call set.
	 */
	public void sendRemoteKeyboardCommandV2(int unused, int reserved, int xy_direct, int VK, int Scan, int KeyFlag, int ctrlbar, int text)
	{
		try {
			m_sender.sendRemoteKeyboardCommandV2(unused, reserved, xy_direct, VK, Scan, KeyFlag, ctrlbar, text);
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}	
	}

}
