package com.lanlaro.lite.util;

/**
 * Network state checks.
 */
public class NetworkUtils {

	// ---- sync ----

	// ---- cards ----
}
