package cgl.narada.service.client;

import cgl.narada.event.NBEvent;
import cgl.narada.matching.Profile;

import java.util.Vector;

/**
 * Stand-in for the broker client's consumer: hands the events of its topics
 * to its listener.
 */
public class EventConsumer {
	private ClientService client;
	private NBEventListener listener;
	private Vector topics = new Vector();

	EventConsumer(ClientService client, NBEventListener listener) {
		this.client = client;
		this.listener = listener;
	}

	public void subscribeTo(Profile profile) throws Exception {
		topics.add(profile.topic);
		client.subscribe(profile.topic);
	}

	void deliver(NBEvent event) {
		if (topics.contains(event.topic))
			listener.onEvent(event);
	}
}
