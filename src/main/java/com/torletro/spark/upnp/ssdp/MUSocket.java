/*
 * Wraps two multicast sockets that join the same SSDP group and interface: mMSocket carries
 * unicast and multicast sends and is read by receive(), and mListenSocket is bound to the group
 * port and read by lreceive(). Each constructor calls open(), which sets the group, interface and
 * socket fields that the send, receive, port and group accessors rely on. The local address that
 * picks the interface comes from the Wi-Fi connection when a Context is held, and otherwise from
 * the addresses of the interface already chosen. One send() overload does not use the shared
 * sockets: it creates and closes a socket for each message.
 */
package com.torletro.spark.upnp.ssdp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torletro.spark.utilities.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;

public class MUSocket {
    private static final java.lang.String TAG = "MUSocket";

    private InetSocketAddress mMulticastGroup = null;
    private MulticastSocket mMSocket = null;
    private MulticastSocket mListenSocket = null;
    private Object mMSocketLock = new Object();
    private NetworkInterface mMulticastIf = null;
    private Context mContext = null;


    /**
     * Sets the context before calling open so that getLocalAddress() can take the address from the
     * Wi-Fi connection.
     */
    public MUSocket(int port, java.lang.String multicastGroup, Context context) {
        if (context != null)
            this.mContext = context;

        open(getLocalAddress(), port, multicastGroup);
    }

    /**
     * Here open runs with the given interface address, so the context only affects later
     * getLocalAddress() calls.
     */
    public MUSocket(java.lang.String mif, int port, java.lang.String multicastGroup, Context context) {
        open(mif, port, multicastGroup);

        if (context != null)
            this.mContext = context;
    }

    public MUSocket(java.lang.String mif, int port, java.lang.String multicastGroup) {
        this(mif, port, multicastGroup, null /* context */);
    }

    /**
     * Releases both sockets when the object is garbage-collected; close() returns at once if
     * mMSocket was never created.
     */
    protected void finalize() {
        close();
    }

    public java.lang.String getLocalAddress() {
        if (this.mContext != null) {
            //Get IP by android.net.wifi.WifiManager
            return  getLocalAddressByWifiManager(this.mContext);
        }
        else {
            //Get IP by Java
            return getLocalAddressByJava();
        }
    }

    /**
     * The code reads the lowest byte of the int as the first octet, so 0x0101A8C0 becomes
     * 192.168.1.1. The mask after each shift drops sign bits, so octets above 127 still print as 0
     * to 255.
     */
    protected java.lang.String getLocalAddressByWifiManager(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        java.lang.String ip = java.lang.String.format(Locale.ENGLISH, "%d.%d.%d.%d",
                        (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
        Logger.error(TAG, "getLocalAddressByWifiManager get ip: " + ip);

        return ip;
    }

    /**
     * Returns the first address on the multicast interface of the same family as the group (IPv4
     * for an IPv4 group, IPv6 for an IPv6 one). It returns an empty string when the group or
     * interface field is not yet set or no address matches.
     */
    protected java.lang.String getLocalAddressByJava() {
        Logger.error(TAG,"getLocalAddressByJava!!");
        InetSocketAddress multicastGroup = mMulticastGroup;
        NetworkInterface mif = mMulticastIf;

        if (multicastGroup != null && mif != null) {
            InetAddress multicastAddr = multicastGroup.getAddress();

            for (Enumeration eni = mif.getInetAddresses();
                 eni.hasMoreElements();) {
                InetAddress ni = (InetAddress) eni.nextElement();

                if (multicastAddr instanceof Inet6Address &&
                        ni instanceof Inet6Address) {
                    return ni.getHostAddress();
                } else if (multicastAddr instanceof Inet4Address &&
                        ni instanceof Inet4Address) {
                    return ni.getHostAddress();
                }
            }
        }

        return "";
    }

    public int getLocalPort() {
        return mMSocket.getLocalPort();
    }

    public java.lang.String getMulticastGroup() {
        return mMulticastGroup.getAddress().getHostAddress();
    }


    /**
     * Resolves the group name, finds the interface that owns the given local address, then opens
     * both sockets on that interface.
     */
    public boolean open(InetAddress mif, int port, java.lang.String mge) {
        try {
            mMulticastGroup = new InetSocketAddress(InetAddress.getByName(mge), port);
            mMulticastIf = NetworkInterface.getByInetAddress(mif);

            // should set reusable for multicast socket
            mMSocket = new MulticastSocket((SocketAddress) null);
            mMSocket.setReuseAddress(true);
            mMSocket.joinGroup(mMulticastGroup, mMulticastIf);

            // Created unbound so SO_REUSEADDR is set before binding the wildcard address on the
            // group port, which lets other sockets on the host share that port.
            mListenSocket = new MulticastSocket((SocketAddress) null);
            mListenSocket.setReuseAddress(true);

            SocketAddress sa = new InetSocketAddress(port);
            mListenSocket.bind(sa);
            mListenSocket.joinGroup(mMulticastGroup, mMulticastIf);

        } catch (Exception e) {
            // The failure is only logged; fields assigned before the failing step keep their new
            // values.
            Logger.warning(TAG, e);
            return false;
        }

        return true;
    }

    /**
     * Resolves a literal address or host name and delegates; a resolution failure is logged and
     * reported as false.
     */
    public boolean open(java.lang.String mif, int port, java.lang.String mge) {
        try {
            return open(InetAddress.getByName(mif), port, mge);
        } catch (Exception e) {
            Logger.warning(TAG, e);
        }

        return false;
    }

    /**
     * Returns true when nothing was opened. Returns false on the first failing step; the remaining
     * group steps are then skipped, but both sockets are closed either way.
     */
    public boolean close() {
        Logger.debug(TAG,"[close]");

        if (mMSocket == null)
            return true;

        try {
            Logger.debug(TAG,"[close] mMSocket leaving group");
            mMSocket.leaveGroup(mMulticastGroup, mMulticastIf);

            Logger.debug(TAG,"[close] mMSocket closing socket");
            mMSocket.close();

            Logger.debug(TAG,"[close] mListenSocket leaving group");
            mListenSocket.leaveGroup(mMulticastGroup, mMulticastIf);

            Logger.debug(TAG,"[close] mListenSocket closing socket");
            mListenSocket.close();
        } catch (Exception ignored) {
            return false;
        } finally {
            // Closing an already closed socket has no effect, so this repeat on the normal path
            // does nothing more.
            mMSocket.close();
            // mListenSocket can be null when open failed before creating it.
            if (mListenSocket != null)
                mListenSocket.close();
        }

        Logger.debug(TAG,"[close] done");
        return true;

    }

    /**
     * Requires open to have created mMSocket; it reports only that socket's state, not
     * mListenSocket's.
     */
    public boolean isClosed() {
        return mMSocket.isClosed();
    }

    /**
     * Blocks on mMSocket until a datagram arrives; the packet length is set to the bytes received,
     * and bytes beyond SSDP.MAX_BUF (2048) are dropped. Any failure, including the socket being
     * closed while waiting, is logged and yields null.
     */
    public DatagramPacket receive() {
        byte[] buf = new byte[SSDP.MAX_BUF];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);

        try {
            Logger.debug(TAG,"[receive] socket receiving ...");
            mMSocket.receive(packet);
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return null;
        }

        Logger.debug(TAG,"[receive] returning datagram packet");
        return packet;
    }

    /**
     * Same as receive() but reads mListenSocket, the socket bound to the group port.
     */
    public DatagramPacket lreceive() {
        byte[] buf = new byte[SSDP.MAX_BUF];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);

        try {
            Logger.debug(TAG,"[lreceive] socket receiving ...");
            mListenSocket.receive(packet);
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return null;
        }

        Logger.debug(TAG,"[lreceive] returning datagram packet");
        return packet;
    }

