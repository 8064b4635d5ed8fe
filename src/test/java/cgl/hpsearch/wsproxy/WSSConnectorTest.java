/*
 * Tests the WSSConnector web service through an Axis SimpleAxisServer on a free loopback port,
 * calling it over SOAP with a SOAPClient built from its WSDL. It drives an UpperCaseService
 * instance through init, properties, its life cycle, exception listing and close, checks how
 * failures show in the status codes, and runs the SimpleWSHandler task against the same endpoint.
 * The integers asserted index ProxyWebService.SERVICE_STATUS, for example 4 RUNNING and 7 STOPPED.
 */
package cgl.hpsearch.wsproxy;

import static org.junit.Assert.*;

import cgl.hpsearch.common.SOAPClient;
import cgl.hpsearch.common.XPathEvaluator;
import cgl.hpsearch.engine.Tasks;
import cgl.hpsearch.shell.ShellEngineTest;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WSSConnectorTest {
	static SimpleAxisServer axis;
	static String wsdl;
	static SOAPClient client = new SOAPClient();

	@BeforeClass
	public static void startAxis() throws Exception {
		axis = new SimpleAxisServer();
		axis.setServerSocket(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
		axis.start(true);
		wsdl = "http://localhost:" + axis.getServerSocket().getLocalPort() + "/axis/services/WSSConnector?wsdl";
		assertTrue(client.setWSDL(wsdl));
	}

	@AfterClass
	public static void stopAxis() {
		axis.stop();
	}

	static Object call(String op, String[] params) throws Exception {
		Object[] result = client.invoke(op, params);
		// Void operations answer an empty array, which becomes null here.
		return result.length == 0 ? null : result[0];
	}

	static String init(String serviceClass, File in, File out) throws Exception {
		return (String) call("init", new String[] { "<ServiceSpecification><serviceID>up</serviceID><serviceClass>" + serviceClass
				+ "</serviceClass><input>" + in.toURI() + "</input><output>" + out.toURI() + "</output></ServiceSpecification>" });
	}

	@Test
	public void soapClientShowsOperationsAndConvertsTypes() throws Exception {
		assertTrue(client.show(), client.show().contains("start(ic_ID : string) : int\n"));
		assertTrue(client.show().contains("setProperty(ic_ID : string, name : string, value : string) : void\n"));
		// An unknown instance id gives 0, NO SUCH INSTANCE, rather than a SOAP fault; a client
		// with no WSDL set returns null from invoke.
		assertEquals(new Integer(0), call("start", new String[] { "none" }));
		assertEquals(0, client.invoke("setProperty", new String[] { "none", "a", "b" }).length);
		assertNull(new SOAPClient().invoke("start", new String[] { "none" }));
	}

	@Test
	public void wrappedServiceRunsThroughItsLifeCycle() throws Exception {
		File out = ShellEngineTest.write("wss", "");
		// init answers the serialized WSSConnectorInitStatus, so the id is taken from its id
		// element.
		String id = new XPathEvaluator(init(UpperCaseService.class.getName(), ShellEngineTest.write("wss", "hello"), out)).query("//id")[0];
		String[] ic = new String[] { id };
		call("setProperty", new String[] { id, "colour", "blue" });
		assertEquals("blue", call("getProperty", new String[] { id, "colour" }));
		assertEquals("INITIALIZED", call("getProperty", new String[] { id, "SERVICESTATUS" }));
		assertEquals(new Integer(4), call("start", ic));
		assertEquals(new Integer(5), call("suspend", ic));
		assertEquals("SUSPENDED", call("getProperty", new String[] { id, "SERVICESTATUS" }));
		assertEquals(new Integer(4), call("resume", ic));
		assertEquals(new Integer(7), call("terminate", ic));
		assertEquals("STOPPED", call("getProperty", new String[] { id, "SERVICESTATUS" }));
		// The output file may lag the calls, so the test waits up to 5 seconds for the five bytes
		// of HELLO.
		for (int i = 0; i < 50 && out.length() < 5; i++)
			Thread.sleep(100);
		assertEquals("HELLO", new String(Files.readAllBytes(out.toPath())));
		// Resuming a stopped service keeps 7 and lists pWS[up] NOT started as the only exception;
		// after close answers 1, the id is unknown.
		assertEquals(new Integer(7), call("resume", ic));
		assertEquals(Arrays.asList("pWS[up] NOT started"), Arrays.asList(client.invoke("listExceptions", ic)));
		assertEquals(new Integer(1), call("close", ic));
		assertEquals(new Integer(0), call("start", ic));
		assertEquals("NO SUCH INSTANCE", call("getProperty", new String[] { id, "SERVICESTATUS" }));
	}

	@Test
	public void failuresAreReported() throws Exception {
		File in = ShellEngineTest.write("wss", "x");
		// Malformed XML gives 1, SPECIFICATION UNREADABLE, and a class that cannot be loaded gives
		// 3, INITIALIZATION FAILED.
		assertEquals("1", new XPathEvaluator((String) call("init", new String[] { "<oops" })).query("//status")[0]);
		assertEquals("3", new XPathEvaluator(init("NoSuchService", in, ShellEngineTest.write("wss", ""))).query("//status")[0]);
		String id = new XPathEvaluator(init(UpperCaseService.class.getName(), in, ShellEngineTest.write("wss", ""))).query("//id")[0];
		call("setProperty", new String[] { id, "fail", "boom" });
		call("start", new String[] { id });
		// The failure comes from the service's processing after start returns, so the test polls
		// for FAILED before expecting boom as the only message.
		for (int i = 0; i < 50 && !"FAILED".equals(call("getProperty", new String[] { id, "SERVICESTATUS" })); i++)
			Thread.sleep(100);
		assertEquals(Arrays.asList("boom"), Arrays.asList(client.invoke("listExceptions", new String[] { id })));
	}

	@Test
	public void simpleWSHandlerCallsTheService() throws Exception {
		String spec = "<WSHandlerSpec><wsdl>" + wsdl + "</wsdl><operation>close</operation><parameters><param>x</param></parameters></WSHandlerSpec>";
		assertEquals(4, Tasks.run("SimpleWSHandler", spec));
		// A port bound and then closed has nothing listening, so fetching the WSDL fails and the
		// task ends with 6.
		ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		closed.close();
		assertEquals(6, Tasks.run("SimpleWSHandler", spec.replace(wsdl, "http://localhost:" + closed.getLocalPort() + "/none?wsdl")));
	}
}
