package cgl.narada.service.client;

import cgl.narada.event.NBEvent;

/**
 * Stand-in for the broker client's producer: publishes events through its
 * client's connection.
 */
public class EventProducer {
	private ClientService client;
	private int entityId;
	private boolean suppress;

	EventProducer(ClientService client, int entityId) {
		this.client = client;
		this.entityId = entityId;
	}

	public void setSuppressRedistributionToSource(boolean suppress) {
		this.suppress = suppress;
	}

	/** Events are told apart by their connection here; nothing to set. */
	public void generateEventIdentifier(boolean generate) {
	}

	/** Events carry no timestamp here; nothing to set. */
	public void setDisableTimestamp(boolean disable) {
	}

	public NBEvent generateEvent(int type, String topic, byte[] payload) {
		NBEvent event = new NBEvent(topic, entityId, payload);
		event.suppressRedistributionToSource = suppress;
		return event;
	}

	public void publishEvent(NBEvent event) throws Exception {
		client.send(event);
	}
}
