/*
 * Shared static settings: location updates one minute (60,000 ms) apart, a distance threshold, a
 * log tag and a preferences name.
 */
package de.zalvidor.universe2goEN.global;

public class GlobalData {

	public static final long intervalBetweenLocations = 1000* 60;
	public static final float distanceBetweenLocations = 10000;
	public static final String LOG_PREFIX = "RDEBUG";
	public static final String GENERAL_PREFERENCES = "general_preferences";


}
