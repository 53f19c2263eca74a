package com.torletro.http.server;

import java.io.IOException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
    public static interface HttpUtilsCallback {
        public void Execute();
    }

    public static String AppendParamToUrl(String url, String paramName, String paramValue) {
        if (paramName != null && paramName.length() > 0) {
            int queryPos = url.indexOf('?');
            if (queryPos < 0)
                url += "?";
            else
                url += "&";

            if (paramValue != null && paramValue.length() > 0)
                url += paramName + "=" + paramValue;
            else
                url += paramName;
        }
        return url;
    }

    /**
     * Blocks the calling thread, and any status other than 200 returns "", the same as an empty
     * body.
     */
    public static String GetHttpString(String urlString) throws ClientProtocolException,
            IOException, ParserConfigurationException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet get = new HttpGet(urlString);
        org.apache.http.HttpResponse response = httpClient.execute(get);

        if (response.getStatusLine().getStatusCode() == CLHttpStatus.HTTP_OK.code)
            return EntityUtils.toString(response.getEntity());
        else
            return "";
    }

    // return if the url start with "http://" or "https://" and have '/' from position 8
    public static boolean ValidateUrl(String str) {
        String lStr = str.toLowerCase(Locale.ENGLISH);
        if ((lStr.indexOf("http://") < 0 && lStr.indexOf("https://") < 0) || lStr.indexOf('/', 8) < 0)
            return false;
        return true;
    }

    /**
     * Return the host and port number of URL.
     */
    public static String[] getHostAddress(String str) {
        String uri[];
        if (str == null || str.length() == 0)
            return null;

        uri = new String[2];

        str = str.toLowerCase(Locale.ENGLISH);
        int pos = 0;
        if (str.indexOf("http://") == 0) {
            pos = 7;
        } else if (str.indexOf("https://") == 0) {
            pos = 8;
        }

        int slash = str.indexOf('/', pos);

        uri[0] = str.substring(pos, ((slash < 0) ? str.length() : slash));

        // ':' in the host field?
        int colon = uri[0].indexOf(':');
        if (colon >= 0) {
            uri[1] = uri[0].substring(colon + 1); // port
            uri[0] = uri[0].substring(0, colon); // host
        } else {
            uri[1] = (pos == 8) ? "443" : "80";
        }
        return uri;
    }

    public static String completeUrl(String host, String str) throws Exception {
        String lStr = str.toLowerCase(Locale.ENGLISH);
        if (lStr.indexOf("http://") < 0 && lStr.indexOf("https://") < 0) {
            if (host.length() == 0)
                throw new Exception("Target host is not given");
            if (host.indexOf("http://") < 0 && host.indexOf("https://") < 0)
                throw new Exception("Target host is not valid");

            if (host.indexOf('/', 8) >= 0 && str.indexOf('/') == 0)
                str = host + str.substring(1);
            else if (host.indexOf('/', 8) < 0 && str.indexOf('/') != 0)
                str = host + "/" + str;
            else
                str = host + str;
        }

        return str;
    }
}
