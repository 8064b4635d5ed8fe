/*
 * Tests the Rhino script shell: the Sys, Props, LOG and HRTimer objects that scripts see, and the
 * command-line entry point. Other test classes reuse run() to execute a script in a fresh scope
 * and read back its variable r, and write() and read() to make temporary files and drain a stream.
 */
package cgl.hpsearch.shell;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ShellEngineTest {

	/** Runs the script in a new scope of the shell and gives the value of its variable r. */
	public static String run(String script) throws Exception {
		Scriptable scope = new ShellEngine().createNewScope();
		// The prefix declares sys and r for every script; if the script never sets r,
		// Context.toString gives the string undefined.
		ShellEngine.executeScript(scope, new StringReader("var sys = new Sys(); var r;\n" + script));
		return Context.toString(ScriptableObject.getProperty(scope, "r"));
	}

	public static File write(String name, String text) throws Exception {
		File f = File.createTempFile(name, ".js");
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void sysGivesHostUUIDsXPathAndRunsOtherScripts() throws Exception {
		assertEquals("42", run("r = sys.test('41');"));
		assertEquals("x|y", run("r = sys.xpath('<a><name>x</name><name>y</name></a>', '//name').join('|');"));
		assertEquals("", run("r = sys.xpath('<a/>');"));
		assertEquals("true", run("r = sys.GenerateUUID() != sys.GenerateUUID() && sys.date.length > 0 && sys.getHostAddress().length > 0;"));
		File out = File.createTempFile("ran", ".txt");
		cgl.hpsearch.common.SystemObjects.putReferenceToObject("CGL.HPSEARCH.SHELL", new ShellEngine());
		File other = write("other", "var l = new LOG('" + out + "'); l.info('ran'); l.close();");
		run("sys.run('" + other + "');");
		assertTrue(new String(Files.readAllBytes(out.toPath())).endsWith("[ INFO] - ran\r\n"));
	}

	@Test
	public void propsKeepTypesThroughXML() throws Exception {
		// p.set('one') passes no value and the test expects that property to be left out of the
		// XML, while i, s and d keep their types through a round trip.
		String xml = run("var p = new Props(); p.set('i', 5); p.set('s', 'str'); p.set('d', 2.5); p.set('one');"
				+ "r = new Props(p.XMLize()).XMLize();");
		assertTrue(xml, xml.contains("name=\"i\" type=\"Integer\">5<"));
		assertTrue(xml, xml.contains("name=\"s\" type=\"String\">str<"));
		assertTrue(xml, xml.contains("name=\"d\" type=\"Double\">2.5<"));
		assertFalse(xml, xml.contains("one"));
		// Reading back, i and d are numbers, so c.get('i') + c.get('d') adds to 7.5 instead of
		// joining strings.
		assertEquals("number string 7.5", run("var q = new Props(new Props().XMLize()); q.set('i', 5); q.set('d', 2.5); q.set('s', 's');"
				+ "var c = new Props(q.XMLize()); r = typeof c.get('i') + ' ' + typeof c.get('s') + ' ' + (c.get('i') + c.get('d'));"));
	}

	@Test
	public void logAppendsTaggedLines() throws Exception {
		File f = File.createTempFile("shell", ".log");
		run("var l = new LOG('" + f + "'); l.debug('a'); l.info('b', 'c'); l.warn('d'); l.error('e'); l.fatal('f'); l.close();"
				+ "l = new LOG('" + f + "'); l.info('again'); l.close();");
		String log = new String(Files.readAllBytes(f.toPath()));
		// Splitting gives one piece more than there are markers, so 2 means each LOG wrote a
		// header and the second appended to the file.
		assertEquals(2, log.split("Logging started").length - 1);
		// Level tags are padded to five characters, extra arguments are joined by a space, and
		// lines end in CRLF on any platform.
		assertTrue(log, log.contains("[DEBUG] - a\r\n[ INFO] - b c\r\n[ WARN] - d\r\n[ERROR] - e\r\n[FATAL] - f\r\n"));
		assertTrue(log.endsWith("[ INFO] - again\r\n"));
	}

	@Test
	public void hrTimerMeasuresAndResets() throws Exception {
		assertEquals("true 0", run("var t = new HRTimer(); t.start(); java.lang.Thread.sleep(20); t.stop();"
				+ "var d = t.duration; t.reset(); r = (d >= 20) + ' ' + t.duration;"));
	}

	@Test
	public void shellRunsEachScriptAndFailsOnAnError() throws Exception {
		File good = write("good", "new Sys().println('good');");
		File bad = write("bad", "noSuchFunction();");
		File errors = File.createTempFile("err", ".txt");
		// A child JVM with the same class path runs the shell so its exit code can be checked: the
		// bad script must not stop the good one after it, yet the exit code is 1.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), ShellEngine.class.getName(),
				good.getPath(), bad.getPath(), good.getPath()).redirectError(errors).start();
		// stdout is drained before waitFor so the child cannot block on a full pipe.
		String out = read(p.getInputStream());
		assertEquals(1, p.waitFor());
		String err = new String(Files.readAllBytes(errors.toPath()));
		assertEquals("good\ngood\n", out);
		assertTrue(err, err.contains(bad.getPath() + ": ") && err.contains("noSuchFunction"));
	}

	public static String read(InputStream in) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			b.write(buf, 0, n);
		return b.toString();
	}
}
