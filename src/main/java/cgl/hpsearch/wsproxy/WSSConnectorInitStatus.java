package cgl.hpsearch.wsproxy;

/**
 * What WSSConnector.init answers: the instance id and its status.
 */
public class WSSConnectorInitStatus {
	public String id;
	public int status;

	public String serialize() {
		return "<WSSConnectorInitStatus><id>" + id + "</id><status>" + status + "</status></WSSConnectorInitStatus>";
	}
}
