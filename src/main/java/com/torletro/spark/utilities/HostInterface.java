package com.torletro.spark.utilities;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * IPv4 addresses of this host's network interfaces that are up, loopback left out. The system
 * property "spark.host.address" names the one address to use instead (runs and tests here set it
 * to 127.0.0.1).
 */
public class HostInterface {
    private static final String TAG = HostInterface.class.getSimpleName();
    public static final String HOST_ADDRESS_PROPERTY = "spark.host.address";

    private static List<String> getHostAddresses() {
        List<String> addresses = new ArrayList<String>();
        String given = System.getProperty(HOST_ADDRESS_PROPERTY);
        if (given != null && given.length() > 0) {
            addresses.add(given);
            return addresses;
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback())
                    continue;
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    if (addr instanceof Inet4Address)
                        addresses.add(addr.getHostAddress());
                }
            }
        } catch (Exception e) {
            Logger.warning(TAG, e);
        }
        return addresses;
    }

    public static int getNHostAddresses() {
        return getHostAddresses().size();
    }

    public static String getHostAddress(int n) {
        List<String> addresses = getHostAddresses();
        return n < addresses.size() ? addresses.get(n) : "";
    }
}
