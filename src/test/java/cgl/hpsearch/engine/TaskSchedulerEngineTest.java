/*
 * Integration tests of TaskSchedulerEngine flows against the test database and an in-process
 * Broker: a database task feeding a stream task, a failing flow, a task abandoned while it runs,
 * DBReadHandler queries and a worker leaving. Setup refills the people table with ann, bob and cy,
 * starts the broker through BrokerStreamTest, then two engines, and waits up to 5 seconds for the
 * master to see an engine. Methods run in name order, which puts workerExitRemovesIt, the one that
 * stops the worker, last.
 */
package cgl.hpsearch.engine;

import static org.junit.Assert.*;

import cgl.hpsearch.common.XMLString;
import cgl.hpsearch.common.XPathEvaluator;
import cgl.hpsearch.engine.URIBindings.DBReadHandler;
import cgl.hpsearch.engine.URIBindings.NBNativeStreamHandler;
import cgl.hpsearch.shell.ShellEngineTest;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Two engines over the broker stand-in; the database is the MariaDB that .ci/run starts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TaskSchedulerEngineTest {
	static final String DB = "jdbc:mysql://localhost:3306/hpsearch_test?user=hpsearch&password=hpsearch";
	static TaskSchedulerEngine master, worker;

	@BeforeClass
	public static void start() throws Exception {
		Connection c = DriverManager.getConnection(DB);
		c.createStatement().execute("CREATE TABLE IF NOT EXISTS people (id INT PRIMARY KEY, name VARCHAR(40))");
		c.createStatement().execute("DELETE FROM people");
		PreparedStatement insert = c.prepareStatement("INSERT INTO people VALUES (?, ?)");
		String[] names = { "ann", "bob", "cy" };
		for (int i = 0; i < names.length; i++) {
			insert.setInt(1, i);
			insert.setString(2, names[i]);
			insert.execute();
		}
		c.close();
		BrokerStreamTest.startBroker();
		master = new TaskSchedulerEngine();
		master.startEngine();
		worker = new TaskSchedulerEngine();
		worker.startEngine();
		for (int i = 0; i < 50 && engineCount() == 0; i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception {
		master.stopEngine();
		BrokerStreamTest.broker.close();
	}

	/**
	 * Answers 1 when master.getEngine(0) returns and 0 when it throws IllegalStateException, which
	 * the tests read as whether the master knows an engine.
	 */
	static int engineCount() {
		try {
			master.getEngine(0);
			return 1;
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	/**
	 * Submits the two tasks as one flow and polls its status every 100 ms, up to 200 times, while
	 * it is 0 or 2; it answers the first other value, or the last one seen after 20 seconds. The
	 * tests read 4 as finished, 6 as failed and -1 as unknown.
	 */
	static int runFlow(String flowId, String dbSpec, String streamSource, File streamDest) throws Exception {
		Vector tasks = new Vector();
		tasks.add(Tasks.task("DBConnHandler", dbSpec));
		tasks.add(Tasks.task("StreamHandler", "<stream><streamComponent><source>" + streamSource + "</source><dest>"
				+ streamDest.toURI() + "</dest></streamComponent></stream>"));
		master.processFlowRequest(tasks, flowId);
		master.waitForFlowToStart(flowId);
		int status = 0;
		for (int i = 0; i < 200 && (status == 0 || status == 2); i++) {
			Thread.sleep(100);
			status = master.getFlowStatus(flowId);
		}
		return status;
	}

	static String dbSpec(String query, String dest) {
		// The URL and query are XML-escaped so that & and < survive as element text; dest goes in
		// unescaped.
		return "<DBConnSpec><source>" + XMLString.format2Str(DB) + "</source><query>" + XMLString.format2Str(query) + "</query><dest>" + dest + "</dest></DBConnSpec>";
	}

	/**
	 * The constant markup column and the all-NULL column check escaping: rows() must read back <&>
	 * for each row and an empty value for each NULL.
	 */
	static final String MARKUP = "SELECT name, '<&>' AS mark, NULL AS nothing FROM people ORDER BY id";

	/** The rows, which must parse, as "name mark [nothing]" for each. */
	static String rows(String xml) {
		XPathEvaluator x = new XPathEvaluator(xml);
		return String.join(",", x.query("//name")) + " " + String.join(",", x.query("//mark")) + " " + Arrays.asList(x.query("//nothing"));
	}

	@Test(timeout = 20000)
	public void taskAbandonedWhileItRunsEndsOnce() throws Exception {
		// Records every handlerFinished call; abandoning during the 2-second SLEEP query and then
		// waiting 5 seconds checks that the end is reported exactly once.
		final Vector ends = new Vector();
		RequestHandler rh = new RequestHandler(Tasks.task("DBConnHandler", dbSpec("SELECT SLEEP(2)", ShellEngineTest.write("slept", "").toURI().toString())),
				"task", "handler", new TaskSchedulerEngine() {
					public synchronized void handlerFinished(RequestHandler r) {
						ends.add(new Integer(r.getActivityStatus()));
					}
				});
		rh.requestingEngineId = "engine";
		rh.flowIDofComponent = "flow";
		rh.run();
		rh.handleAction("start");
		Thread.sleep(500);
		rh.handleAction("abandon");
		Thread.sleep(5000);
		assertEquals(1, ends.size());
	}

	@Test
	public void flowEndsWhenAllItsTasksEnd() throws Exception {
		// the records go through a broker topic, which the stream task copies to a file
		String topic = BrokerStreamTest.broker() + "/records";
		File copy = ShellEngineTest.write("copy", "");
		assertEquals(4, runFlow("good", dbSpec(MARKUP, topic), topic, copy));
		assertEquals("ann,bob,cy <&>,<&>,<&> [, , ]", rows(new String(Files.readAllBytes(copy.toPath()))));
		assertEquals(-1, master.getFlowStatus("unknown"));
	}

	@Test(timeout = 60000)
	public void flowWithAFailingTaskTakesItsStatusAndAbandonsTheOthers() throws Exception {
		NBNativeStreamHandler silent = new NBNativeStreamHandler(BrokerStreamTest.broker() + "/silent");
		// Selecting from a table that does not exist fails the database task, which must give the
		// whole flow status 6.
		assertEquals(6, runFlow("bad", dbSpec("SELECT * FROM nowhere", ShellEngineTest.write("records", "").toURI().toString()),
				BrokerStreamTest.broker() + "/silent", ShellEngineTest.write("copy", "")));
		// the abandoned copy closes its end of the topic, which ends the stream here
		assertEquals("", ShellEngineTest.read(silent.getInputStream()));
	}

	@Test(timeout = 20000)
	public void readHandlerGivesRowsAsXML() throws Exception {
		DBReadHandler db = new DBReadHandler();
		db.Connect("localhost", 3306, "hpsearch_test", "hpsearch", "hpsearch");
		assertEquals("ann,bob,cy <&>,<&>,<&> [, , ]", rows(db.executeToString(MARKUP)));
		// A failing query gives null from executeToString, and from executeToStream an empty
		// stream rather than an exception.
		assertNull(db.executeToString("SELECT * FROM nowhere"));
		db.executeToStream("SELECT * FROM nowhere");
		assertEquals("", ShellEngineTest.read(db.getInputStream()));
	}

	@Test
	public void workerExitRemovesIt() throws Exception {
		assertEquals(1, engineCount());
		worker.stopEngine();
		assertEquals(0, engineCount());
	}
}
