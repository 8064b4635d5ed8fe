package cgl.hpsearch.engine;

import cgl.hpsearch.common.Timer;

/**
 * What an engine knows of another: its last heartbeat, and the timer that
 * removes it when its heartbeats stop.
 */
public class EngineMetaData {
	public Timer timer;
	private EngineHeartBeat heartBeat;

	/** An empty heartbeat (null) keeps what is known. */
	public void loadDataFromHeartBeat(EngineHeartBeat hb) {
		if (hb != null)
			heartBeat = hb;
	}
}