    /**
     * Sends one datagram to the group through a socket made for this call and closed in finally.
     * With a source host and a positive port the socket is first bound there; otherwise the system
     * picks the local port. The text is encoded with the platform default charset.
     */
    public boolean send(java.lang.String stringData, java.lang.String source, int sourcePort) {
        MulticastSocket ms = null;
        try {
            if (source != null && sourcePort > 0) {
                ms = new MulticastSocket((SocketAddress) null);
                ms.bind(new InetSocketAddress(source, sourcePort));
            } else {
                ms = new MulticastSocket();
            }

            byte[] bytesdata = stringData.getBytes();
            DatagramPacket dp = new DatagramPacket(bytesdata, bytesdata.length, mMulticastGroup);
            ms.send(dp);
        } catch (Exception e) {
            Logger.warning(TAG, e);
            return false;
        } finally {
            if (ms != null)
                ms.close();
        }

        return true;
    }

    /**
     * Unicasts over the shared mMSocket, so a reply comes back to that socket's port, where
     * receive() can read it. On failure the local address and port are logged only while the
     * socket is still open.
     */
    public boolean send(java.lang.String target, int port, java.lang.String stringData)
    {
        try {
            InetAddress addr = InetAddress.getByName(target);
            byte[] bytesdata = stringData.getBytes();
            DatagramPacket dp = new DatagramPacket(bytesdata, bytesdata.length, addr, port);

            Logger.debug(TAG,"[send] socket sending ...");

            mMSocket.send(dp);
        } catch (Exception e) {
            if (!mMSocket.isClosed()) {
                Logger.warning(TAG,"addr = " + mMSocket.getLocalAddress().getHostName());
                Logger.warning(TAG,"port = " + mMSocket.getLocalPort());
            }
            Logger.warning(TAG, e);
            return false;
        }

        return true;
    }

    /**
     * Same as the unicast send() but aimed at a named group; an unresolvable name and an I/O
     * failure are logged separately, and both yield false.
     */
    public boolean msend(java.lang.String multicast_group, int port, java.lang.String stringData) {
        try {
            InetAddress addr = InetAddress.getByName(multicast_group);
            byte[] bytesdata = stringData.getBytes();

            DatagramPacket dp = new DatagramPacket(bytesdata, bytesdata.length, addr, port);

            Logger.debug(TAG,"[msend] socket msending ...");
            mMSocket.send(dp);
        } catch (UnknownHostException e) {
            Logger.warning(TAG,"multicast group = " + multicast_group);
            Logger.warning(TAG, e);
            return false;
        } catch (IOException e) {
            InetAddress addr = mMSocket.getLocalAddress();

            if (addr != null) {
                Logger.warning(TAG,"addr = " + addr.getHostName());
                Logger.warning(TAG,"port = " + mMSocket.getLocalPort());
            }
            Logger.warning(TAG, e);
            return false;
        }

        return true;
    }

}
