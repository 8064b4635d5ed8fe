/*
 * A process-wide static map from names to objects, backed by a Hashtable, together with a global
 * flag for performance timing and a helper that prints a labelled millisecond reading.
 */
package cgl.hpsearch.common;

import java.util.Hashtable;

/**
 * Registry of the objects and settings shared within this process.
 */
public class SystemObjects {
	public static boolean PERF_MEASUREMENT = false;

	private static Hashtable objects = new Hashtable();

	public static Object getReferenceToObject(String name) {
		return objects.get(name);
	}

	public static void putReferenceToObject(String name, Object o) {
		// Hashtable throws NullPointerException for a null name or a null object.
		objects.put(name, o);
	}

	public static void printTimingReading(String label, double ms) {
		System.out.println(label + " " + ms + " ms");
	}
}
