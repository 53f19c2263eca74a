package com.torletro.spark.upnp;

import com.torletro.http.server.AbsSimpleStringRequestHandler;
import com.torletro.http.server.CLHttpServer;
import com.torletro.http.server.HttpException;
import com.torletro.http.server.HttpRequest;
import com.torletro.spark.upnp.ssdp.SSDPDevice;
import com.torletro.spark.upnp.ssdp.SSDPMUSocket;
import com.torletro.spark.utilities.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * UPnPDevice Class
 * 
 * @see SSDPMUSocket
 */
public class UPnPDevice {
    private static final String TAG = "UPnPDevice";
    private static final String SSDP_SERVER_STRING = "UPnP/1.0 sparkdevice/1.0";
    
    /*--------------------------------------------------------------------------
     * UPnP related member
     *------------------------------------------------------------------------*/

    /** The SSDP device, it is used to response other's ssdp search or broadcast */
    private SSDPDevice mSsdpDevice = null;

    /** The friendly name that this device expose to clients */
    private String mFriendlyName = null;
    
    /** Http commander for a upnp device */
    private UPnPHttpCommander mUPnPHttpCommander = null;
    
    /** Callback interface for communicating the invoke disconnect is received */
    private IUPnPDeviceCallback mUPnPDeviceCallback = null;

    /** UPNP DEVICE UUID */
    private String mUUID = "";
    /** mServices 's key: service type; value: UPnPService */
    private HashMap<String, UPnPService> mServices = new HashMap<String, UPnPService>();

    /*--------------------------------------------------------------------------
     *  SSDP Constants
     *------------------------------------------------------------------------*/

    private static final String UPNP_DEV_COMMANDER_PREFIX = "upnp";
    
    private static final String DEVICE_TYPE = "urn:schemas-torletro-com:device:sparkdevice:1";
    private static final String MANUFACTURER = "ExampleVendor";
    private static final String MANUFACTURER_URL = "http://www.vendor.example";
    private static final String MODEL_DESCRIPTION = "MediaShare Description";
    private static final String MODEL_NAME = "MediaShare";
    private static final String MODEL_NUMBER = "1.0";
    private static final String MODEL_URL = "http://www.vendor.example/products/mediashare";

    /*--------------------------------------------------------------------------
     *  Device UPnP http commander
     *------------------------------------------------------------------------*/

    /* http commander constants */


    private static final String HTTP_SERVER_DESC_HANDLER_PREFIX = "desc.xml";

    /* local address */
    private String localAddress = "";

    /*--------------------------------------------------------------------------
     *  Token and address used for the disconnect request
     *------------------------------------------------------------------------*/
    private String mToken = "";
    private String mIPPort = "";

    /*--------------------------------------------------------------------------
     *  Current operational constants
     *------------------------------------------------------------------------*/
    private String descriptionUrlProto = null;
    private String descriptionUrlPostString = null;
    
    /*--------------------------------------------------------------------------
     *  Public method
     *------------------------------------------------------------------------*/

    /**
     * Constructor of creating the UPnPDevice
     * 
     * @param ssdpSocket
     *            The ssdp multicast socket that use to response
     * @param uuid
     *            The device uuid
     * @param friendlyName
     *            The device friendly name that is expose to public
     * @param aging
     *            The ssdp alive broadcast duration
     * @param serverInfo
     *            The server model name
     * @param useSSDP
     *            Use SSDP or not
     * @throws UPnPExceptions.UPnPException
     *            Init http server failed or some other exception
     */
    public UPnPDevice(SSDPMUSocket ssdpSocket,
                      CLHttpServer httpServer,
                      String uuid,
                      String friendlyName,
                      int aging,
                      String serverInfo,
                      boolean useSSDP,
                      IUPnPDeviceCallback upnpDeviceCb)
            throws UPnPExceptions.UPnPException {
        mUUID = uuid;
        localAddress = ssdpSocket.getLocalAddress().toString();
        
        // add UPnP http commander
        mUPnPHttpCommander = new UPnPHttpCommander(UPNP_DEV_COMMANDER_PREFIX);
        mUPnPHttpCommander.addHandler(HTTP_SERVER_DESC_HANDLER_PREFIX, new DescriptionHandler());
        mUPnPHttpCommander.addHandler(UPnP.DEVICEINFO_HANDLER_PREFIX, new DescriptionHandler());
        mUPnPHttpCommander.addHandler(UPnP.HEARTBEAT_HANDLER_PREFIX, new DescriptionHandler());
        mUPnPHttpCommander.addHandler(UPnP.DISCONNECT_HANDLER_PREFIX, new DescriptionHandler());
        httpServer.addCommander(UPNP_DEV_COMMANDER_PREFIX, mUPnPHttpCommander);

        // generate location; the placeholder host is replaced by the local address in getLocation()
        StringBuilder location = new StringBuilder();
        location.append("http://");
        location.append("abc" + ":");
        location.append(httpServer.getPort());
        location.append("/");
        location.append(UPNP_DEV_COMMANDER_PREFIX);
        location.append("/");
        location.append(HTTP_SERVER_DESC_HANDLER_PREFIX);

        setDescriptionUrl(location.toString());
        
        if (useSSDP) {
            // init ssdp
            String ssdpServerString = "Android/" + serverInfo + " " + SSDP_SERVER_STRING;
            mSsdpDevice = new SSDPDevice(ssdpSocket, uuid, location.toString(), aging, ssdpServerString);
        }
        mUPnPDeviceCallback = upnpDeviceCb;
        mFriendlyName = friendlyName;
    }
    
