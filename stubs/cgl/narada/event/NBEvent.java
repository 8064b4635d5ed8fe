package cgl.narada.event;

import java.io.Serializable;

/**
 * Stand-in for the publish/subscribe broker's event: a payload published on
 * a topic, with the properties that travel with it.
 */
public class NBEvent implements Serializable {
	public final String topic;
	public final int source;
	public boolean suppressRedistributionToSource;
	private byte[] payload;
	private EventProperties properties = new EventProperties();

	public NBEvent(String topic, int source, byte[] payload) {
		this.topic = topic;
		this.source = source;
		this.payload = payload;
	}

	public byte[] getContentPayload() {
		return payload;
	}

	public EventProperties getEventProperties() {
		return properties;
	}
}
