/*
 * Runs a UPnP media-share device: it starts an HTTP server, an SSDP socket bound to the first host
 * address, and a UPnPDevice that advertises a directory service whose handler is registered in a
 * MediaShareCommander. startUpnpService builds these in that order and stopUpnpService tears them
 * down in reverse, with mStarted recording the result. When a Context is supplied, Wi-Fi and
 * multicast locks are held while the service runs, and a daemon thread pings the Wi-Fi gateway
 * every 30 seconds. Without a Context there are no locks and no ping thread, and the HTTP server
 * port stays 0.
 */
package com.torletro.spark.mediashare.kernel;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.torletro.http.server.CLHttpServer;
import com.torletro.spark.access.AccessManager;
import com.torletro.spark.directory.ICLDLBrowseHandler;
import com.torletro.spark.http.directory.HttpDirectoryHandler;
import com.torletro.spark.http.directory.PermissionCheckingProxy;
import com.torletro.spark.upnp.IUPnPDeviceCallback;
import com.torletro.spark.upnp.UPnPDevice;
import com.torletro.spark.upnp.UPnPExceptions;
import com.torletro.spark.upnp.UPnPService;
import com.torletro.spark.upnp.ssdp.SSDPMUSocket;
import com.torletro.spark.utilities.HostInterface;
import com.torletro.spark.utilities.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DeviceKernel
{
	private static final String TAG        = "DeviceKernel";
	private static final String DIR_SERVICE_ID = "urn:schemas-torletro-com:service:mediashare";
	private static final String DIR_SERVICE_TYPE = "urn:schemas-torletro-com:service:mediashare:1";
	private static final String HTTP_SERVER_DIR_HANDLER_PREFIX = "directoryService";
	private ICLDLBrowseHandler              mCdsBrowseHandler = null;
	private SSDPMUSocket                    mMuSocket         = null;
	private UPnPDevice                      mUpnpDev          = null;
	private CLHttpServer        mHttpServer       = null;
	private static final int    HTTP_SERVER_DEFAULT_PORT = 8119;

	private int                             mPort             = 0;
	/**
	 * Replaced on every start, but handler registrations live in MediaShareCommander's static map
	 * and so outlast it.
	 */
	private MediaShareCommander             mHttpCommander    = null;
	private AccessManager					mAccessManager    = null;
	
	/**
	 * True only between a start that reached its end and the next stop that completed.
	 */
	private boolean							mStarted		  = false;
	
	private Context							mContext		  = null;
	private PermissionCheckingProxy         mPermissionCheckingProxy = null;

	//Service Lock
	private WifiManager					    mWifiManager	  = null;
	private WifiManager.WifiLock		    mWifiLock		  = null;
	private WifiManager.MulticastLock       mMulticastLock	  = null;

    private PingGateway                     mPingGateway      = null;
    private IUPnPDeviceCallback             mUPnPDeviceCallback = null;


	public DeviceKernel()
	{
		
	}

	/**
	 * Only a non-null context sets up the locks, the ping thread and port 8119; with null, these
	 * fields stay null and the null checks elsewhere skip those steps.
	 */
	public DeviceKernel(Context context, ICLDLBrowseHandler browseHandler, AccessManager accessManager, IUPnPDeviceCallback iUpnDeviceCallBack, PermissionCheckingProxy permmsionProxy)
	{
	    if( context != null )
        {
	        mPermissionCheckingProxy = permmsionProxy;
	        mContext = context;
	        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        mWifiLock = mWifiManager.createWifiLock( WifiManager.WIFI_MODE_FULL, TAG);
	        mMulticastLock      = mWifiManager.createMulticastLock(TAG);
	        mPingGateway        = new PingGateway();
	        mPort = HTTP_SERVER_DEFAULT_PORT;
        }
	    
	    mUPnPDeviceCallback = iUpnDeviceCallBack;
		mCdsBrowseHandler = browseHandler;
		mAccessManager = accessManager;
	}
	
	public DeviceKernel(ICLDLBrowseHandler browseHandler, AccessManager accessManager, PermissionCheckingProxy permmsionProxy)
	{
		this(null, browseHandler, accessManager, null, permmsionProxy);
	}

	/**
	 * Has no effect until a start has created the UPnP device.
	 */
	public void setToken(String token,String ipPort)
	{
		if(mUpnpDev != null)
		{
			mUpnpDev.setToken(token,ipPort);
		}
	}

	public void startUpnpService(String uuid, String friendlyName)
			throws MediaShareKernelExceptions.HttpServerStartFailedException, UPnPExceptions.UPnPException
	{
	    this.startUpnpService(uuid, friendlyName, mCdsBrowseHandler, mAccessManager );
	}

	/**
	 * Locks are taken first so the radio stays up while binding, and the two early failure paths
	 * release them before throwing. The directory handler is registered under the same prefix it
	 * is built with, so requests whose URI carries that prefix reach it, and the service
	 * advertises the handler's control, event and SCPD URLs.
	 */
	public void startUpnpService(String uuid, String friendlyName, ICLDLBrowseHandler cdsBrowseHandler, AccessManager accessManager)
		throws UPnPExceptions.UPnPException, MediaShareKernelExceptions.HttpServerStartFailedException
	{
	    
	    Logger.debug(TAG, "[startUpnpService]");
		keepWifiAwake(true);

        Logger.debug(TAG, "[startUpnpService] starting http server");

		// construct dir server

		mHttpCommander = new MediaShareCommander();

		try
		{
			mHttpServer = new CLHttpServer(mPort, mHttpCommander);
			mHttpServer.start();
			// Moves only after a successful start, so each restart binds the next port: 8119, then
			// 8120, and so on. Port 0 (any free port) stays 0.
			if( mPort != 0 )
			{
				mPort++;
			}
		}
		catch( IOException ioexp )
		{
			ioexp.printStackTrace();
			keepWifiAwake(false);
			throw new MediaShareKernelExceptions.HttpServerStartFailedException("Server cannot be started");
		}

        int nHostAddr = HostInterface.getNHostAddresses();
        String[] hostAddrs = new String[nHostAddr];

        for ( int i = 0; i < nHostAddr; i++ )
        {
            hostAddrs[i] = HostInterface.getHostAddress(i);
            Logger.debug(TAG, hostAddrs[i]);
        }

        // construct MUSocket

        if ( hostAddrs.length == 0 )
        {
            // With no host address, the already started server is stopped and the locks are
            // released, since the SSDP socket needs an address to bind.
            try
            {
                mHttpServer.stop();
            }
            catch( IOException ioexp )
            {
                ioexp.printStackTrace();
            }
            keepWifiAwake(false);
            throw new UPnPExceptions.UPnPNoAvailableAddressException("No Available Address to Bind");
        }

        Logger.debug(TAG, "[startUpnpService] starting musocket" );
		// Only the first address is used for SSDP; getPrimaryAddress picks the same one.
		mMuSocket = new SSDPMUSocket(hostAddrs[0], mContext);
        mMuSocket.start();

		// construct UPnP device

        Logger.debug(TAG, "[startUpnpService] initiate upnp device" );
		mUpnpDev = new UPnPDevice(mMuSocket, mHttpServer, uuid, friendlyName, 900, "2.2", false, mUPnPDeviceCallback);

        Logger.debug(TAG, "[startUpnpService] adding dir service" );

        // add dir service to UPnP device

   		HttpDirectoryHandler dirHandler =
   				new HttpDirectoryHandler(HTTP_SERVER_DIR_HANDLER_PREFIX,
        							cdsBrowseHandler,
        							accessManager,
                                    mPermissionCheckingProxy);
   		mHttpCommander.addHandler(HTTP_SERVER_DIR_HANDLER_PREFIX, dirHandler);

   		UPnPService dirService =
   				new UPnPService(DIR_SERVICE_TYPE,
   					          DIR_SERVICE_ID,
   					          dirHandler.getControlUrl(),
   					          dirHandler.getEventSubUrl(),
   					          dirHandler.getScpdUrl());

   		mUpnpDev.addService(dirService);

	    // start upnp service

        Logger.debug(TAG, "[startUpnpService] starting upnp device");

		mUpnpDev.start();

		if( mPingGateway != null )
		{
		    mPingGateway.start();
		}
		
		mStarted = true;

        Logger.debug(TAG, "[startUpnpService] done");
	}

	/**
	 * Must follow a successful start, since the objects it stops are created only there. Steps run
	 * opposite to start; if the server fails to stop, the exception leaves mStarted true and the
	 * locks held.
	 */
	public void stopUpnpService() throws com.torletro.spark.upnp.UPnPExceptions.UPnPSocketErrorException, MediaShareKernelExceptions.HttpServerStopFailedException
	{
		Logger.debug(TAG, "[stopUpnpService]");

		Logger.debug(TAG, "[stopUpnpService] stopping PingGateway");
		if( mPingGateway != null )
		{
		    mPingGateway.stop();
		}

        Logger.debug(TAG, "[stopUpnpService] stopping upnp device" );
		mUpnpDev.stop();

        Logger.debug(TAG, "[stopUpnpService] stopping musocket ...");
		mMuSocket.stop();
		try
		{
            Logger.debug(TAG, "[stopUpnpService] stopping http server ...");
			mHttpServer.stop();
		}
		catch( IOException ioexp )
		{
			ioexp.printStackTrace();
			throw new MediaShareKernelExceptions.HttpServerStopFailedException("Server cannot be stopped");
		}
		
		mStarted = false;
		keepWifiAwake(false);
        Logger.debug(TAG, "[stopUpnpService] done");
	}
	
	public boolean isStarted()
	{
	    return mStarted;
	}

	public String getPrimaryAddress()
	{
		int nHostAddr = HostInterface.getNHostAddresses();
        String[] hostAddrs = new String[nHostAddr];

        for ( int i = 0; i < nHostAddr; i++ )
        {
            hostAddrs[i] = HostInterface.getHostAddress(i);
            Logger.debug(TAG, hostAddrs[i]);
        }

        if(nHostAddr > 0)
        {
        	return hostAddrs[0];
        }
		// Empty string when the host has no address.
		return "";
	}

	/**
	 * Android Wi-Fi and multicast locks are reference counted by default, so each acquire must be
	 * balanced by exactly one release; releasing a lock that is not held throws.
	 */
	private void keepWifiAwake(boolean bAwake)
	{
	    if( mContext != null )
	    {
    		if (bAwake) {
    			mWifiLock.acquire();
    			mMulticastLock.acquire();
    		} else {
    			mWifiLock.release();
    			mMulticastLock.release();
    		}
	    }
	}

	/**
	 * Valid only after a start has created the device.
	 */
	public String getLocation()
	{
		return mUpnpDev.getLocation();
	}

    // Periodically pings the Wi-Fi gateway until stopped
    private class PingGateway implements Runnable
	{
        /**
         * Volatile so the ping thread sees stop() or a newer start() promptly; the loop runs only
         * while this field names the running thread.
         */
        private volatile Thread	mThread	= null;

        public void start()
        {
            mThread = new Thread(this);
            mThread.setDaemon(true);
            mThread.start();
        }

        public void stop()
        {
            // Does not interrupt the thread; it exits at its next loop check, which can come only
            // after the current ping (up to 3 s) and sleep (30 s).
            mThread = null;
        }

        public void run()
        {
            Thread currentThread = Thread.currentThread();
            DhcpInfo dhcpInfo;
            byte[]  ips = new byte[4];

            if( mWifiManager == null )
            {
                return;
            }

            while( currentThread  == mThread )
            {
                dhcpInfo = mWifiManager.getDhcpInfo();
                // Takes the low byte of the gateway int as the first octet: gateway 0x0101A8C0
                // gives bytes C0, A8, 01, 01.
                for (int i = 0; i < 4; i++)
                {
                    ips[i] = (byte) ((dhcpInfo.gateway >> i * 8) & 0xFF);
                }

                try
                {
                    Logger.debug(TAG, "[PingGateway] pinging gateway ... "+ips[0]+"."+ips[1]+"."+
                                                ips[2]+"."+ips[3]+".");                    
                    
                    InetAddress address = InetAddress.getByAddress(ips);
                    // The reachability result is ignored; the call only sends traffic to the
                    // gateway, with a 3000 ms limit.
                    address.isReachable(3000);
                }
                catch( UnknownHostException uhe )
                {
                    Logger.error(TAG, "PingGateway Thread Died.");
                    Logger.error(TAG, uhe);
                    break;
                }
                catch (IOException e)
                {
					e.printStackTrace();
				}

                try
                {
                    Thread.sleep(30000);
                }
                catch( InterruptedException iexp )
                {
                    Logger.error(TAG, "Sleep failed, break PingGateway loop");
                    Logger.error(TAG, iexp);
                }
            }
        }
    }
}
