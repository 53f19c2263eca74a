/*
 * Builds a device record from its UPnP description XML, fetched over HTTP from a location URL or
 * read from a supplied stream, and stamps it with an expiry of now plus max-age seconds.
 * Constructors set the max-age before parsing. The URL path first derives the base location used
 * to complete relative service URLs, then fetches, hands the stream to the stream parser and
 * closes it. Parsing reads direct children of the first device element: the friendly name, a UDN
 * that must equal the one supplied, and the service list, which fills the service map keyed by
 * type.
 */
package com.torletro.spark.upnp;

import com.torletro.spark.httpclient.SparkHttpClient;
import com.torletro.spark.httpclient.SparkHttpClientException;
import com.torletro.spark.upnp.UPnPExceptions.UPnPBadDescriptionUrlException;
import com.torletro.spark.upnp.UPnPExceptions.UPnPBadDeviceDescriptionException;
import com.torletro.spark.upnp.UPnPExceptions.UPnPException;
import com.torletro.spark.utilities.Logger;
import com.torletro.spark.utilities.MiscUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UPnPDeviceObject {
  private static final String TAG = "UPnPDeviceObject";
  /**
   * A later service with the same type replaces the earlier one.
   */
  private HashMap<String, UPnPService> mServices = new HashMap<String, UPnPService>();
  
  private String mUdn = null;
  private String mRootDeviceDescLocation = null;
  /**
   * Scheme, host and port up to and including the first path slash; set only by
   * setRootDeviceDescLocation(), so it stays null for devices built from a stream.
   */
  private String mRootDeviceBaseLocation = null;
  
  private String deviceType = null;
  private String friendlyName = null;
  private String manufacturer = null;
  private String manufacturerUrl = null;
  private String modelName = null;
  private String modelNumber = null;
  private String modelUrl = null;
  private String serialNumber = null;
  
  private int mMaxAge = 0;
  /**
   * Unix time in seconds at which the device expires; UPnPDeviceList keeps its list ordered by
   * this value.
   */
  private long mTimeoutUTC = 0;
  
  public UPnPDeviceObject(String udn, String location, int max_age) throws UPnPException {
    mUdn = udn;
    setMaxAge(max_age);
    parse(location);
  }
  
  public UPnPDeviceObject(String udn, InputStream is, int max_age) throws UPnPException {
    mUdn = udn;
    setMaxAge(max_age);
    parse(is);
  }
  
  public String getUdn() {
    return mUdn;
  }
  
  public void setUdn(String udn) {
    mUdn = udn;
  }
  
  public int getMaxAge() {
    return mMaxAge;
  }
  
  public void setMaxAge(int max_age) {
    mMaxAge = max_age;
    // Measured from the current time, so calling this again renews the expiry: now=1000 with
    // max_age=1800 gives 2800.
    mTimeoutUTC = MiscUtils.getCurrentUnixtime() + mMaxAge;
  }
  
  public long getTimeoutUtc() {
    return mTimeoutUTC;
  }
  
  public String getRootDeviceDescLocation() {
    return mRootDeviceDescLocation;
  }
  
  public void setRootDeviceDescLocation(String root_device_desc_location) {
    mRootDeviceDescLocation = root_device_desc_location;
    int pos = mRootDeviceDescLocation.indexOf('/', 8);
    if (pos < 0) {
      pos = mRootDeviceDescLocation.length();
    } else {
      pos++;
    }
    mRootDeviceBaseLocation = mRootDeviceDescLocation.substring(0, pos);
  }
  
  public String getDeviceType() {
    return deviceType;
  }
  
  public void setDeviceType(String device_type) {
    deviceType = device_type;
  }
  
  public String getFriendlyName() {
    return friendlyName;
  }
  
  public void setFriendlyName(String friendly_name) {
    friendlyName = friendly_name;
  }
  
  public UPnPService getUPnPService(String service_type) {
    return mServices.get(service_type);
  }
  
  public void removeService(String service_type) {
    mServices.remove(service_type);
  }
  
  private void parse(String rootDevDescLocation) throws UPnPException {
    setRootDeviceDescLocation(rootDevDescLocation);
    InputStream is;
    try {
      is = SparkHttpClient.sendGetRequestForStreamContent(mRootDeviceDescLocation);
    } catch (SparkHttpClientException e) {
      // Any HTTP client failure becomes a bad-URL exception; the stream exists only on success,
      // and the finally below closes it even when parsing throws.
      throw new UPnPBadDescriptionUrlException("cannot fetch description at " + mRootDeviceDescLocation);
    }
    try {
      parse(is);
    } finally {
      try {
        is.close();
      } catch (IOException ignored) {
      }
    }
  }
  
  private void parse(InputStream is) throws UPnPException {
    try {
      Logger.debug(TAG, "start getting and parsing description");
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // keep external entities of the remote description unresolved and bound entity expansion
      try {
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      } catch (ParserConfigurationException ignored) {
      }
      // Each feature is set separately and its failure ignored, so a parser lacking one still gets
      // the others.
      String[] noEntityFeatures = {
          "http://xml.org/sax/features/external-general-entities",
          "http://xml.org/sax/features/external-parameter-entities",
          "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
      for (String feature : noEntityFeatures) {
        try {
          factory.setFeature(feature, false);
        } catch (ParserConfigurationException ignored) {
        }
      }
      DocumentBuilder builder = factory.newDocumentBuilder() ;
      // Any entity or DTD the parser still asks for resolves to empty input instead of being
      // fetched.
      builder.setEntityResolver(new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });
      InputSource source = new InputSource(is) ;
      Document doc = builder.parse(source) ;
      Logger.debug(TAG, "end getting and parsing description");
      
      // getElementsByTagName returns document order, so this is the outermost device; only its
      // direct children are read, so embedded devices are not.
      Node root = doc.getElementsByTagName("device").item(0);
      NodeList childs = root.getChildNodes();
      int n = childs.getLength();
      for (int i=0; i<n; i++) {
        Node node = childs.item(i);
        if (node.getNodeName().equalsIgnoreCase("friendlyName")) {
          if (node.getChildNodes().getLength() > 0)
            setFriendlyName(node.getFirstChild().getNodeValue());
        } else if (node.getNodeName().equalsIgnoreCase("UDN")) {
          if (node.getChildNodes().getLength() > 0) {
            String s_udn = node.getFirstChild().getNodeValue();
            // The UDN comparison is case-sensitive, though element names are matched ignoring
            // case.
            if (!mUdn.equals(s_udn)) {
              throw new UPnPBadDeviceDescriptionException("urn is not match ssdp(" + mUdn + ") + desc(" + s_udn + ")");
            }
          }
        } else if (node.getNodeName().equalsIgnoreCase("serviceList")) {
          NodeList serviceList = node.getChildNodes();
          int m = serviceList.getLength();
          
          for (int j=0; j<m; j++) {
            UPnPService s = UPnPService.getService(serviceList.item(j), mRootDeviceBaseLocation);
            if (s != null) {
              mServices.put(s.getServiceType(), s);
            }
          }
        }
      }
    } catch (ParserConfigurationException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      throw new UPnPBadDeviceDescriptionException("bad description content");
    } catch (IOException e) {
      throw new UPnPBadDeviceDescriptionException("bad description content");
    }
  }
}
