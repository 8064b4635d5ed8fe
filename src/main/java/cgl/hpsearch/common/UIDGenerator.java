package cgl.hpsearch.common;

import java.security.SecureRandom;

import org.doomdark.uuid.UUIDGenerator;

/**
 * Unique identifiers for engines, handlers, flows and broker entities.
 */
public class UIDGenerator {
	private static SecureRandom random = new SecureRandom();

	public static String getUID() {
		return UUIDGenerator.getInstance().generateTimeBasedUUID().toString();
	}

	/** A random positive int, so that ids of other processes do not clash. */
	public static synchronized int getIntId() {
		return random.nextInt(Integer.MAX_VALUE);
	}
}
