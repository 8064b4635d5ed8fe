package com.vladium.utils.timing;

/**
 * Stand-in for the high-resolution timer library: hands out ITimers that
 * read System.nanoTime().
 */
public abstract class TimerFactory {
	public static ITimer newTimer() {
		return new ITimer() {
			private long started, stopped;

			public void start() {
				started = System.nanoTime();
			}

			public void stop() {
				stopped = System.nanoTime();
			}

			public void reset() {
				started = stopped = 0;
			}

			public double getDuration() {
				return (stopped - started) / 1000000.0;
			}
		};
	}
}
