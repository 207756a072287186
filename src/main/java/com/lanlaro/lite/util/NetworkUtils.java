/*
 * Answers connectivity questions from the system ConnectivityManager and finds a local IPv4
 * address by walking the JVM's network interfaces; the methods share no state and read current
 * values on every call.
 */
package com.lanlaro.lite.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network state checks.
 */
public class NetworkUtils {

	/** True when some network is connected. */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, so the null test must come
		// before isConnected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when the connected network is Wi-Fi. */
	@SuppressWarnings("deprecation")
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** This device's first non-loopback IPv4 address as text; null when it has none. */
	public static String getLocalAddress() throws SocketException {
		// Interfaces and their addresses are taken in enumeration order, and the first
		// non-loopback IPv4 address wins; IPv6 addresses are passed over, and a SocketException
		// from the enumeration reaches the caller.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
					return address.getHostAddress();
				}
			}
		}
		return null;
	}
}
