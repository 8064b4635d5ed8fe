package com.vladium.utils.timing;

/**
 * Stand-in for the high-resolution timer library: a stopwatch whose
 * duration is in milliseconds.
 */
public interface ITimer {
	void start();

	void stop();

	void reset();

	/** Milliseconds from start() to stop(). */
	double getDuration();
}
