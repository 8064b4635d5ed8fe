/*
 * Carries one engine-to-engine message and converts it to and from XML. toXML writes the six
 * fields as child elements in a fixed order, with the strings escaped. getEventFromString reads
 * every child element back by position, so the two methods must keep the same field order. The
 * string fields start empty rather than null.
 */
package cgl.hpsearch.engine;

import cgl.hpsearch.common.XMLString;
import cgl.hpsearch.common.XPathEvaluator;

/**
 * A message between engines over the broker. Types: 1 run a task, 2 a
 * task's RequestHandler is registered, 3 an action for a RequestHandler,
 * 4 a task ended, 5 heartbeat, 6 engine exit, 7 a HandlerEvent from a task.
 */
public class EngineEvent {
	private int eventType;
	private String handlerID = "";
	private String flowID = "";
	private String sourceEngineID = "";
	private String destinationEngineID = "";
	private String message = "";

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public String getHandlerID() {
		return handlerID;
	}

	public void setHandlerID(String handlerID) {
		this.handlerID = handlerID;
	}

	public String getFlowID() {
		return flowID;
	}

	public void setFlowID(String flowID) {
		this.flowID = flowID;
	}

	public String getSourceEngineID() {
		return sourceEngineID;
	}

	public void setSourceEngineID(String sourceEngineID) {
		this.sourceEngineID = sourceEngineID;
	}

	public String getDestinationEngineID() {
		return destinationEngineID;
	}

	public void setDestinationEngineID(String destinationEngineID) {
		this.destinationEngineID = destinationEngineID;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String toXML() {
		// Every string is escaped, so a message that is itself XML, such as an escaped task,
		// travels as text. The parser removes one level of escaping when the event is read.
		return "<EngineEvent><eventType>" + eventType + "</eventType>"
				+ "<handlerID>" + XMLString.format2Str(handlerID) + "</handlerID>"
				+ "<flowID>" + XMLString.format2Str(flowID) + "</flowID>"
				+ "<sourceEngineID>" + XMLString.format2Str(sourceEngineID) + "</sourceEngineID>"
				+ "<destinationEngineID>" + XMLString.format2Str(destinationEngineID) + "</destinationEngineID>"
				+ "<message>" + XMLString.format2Str(message) + "</message></EngineEvent>";
	}

	public static EngineEvent getEventFromString(String xml) {
		// Values are taken by index in the order eventType, handlerID, flowID, source,
		// destination, message; an empty element yields an empty string. If the XML fails to
		// parse, the query returns no values and v[0] throws ArrayIndexOutOfBoundsException. A
		// non-numeric type throws NumberFormatException.
		String[] v = new XPathEvaluator(xml).query("/EngineEvent/*");
		EngineEvent e = new EngineEvent();
		e.setEventType(Integer.parseInt(v[0]));
		e.setHandlerID(v[1]);
		e.setFlowID(v[2]);
		e.setSourceEngineID(v[3]);
		e.setDestinationEngineID(v[4]);
		e.setMessage(v[5]);
		return e;
	}
}
