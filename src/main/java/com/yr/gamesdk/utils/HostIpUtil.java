/*
 * Walks the device's network interfaces and returns the first IPv4 address that is not loopback.
 */
package com.yr.gamesdk.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class HostIpUtil {

    /**
     * 本机的 IPv4 地址，没有时返回 null
     */
    public static String getHostIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // When getNetworkInterfaces finds no interfaces it can return null, and the null check
            // turns that into a null result.
            while (interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    // IPv6 and loopback addresses are skipped. The first match in enumeration
                    // order wins, so with both Wi-Fi and mobile up, that order decides which
                    // address comes back.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // A SocketException or any other failure is printed and then ends in null, the same
            // result as finding no address.
            e.printStackTrace();
        }
        return null;
    }
}
