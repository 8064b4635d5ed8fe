/*
 * Subscribes to the broker's performance topic and keeps the last report received for each node
 * id, each new report replacing the earlier one for that node. Queries rebuild a nodes document
 * from the stored reports on every call and run XPath over it, so results reflect what has arrived
 * so far. startReceivingEvents must succeed before stopReceivingEvents, which uses the client
 * service it creates.
 */
package cgl.hpsearch.shell.narada;

import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.XPathEvaluator;
import cgl.narada.event.NBEvent;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.NBEventListener;
import cgl.narada.service.client.SessionService;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Keeps the newest performance report of each broker node, as published on
 * the performance topic: <node id="HOST:PORT"><link id="ENTITY" sent="N" received="M"/>...</node>.
 * The tree is <nodes> around them.
 */
public class NBPerfData implements NBEventListener {
	static Logger log = Logger.getLogger("NBPerfData");

	public static final String PERF_TOPIC = "/NARADA/PERFORMANCE";

	private String host;
	private String port;
	private ClientService clientService;
	private Hashtable nodes = new Hashtable();
	// <nodeId, report>

	public NBPerfData(String host, String port) {
		this.host = host;
		this.port = port;
	}

	public boolean startReceivingEvents() {
		try {
			Properties props = new Properties();
			props.put("hostname", host);
			props.put("portnum", port);
			// The client id is a random positive int from UIDGenerator.
			clientService = SessionService.getClientService(UIDGenerator.getIntId());
			clientService.initializeBrokerCommunications(props, "niotcp");
			// Events published on PERF_TOPIC are delivered to onEvent().
			clientService.createEventConsumer(this).subscribeTo(clientService.createProfile(1, PERF_TOPIC));
			return true;
		} catch (Exception e) {
			log.error("Cannot receive performance data from " + host + ":" + port, e);
			return false;
		}
	}

	public boolean stopReceivingEvents() {
		try {
			clientService.closeBrokerConnection();
			clientService.terminateServices();
			return true;
		} catch (Exception e) {
			log.error("", e);
			return false;
		}
	}

	public void onEvent(NBEvent nbEvent) {
		// The payload is decoded with the platform's default charset.
		String report = new String(nbEvent.getContentPayload());
		String[] id = new XPathEvaluator(report).query("/node/@id");
		// A payload that does not parse, or whose root is not a node element with an id, gives no
		// match and is dropped without logging.
		if (id.length == 1)
			nodes.put(id[0], report);
	}

	private String tree() {
		StringBuffer tree = new StringBuffer("<nodes>");
		// Hashtable enumeration order is unspecified, so the order of nodes in the tree varies.
		// Reports are joined as raw text, so the tree parses only if each report is a well-formed
		// element with no XML declaration of its own.
		Enumeration e = nodes.elements();
		while (e.hasMoreElements())
			tree.append(e.nextElement());
		return tree.append("</nodes>").toString();
	}

	public void printTree() {
		System.out.println(tree());
	}

	public String[] getNodes() {
		return query("/nodes/node/@id");
	}

	public String[] getLinks(String nodeId) {
		String report = (String) nodes.get(nodeId);
		// Looks the node up directly rather than through the tree, so an unknown id gives an empty
		// array.
		return report == null ? new String[0] : new XPathEvaluator(report).query("/node/link/@id");
	}

	public String[] query(String xpath) {
		return new XPathEvaluator(tree()).query(xpath);
	}
}
