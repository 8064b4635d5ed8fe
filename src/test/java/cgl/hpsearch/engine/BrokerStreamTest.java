/*
 * Tests, against a Broker run in this JVM, that NBNativeStreamHandler carries bytes over a topic,
 * that the StreamHandler task copies file sources to a file and to a topic, and that the scripted
 * PerfMetrics object reports the broker's node and links. The broker starts once per class on a
 * free port published through SystemObjects, which broker() reads to build niotcp URIs;
 * TaskSchedulerEngineTest reuses startBroker and the broker field.
 */
package cgl.hpsearch.engine;

import static org.junit.Assert.*;

import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.engine.URIBindings.NBNativeStreamHandler;
import cgl.hpsearch.shell.ShellEngineTest;
import cgl.narada.Broker;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BrokerStreamTest {
	static Broker broker;
	static String broker() {
		return "niotcp://localhost:" + SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_PORT");
	}

	/** Starts the broker stand-in on a free loopback port and points the settings at it. */
	@BeforeClass
	public static void startBroker() throws Exception {
		// Port 0 makes the system pick a free loopback port; closing the socket frees that number
		// for Broker to bind.
		ServerSocket free = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		free.close();
		broker = new Broker(free.getLocalPort());
		new Thread(broker).start();
		SystemObjects.putReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_HOST", "localhost");
		SystemObjects.putReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_PORT", "" + free.getLocalPort());
	}

	@AfterClass
	public static void stop() throws Exception {
		broker.close();
	}

	@Test
	public void topicCarriesBytesInOrderToTheEnd() throws Exception {
		// Both handlers exist before the first write, and read() drains until end of stream, so
		// the test expects the writer's close to end the reader's stream.
		NBNativeStreamHandler reader = new NBNativeStreamHandler(broker() + "/round");
		NBNativeStreamHandler writer = new NBNativeStreamHandler(broker() + "/round");
		writer.write("abc".getBytes());
		writer.write("xdefx".getBytes(), 1, 3);
		writer.write('g');
		writer.close();
		assertEquals("abcdefg", ShellEngineTest.read(reader.getInputStream()));
	}

	@Test
	public void streamHandlerCopiesEachComponent() throws Exception {
		File a = ShellEngineTest.write("stream", "to a file"), b = ShellEngineTest.write("stream", ""), c = ShellEngineTest.write("stream", "to a topic");
		NBNativeStreamHandler topic = new NBNativeStreamHandler(broker() + "/copy");
		String spec = "<stream><streamComponent><source>" + a.toURI() + "</source><dest>" + b.toURI() + "</dest></streamComponent>"
				+ "<streamComponent><source>" + c.toURI() + "</source><dest>" + broker() + "/copy</dest></streamComponent></stream>";
		assertEquals(4, Tasks.run("StreamHandler", spec));
		assertEquals("to a file", new String(Files.readAllBytes(b.toPath())));
		assertEquals("to a topic", ShellEngineTest.read(topic.getInputStream()));
		// An unparsable spec or, below, an unreachable broker must give status 5, against 4 for a
		// full copy.
		assertEquals(5, Tasks.run("StreamHandler", "<stream"));
		// a broker that cannot be reached fails the task
		assertEquals(5, Tasks.run("StreamHandler", spec.replace(broker(), "niotcp://localhost:1")));
	}

	@Test
	public void perfMetricsShowsTheBrokerAndItsLinks() throws Exception {
		// The script polls up to 50 times, 100 ms apart, until the first report lists a node.
		assertEquals("1 true true 0", ShellEngineTest.run("var pm = new PerfMetrics(); pm.startMonitoring(); var n = pm.getNodes();"
				+ "for (var i = 0; i < 50 && n.length == 0; i++) { java.lang.Thread.sleep(100); n = pm.getNodes(); }"
				+ "var links = pm.getLinks(n[0]); pm.printTree(); pm.stopMonitoring();"
				+ "r = n.length + ' ' + (links.length > 0) + ' ' + (pm.query('//link/@id').join() == links.join()) + ' ' + pm.getLinks('nope').length;"));
	}
}