    /**
     * Constructor of creating the UPnPDevice
     * 
     * @param ssdpSocket
     *            The ssdp multicast socket that use to response
     * @param uuid
     *            The device uuid
     * @param friendlyName
     *            The device friendly name that is expose to public
     * @param aging
     *            The ssdp alive broadcast duration
     * @param serverInfo
     *            The server model name
     * @throws UPnPExceptions.UPnPException
     *            Init http server failed or some other exception
     */
    public UPnPDevice(SSDPMUSocket ssdpSocket,
                      CLHttpServer httpServer,
                      String uuid,
                      String friendlyName,
                      int aging,
                      String serverInfo)
            throws UPnPExceptions.UPnPException {
        this(
            ssdpSocket, httpServer, uuid, friendlyName, aging, serverInfo, 
            true /* use SSDP */,
            null /*upnp device callback*/ 
        );
    }


    /**
     * Start the UPnP device
     * 
     * @throws UPnPExceptions.UPnPSocketErrorException
     *             Start SSDP device error
     */
    public void start() throws UPnPExceptions.UPnPSocketErrorException {
        // start SSDP device
        if (mSsdpDevice != null) {
            mSsdpDevice.start();
        }
    }

    /**
     * Stop the UPnP device
     * 
     * @throws UPnPExceptions.UPnPSocketErrorException
     *             Stop SSDP device error
     */
    public void stop() throws UPnPExceptions.UPnPSocketErrorException {
        // stop SSDP device
        if (mSsdpDevice != null) {
            mSsdpDevice.stop();
        }
    }
    
    /**
     * Generate the device description xml
     * 
     * @return The generated device description xml
     */
    public String generateDeviceDescription(String baseUrl) {
        StringBuilder xmlContent = new StringBuilder();

        xmlContent.append("<?xml version=\"1.0\"?>\r\n");
        xmlContent.append("<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\r\n");
        
        // spec version
        xmlContent.append("<specVersion>\r\n");
        xmlContent.append("\t<major>1</major>\r\n");
        xmlContent.append("\t<minor>0</minor>\r\n");
        xmlContent.append("</specVersion>\r\n");
        
        xmlContent.append("<" + UPnP.DESC_URL_BASE + ">"+ baseUrl +"</" + UPnP.DESC_URL_BASE + ">\r\n");
        
        // upnp device
        xmlContent.append("<"+UPnP.DESC_DEVICE+">\r\n");
        
        // device type
        xmlContent.append("\t<"+UPnP.DESC_DEVICE_TYPE+">"+ DEVICE_TYPE +"</"+UPnP.DESC_DEVICE_TYPE+">\r\n");
        
        // friendly name
        xmlContent.append("\t<"+UPnP.DESC_FRIENDLY_NAME+">"+ mFriendlyName +"</"+UPnP.DESC_FRIENDLY_NAME+">\r\n");
        
        // manufacturer
        xmlContent.append("\t<"+UPnP.DESC_MANUFACTURER+">"+ MANUFACTURER +"</"+UPnP.DESC_MANUFACTURER+">\r\n");
        
        // manufacturer url
        xmlContent.append("\t<"+UPnP.DESC_MANUFACTURER_URL+">"+ MANUFACTURER_URL +"</"+UPnP.DESC_MANUFACTURER_URL+">\r\n");
        
        // model description
        xmlContent.append("\t<"+UPnP.DESC_MODEL_DECRIPTION+">"+ MODEL_DESCRIPTION +"</"+UPnP.DESC_MODEL_DECRIPTION+">\r\n");
        
        // model name
        xmlContent.append("\t<"+UPnP.DESC_MODEL_NAME+">"+ MODEL_NAME +"</"+UPnP.DESC_MODEL_NAME+">\r\n");
        
        // model number
        xmlContent.append("\t<"+UPnP.DESC_MODEL_NUMBER+">"+ MODEL_NUMBER +"</"+UPnP.DESC_MODEL_NUMBER+">\r\n");
        
        // model url
        xmlContent.append("\t<"+UPnP.DESC_MODEL_URL+">"+ MODEL_URL +"</"+UPnP.DESC_MODEL_URL+">\r\n");
        
        // udn
        xmlContent.append("\t<"+UPnP.DESC_UDN+">"+ mUUID +"</"+UPnP.DESC_UDN+">\r\n");
        
        // service list
        xmlContent.append(generateServiceListXml());
        
        // end of upnp device
        xmlContent.append("</"+UPnP.DESC_DEVICE+">\r\n");
        
        // end of root
        xmlContent.append("</root>\r\n");
        
        return xmlContent.toString();
    }

