/*
 * Copies the broker.host and broker.port system properties into SystemObjects, with defaults of
 * localhost and 3045, and sets the perf.measurement flag. The synchronized booted flag makes every
 * call after the first do nothing.
 */
package cgl.hpsearch.common;

/**
 * Loads the settings into SystemObjects, once per process.
 */
public class Sys {
	private static boolean booted = false;

	public static synchronized void BootStrap() {
		if (booted)
			return;
		SystemObjects.putReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_HOST", System.getProperty("broker.host", "localhost"));
		SystemObjects.putReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_PORT", System.getProperty("broker.port", "3045"));
		SystemObjects.PERF_MEASUREMENT = Boolean.getBoolean("perf.measurement");
		booted = true;
	}
}
