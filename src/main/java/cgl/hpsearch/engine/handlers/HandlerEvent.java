/*
 * The status and message a task's handler reports, with a null message stored as empty. toXML and
 * getFromXML write and read the two elements in the same order, and the message is escaped when
 * written.
 */
package cgl.hpsearch.engine.handlers;

import cgl.hpsearch.common.XMLString;
import cgl.hpsearch.common.XPathEvaluator;

/**
 * What a task tells the engine that runs its flow: a status and a message.
 */
public class HandlerEvent {
	private int status;
	private String message;

	public HandlerEvent(int status, String message) {
		this.status = status;
		this.message = message == null ? "" : message;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String toXML() {
		return "<HandlerEvent><status>" + status + "</status><message>" + XMLString.format2Str(message)
				+ "</message></HandlerEvent>";
	}

	public static HandlerEvent getFromXML(String xml) {
		String[] v = new XPathEvaluator(xml).query("/HandlerEvent/*");
		// If the XML does not parse, the array is empty and v[0] throws.
		return new HandlerEvent(Integer.parseInt(v[0]), v[1]);
	}
}
