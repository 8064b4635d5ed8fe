package cgl.hpsearch.engine;

import static org.junit.Assert.*;

import cgl.hpsearch.engine.URIBindings.DBReadHandler;
import cgl.hpsearch.engine.URIBindings.NBNativeStreamHandler;
import cgl.hpsearch.shell.ShellEngineTest;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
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

	static int engineCount() {
		try {
			master.getEngine(0);
			return 1;
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0;
		}
	}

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

	static String dbSpec(String query, File dest) {
		return "<DBConnSpec><source>" + DB.replace("&", "&amp;") + "</source><query>" + query + "</query><dest>" + dest.toURI() + "</dest></DBConnSpec>";
	}

	@Test
	public void flowEndsWhenAllItsTasksEnd() throws Exception {
		File records = ShellEngineTest.write("records", ""), copy = ShellEngineTest.write("copy", "");
		assertEquals(4, runFlow("good", dbSpec("SELECT name FROM people ORDER BY id", records),
				ShellEngineTest.write("src", "copied").toURI().toString(), copy));
		String xml = new String(Files.readAllBytes(records.toPath()));
		assertEquals(xml, 4, xml.split("<record>").length);
		assertTrue(xml, xml.contains("<name>cy</name>"));
		assertEquals("copied", new String(Files.readAllBytes(copy.toPath())));
		assertEquals(-1, master.getFlowStatus("unknown"));
	}

	@Test(timeout = 60000)
	public void flowWithAFailingTaskTakesItsStatusAndAbandonsTheOthers() throws Exception {
		NBNativeStreamHandler silent = new NBNativeStreamHandler(BrokerStreamTest.broker() + "/silent");
		assertEquals(6, runFlow("bad", dbSpec("SELECT * FROM nowhere", ShellEngineTest.write("records", "")),
				BrokerStreamTest.broker() + "/silent", ShellEngineTest.write("copy", "")));
		// the abandoned copy closes its end of the topic, which ends the stream here
		assertEquals("", ShellEngineTest.read(silent.getInputStream()));
	}

	@Test
	public void readHandlerGivesRowsAsXML() throws Exception {
		DBReadHandler db = new DBReadHandler();
		db.Connect("localhost", 3306, "hpsearch_test", "hpsearch", "hpsearch");
		assertEquals(4, db.executeToString("SELECT * FROM people").split("<record>").length);
		assertNull(db.executeToString("SELECT * FROM nowhere"));
	}

	@Test
	public void workerExitRemovesIt() throws Exception {
		assertEquals(1, engineCount());
		worker.stopEngine();
		assertEquals(0, engineCount());
	}
}
