package cgl.hpsearch.common;

/**
 * Calls its listener once when the given seconds pass without a reset(),
 * then waits until reset() arms it again. The listener is called without
 * holding this timer's lock.
 */
public class Timer extends Thread {
	private long period;
	private TimerExpiryListener listener;
	private Object tag;
	private long deadline;
	private boolean armed = true;
	private boolean stopped = false;

	public Timer(int seconds, TimerExpiryListener listener, Object tag) {
		this.period = seconds * 1000L;
		this.listener = listener;
		this.tag = tag;
		setDaemon(true);
	}

	public synchronized void start() {
		deadline = System.currentTimeMillis() + period;
		super.start();
	}

	public synchronized void reset() {
		deadline = System.currentTimeMillis() + period;
		armed = true;
		notifyAll();
	}

	public synchronized void stopTimer() {
		stopped = true;
		notifyAll();
	}

	private synchronized boolean waitForExpiry() throws InterruptedException {
		while (!stopped) {
			long left = deadline - System.currentTimeMillis();
			if (armed && left <= 0) {
				armed = false;
				return true;
			}
			wait(armed ? left : 0);
		}
		return false;
	}

	public void run() {
		try {
			while (waitForExpiry())
				listener.onTimerExpiry(tag);
		} catch (InterruptedException e) {
		}
	}
}
