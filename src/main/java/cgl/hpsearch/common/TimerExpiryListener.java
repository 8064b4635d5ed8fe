/*
 * The callback a Timer invokes with its tag when its period passes without a reset.
 */
package cgl.hpsearch.common;

public interface TimerExpiryListener {
	void onTimerExpiry(Object tag);
}
