/*
 * An engine's id, running-task count, host and broker host, sent as XML with each heartbeat. The
 * count is guarded by the object's lock, so threads can increment and decrement it while toXML
 * reads it. getFromString reads the child elements back by position, in the order toXML writes
 * them.
 */
package cgl.hpsearch.engine;

import cgl.hpsearch.common.XMLString;
import cgl.hpsearch.common.XPathEvaluator;

/**
 * What an engine tells the others about itself with each heartbeat.
 */
public class EngineHeartBeat {
	private String engineID = "";
	private int numTasks;
	private String host = "";
	private String brokerHost = "";

	public String getEngineID() {
		return engineID;
	}

	public void setEngineID(String engineID) {
		this.engineID = engineID;
	}

	public synchronized int getNumTasks() {
		return numTasks;
	}

	public synchronized void setNumTasks(int numTasks) {
		this.numTasks = numTasks;
	}

	public synchronized void incrementNumTasks() {
		numTasks++;
	}

	public synchronized void decrementNumTasks() {
		numTasks--;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getBrokerHost() {
		return brokerHost;
	}

	public void setBrokerHost(String brokerHost) {
		this.brokerHost = brokerHost;
	}

	public String toXML() {
		// getNumTasks() is called rather than reading the field, so the count is read under the
		// lock.
		return "<EngineHeartBeat><engineID>" + XMLString.format2Str(engineID) + "</engineID>"
				+ "<numTasks>" + getNumTasks() + "</numTasks>"
				+ "<host>" + XMLString.format2Str(host) + "</host>"
				+ "<brokerHost>" + XMLString.format2Str(brokerHost) + "</brokerHost></EngineHeartBeat>";
	}

	public static EngineHeartBeat getFromString(String xml) {
		// Positions 0 to 3 map to engineID, numTasks, host and brokerHost. If the XML does not
		// parse, the array is empty and v[0] throws.
		String[] v = new XPathEvaluator(xml).query("/EngineHeartBeat/*");
		EngineHeartBeat hb = new EngineHeartBeat();
		hb.setEngineID(v[0]);
		hb.setNumTasks(Integer.parseInt(v[1]));
		hb.setHost(v[2]);
		hb.setBrokerHost(v[3]);
		return hb;
	}
}
