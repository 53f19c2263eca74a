/*
 * Holds one service entry of a device description: its type, id and control, event and SCPD URLs.
 * getService() builds an entry from a service XML node, completing relative URLs against the
 * device's base location, and generateXmlString() writes an entry back out as a service element.
 */
package com.torletro.spark.upnp;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UPnPService {
  private String mServiceType = null;
  private String mServiceId = null;
  private String mControlUrl = null;
  private String mEventSubUrl = null;
  private String mScpdUrl = null;
  
  /**
   * Used only by getService(), which fills the fields through setters.
   */
  private UPnPService() {}
  
  public UPnPService(String service_type, String service_id, String control_url, String event_sub_url, String scpd_url) {
    mServiceType = service_type;
    mServiceId = service_id;
    mControlUrl = control_url;
    mEventSubUrl = event_sub_url;
    mScpdUrl = scpd_url;
  }
  
  public String getServiceType() {
    return mServiceType;
  }
  
  public void setServiceType(String service_type) {
    mServiceType = service_type;
  }
  
  public String getServiceId() {
    return mServiceId;
  }
  
  public void setServiceId(String service_id) {
    mServiceId = service_id;
  }
  
  public String getControlUrl() {
    return mControlUrl;
  }
  
  public void setControlUrl(String control_url) {
    mControlUrl = control_url;
  }
  
  public String getEventSubUrl() {
    return mEventSubUrl;
  }
  
  public void setEventSubUrl(String event_sub_Url) {
    mEventSubUrl = event_sub_Url;
  }
  
  public String getScpdUrl() {
    return mScpdUrl;
  }
  
  public void setScpdUrl(String scpd_url) {
    mScpdUrl = scpd_url;
  }
  
  /**
   * The event subscription URL is not written, null fields print as "null", and each child is
   * preceded by a tab with no line breaks.
   */
  public String generateXmlString() {
    StringBuffer sb = new StringBuffer();
    sb.append("<service>");
    sb.append("\t" + "<serviceType>" + mServiceType + "</serviceType>");
    sb.append("\t" + "<serviceId>" + mServiceId + "</serviceId>");
    sb.append("\t" + "<controlURL>" + mControlUrl + "</controlURL>");
    sb.append("\t" + "<SCPDURL>" + mScpdUrl + "</SCPDURL>");
    sb.append("</service>");
    return sb.toString();
  }
  
  public static UPnPService getService(Node node, String root_device_base_location) {
    // Any other node, including whitespace text between elements, yields null, which
    // UPnPDeviceObject skips.
    if (node.getNodeName().equalsIgnoreCase("service")) {
      UPnPService service = new UPnPService();
      NodeList childs = node.getChildNodes();
      int n  = childs.getLength();
      for (int i=0; i<n; i++) {
        Node child = childs.item(i);
        if (child.getNodeName().equalsIgnoreCase("serviceType")) {
          // Only the first child node's value is read; an empty element leaves the field null.
          if (child.getChildNodes().getLength() > 0)
            service.setServiceType(child.getFirstChild().getNodeValue());
        } else if (child.getNodeName().equalsIgnoreCase("serviceId")) {
          if (child.getChildNodes().getLength() > 0)
            service.setServiceId(child.getFirstChild().getNodeValue());
        } else if (child.getNodeName().equalsIgnoreCase("controlURL")) {
          if (child.getChildNodes().getLength() > 0)
            service.setControlUrl(getCompleteUrl(root_device_base_location, child.getFirstChild().getNodeValue()));
        } else if (child.getNodeName().equalsIgnoreCase("eventSubURL")) {
          if (child.getChildNodes().getLength() > 0)
            service.setEventSubUrl(getCompleteUrl(root_device_base_location, child.getFirstChild().getNodeValue()));
        } else if (child.getNodeName().equalsIgnoreCase("SCPDURL")) {
          if (child.getChildNodes().getLength() > 0)
            service.setScpdUrl(getCompleteUrl(root_device_base_location, child.getFirstChild().getNodeValue()));
        }
      }
      // Type, id and control URL must all be non-empty, otherwise the entry is dropped by
      // returning null; event and SCPD URLs are optional.
      if ((service.mServiceType != null && service.mServiceType.length() != 0) &&
          (service.mServiceId != null && service.mServiceId.length() != 0) &&
          (service.mControlUrl != null && service.mControlUrl.length() != 0)) {
        return service;
      }
    }
    return null;
  }
  
  private static String getCompleteUrl(String root_device_base_location, String orig_url) {
    if (orig_url.startsWith("http")) {
      return orig_url;
    } else if (orig_url.startsWith("/") && root_device_base_location != null
        && root_device_base_location.endsWith("/")) {
      return root_device_base_location + orig_url.substring(1);
    } else {
      return root_device_base_location + orig_url;
    }
  }
}