    /**
     * Set the token and ip:port used for the disconnect request
     * 
     * @param token
     * @param ipport
     */
    public void setToken(String token, String ipport) {
         mToken = token;
         mIPPort = ipport;
    }
    
    public String generateDeviceDescription2(String verb) {
        StringBuilder xmlContent = new StringBuilder();
        
        if(verb.equals(UPnP.DEVICEINFO_HANDLER_PREFIX)) {   
           xmlContent.append("{\"os\": \"" + "Android" + "\", ");
           xmlContent.append("\"model\": \"" + android.os.Build.MODEL + "\", ");
           xmlContent.append("\"vendor\": \"" + android.os.Build.MANUFACTURER + "\"}");
        } else if(verb.equals(UPnP.HEARTBEAT_HANDLER_PREFIX)){
            //do nothing
        } else if(verb.equals(UPnP.DISCONNECT_HANDLER_PREFIX)) {
            HttpClient httpClient = new DefaultHttpClient(); 
            String httpGetString = mIPPort + "/agent/disconnect?apiver=2.0&"+"token="+mToken;
            HttpGet httpGet = new HttpGet(httpGetString); 
            try { 
                httpClient.execute(httpGet);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            
            // Notify server thread that server is disconnected
            if(mUPnPDeviceCallback != null) {
                mUPnPDeviceCallback.notifyDisconnect();
            }
        }

        return xmlContent.toString();
    }
    
    private void addService(String serviceType,
            String serviceId,
            String controlUrl,
            String eventSubUrl,
            String scpdUrl) {
        UPnPService uPnPService = new UPnPService(serviceType, serviceId,
                                                  controlUrl, eventSubUrl, scpdUrl);
        addService(uPnPService);
    }

    /**
     * Add service to UPnPDevice
     * <p>
     * 
     * After call addService,user should call start&stop perform SSDP to public
     * its service.
     * 
     * @param uPnPService
     *            UPnPService object
     * 
     * @see #start()
     * @see #stop()
     * 
     */
    public void addService(UPnPService uPnPService) {
        Logger.debug(TAG, "[addService]");
        mServices.put(uPnPService.getServiceType(), uPnPService);
        
        // add service to ssdp device
        if(mSsdpDevice != null){
            mSsdpDevice.addService(uPnPService.getServiceType());
        }
    }

    /**
     * Remove one service
     * 
     * @param serviceType
     * 
     */
    private void removeService(String serviceType) {

    	// remove service from ssdp device
    	if(mSsdpDevice != null){
    	    mSsdpDevice.removeService(serviceType);
    	}
    	mServices.remove(serviceType);
    }

    private String generateServiceListXml() {
        
        //Return empty string when service list is empty
        Iterator<Map.Entry<String, UPnPService>> i = mServices.entrySet().iterator();
        
        if(!i.hasNext()){
            return "";
        }
        
        StringBuilder serviceListXml = new StringBuilder();
        serviceListXml.append("\t<" + UPnP.DESC_SERVICE_LIST + ">\r\n");
        while(i.hasNext()){
            
            final int indent = 2;
            
            Map.Entry<String, UPnPService> pairs = i.next();
            
            for(int j = indent ; j > 0 ; j--){
                serviceListXml.append("\t");
            }
            serviceListXml.append("<" + UPnP.DESC_SERVICE + ">\r\n");
            
            // service type
            for(int j = indent + 1; j > 0 ; j--){
                serviceListXml.append("\t");
            }
            serviceListXml.append("<"+UPnP.DESC_SERVICE_TYPE+">");
            serviceListXml.append(pairs.getValue().getServiceType());
            serviceListXml.append("</"+UPnP.DESC_SERVICE_TYPE+">\r\n");
            
            // service id
            for(int j = indent + 1; j > 0 ; j--){
                serviceListXml.append("\t");
            }
            serviceListXml.append("<"+UPnP.DESC_SERVICE_ID+">");
            serviceListXml.append(pairs.getValue().getServiceId());
            serviceListXml.append("</"+UPnP.DESC_SERVICE_ID+">\r\n");
            
            // control url
            for(int j = indent + 1; j > 0 ; j--){
                serviceListXml.append("\t");
            }
            serviceListXml.append("<"+UPnP.DESC_CONTROL_URL+">");
            serviceListXml.append(pairs.getValue().getControlUrl());
            serviceListXml.append("</"+UPnP.DESC_CONTROL_URL+">\r\n");
            
            // event sub url
            for(int j = indent + 1; j > 0 ; j--){
                serviceListXml.append("\t");
            }
            serviceListXml.append("<"+UPnP.DESC_EVENT_SUB_URL+">");
            serviceListXml.append((pairs.getValue().getEventSubUrl() != null)
            						? (pairs.getValue().getEventSubUrl())
            						: "");
            serviceListXml.append("</"+UPnP.DESC_EVENT_SUB_URL+">\r\n");
            
            // scpd url
            for(int j = indent + 1; j > 0 ; j--){
                serviceListXml.append("\t");
            }
            serviceListXml.append("<"+UPnP.DESC_SCPD_URL+">");
            serviceListXml.append((pairs.getValue().getScpdUrl() != null)
            						? (pairs.getValue().getScpdUrl())
            						: "");
            serviceListXml.append("</"+UPnP.DESC_SCPD_URL+">\r\n");
            
            for(int j = indent ; j > 0 ; j--){
                serviceListXml.append("\t");
            }
            serviceListXml.append("</" + UPnP.DESC_SERVICE + ">\r\n");
        }
        serviceListXml.append("\t</" + UPnP.DESC_SERVICE_LIST + ">\r\n"); 
        return serviceListXml.toString();
    }

    /**
     * separate description url into 2 parts:
     *   1. The first part is the protocol up to and including "://".
     *   2. The second part starts at the port colon (or the first "/" if there is none).
     * @param url description url
     */
    private void setDescriptionUrl(String url) {
      int index;

      int postHostIndex = url.indexOf("://") + 3;

      descriptionUrlProto = url.substring(0, postHostIndex);

      int colonIndex = url.indexOf(':', postHostIndex);
      if (colonIndex >= 0)
        index = colonIndex;
      else
        index = url.indexOf('/');

      descriptionUrlPostString = 
        url.substring(
                      (index < 0)
                      ?(url.length()) // the index is not found, so getting the whole url string
                      :(index)
                      );
    }
             
    private String getDescriptionUrl(String address) {
      String url = "";
      url += descriptionUrlProto;
      url += address;
      url += descriptionUrlPostString;
      return url;
    }
    
    public String getLocation() {
        return getDescriptionUrl(localAddress);
    }
    
    /*--------------------------------------------------------------------------
     * Inner Class
     *------------------------------------------------------------------------*/
    
    /**
     * UPnPDevice HttpCommander
     * */
    private class DescriptionHandler extends AbsSimpleStringRequestHandler {

        public DescriptionHandler() {
            super(null /* not contentType . enc. */);
        }

        @Override
        public String getRequestResponseString(HttpRequest request, String requestContent)
                throws HttpException.HttpStatusException {
            
            String prefix = request.getPrefixFromURI();
            
            if(prefix.equals(UPnP.DEVICEINFO_HANDLER_PREFIX) || 
               prefix.equals(UPnP.DISCONNECT_HANDLER_PREFIX) || 
               prefix.equals(UPnP.HEARTBEAT_HANDLER_PREFIX)){
                return generateDeviceDescription2(prefix);
            } else {
                return generateDeviceDescription(request.localRootUrl);
            }
        }
    }
    
}
