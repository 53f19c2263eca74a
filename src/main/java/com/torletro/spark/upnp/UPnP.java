/*
 * Shared string constants: the XML tag names that UPnPDevice writes into its device description,
 * service-type URNs, the SSDP root-device target, and the request path names its HTTP handler
 * dispatches on.
 */
package com.torletro.spark.upnp;

/**
 * UPnPService Constants
 * */
public class UPnP {

    /**
     * Description Template Tags
     * */
    public static final String DESC_URL_BASE = "URLBase";

    /**
     * Element names for the device block; each wraps one value in the description XML, and the UDN
     * element carries the device uuid.
     */
    public static final String DESC_DEVICE = "device";
    public static final String DESC_DEVICE_TYPE = "deviceType";
    public static final String DESC_FRIENDLY_NAME = "friendlyName";
    public static final String DESC_MANUFACTURER = "manufacturer";
    public static final String DESC_MANUFACTURER_URL = "manufacturerURL";
    public static final String DESC_MODEL_DECRIPTION = "modelDescription";
    public static final String DESC_MODEL_NAME = "modelName";
    public static final String DESC_MODEL_NUMBER = "modelNumber";
    public static final String DESC_MODEL_URL = "modelURL";
    public static final String DESC_UDN = "UDN";

    public static final String DESC_SERVICE_LIST = "serviceList";
    public static final String DESC_SERVICE = "service";
    public static final String DESC_SERVICE_TYPE = "serviceType";
    public static final String DESC_SERVICE_ID = "serviceId";

    public static final String DESC_CONTROL_URL = "controlURL";
    public static final String DESC_EVENT_SUB_URL = "eventSubURL";
    public static final String DESC_SCPD_URL = "SCPDURL";

    public static final String UPNP_SERVICE_CONTENT_DIRECTORY = "urn:schemas-upnp-org:service:ContentDirectory:1";
    public static final String REMOTE_CONTROL = "urn:schemas-torletro-com:service:RemoteControl:1";

    /**
     * UPnPControlPoint treats a search target equal to this, or a null one, as matching every
     * notification type.
     */
    public static final String ROOT_DEVICE = "upnp:rootdevice";
    
    /**
     * Path names under the upnp commander; UPnPDevice answers these with device info, an empty
     * heartbeat reply or a disconnect, and any other name with the description XML.
     */
    public static final String DEVICEINFO_HANDLER_PREFIX = "get_device_info";
    public static final String DISCONNECT_HANDLER_PREFIX = "invoke_disconnect";
    public static final String HEARTBEAT_HANDLER_PREFIX = "heart_beat";
}
