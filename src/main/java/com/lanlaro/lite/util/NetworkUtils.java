package com.lanlaro.lite.util;

/**
 * Network state checks.
 */
public class NetworkUtils {

	// ---- sync ----

	/** True when some network is connected. */
	@SuppressWarnings("deprecation")
	public static boolean isNetworkAvailable(android.content.Context context) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** True when the connected network is Wi-Fi. */
	@SuppressWarnings("deprecation")
	public static boolean isWifiConnected(android.content.Context context) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == android.net.ConnectivityManager.TYPE_WIFI;
	}


	// ---- cards ----

	/** This device's first non-loopback IPv4 address as text; null when it has none. */
	public static String getLocalAddress() throws java.net.SocketException {
		for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
			for (java.net.InetAddress address : java.util.Collections.list(ni.getInetAddresses())) {
				if (!address.isLoopbackAddress() && address instanceof java.net.Inet4Address) {
					return address.getHostAddress();
				}
			}
		}
		return null;
	}
}
