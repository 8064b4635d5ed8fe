package cgl.hpsearch.common.sync;

/**
 * Holds each thread at waitAt() until the given number have arrived.
 */
public class Barrier {
	private int remaining;

	public Barrier(int n) {
		remaining = n;
	}

	public synchronized void waitAt() {
		remaining--;
		notifyAll();
		while (remaining > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
	}
}
