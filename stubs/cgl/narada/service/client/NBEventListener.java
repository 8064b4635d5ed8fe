package cgl.narada.service.client;

import cgl.narada.event.NBEvent;

/**
 * Stand-in for the broker client's listener: called for each event on a
 * subscribed topic.
 */
public interface NBEventListener {
	void onEvent(NBEvent nbEvent);
}
