/*
 * Starts the process: boots the settings, registers the shell and a TaskSchedulerEngine in
 * SystemObjects, and starts the engine before any script runs. With no arguments, each line of
 * standard input is evaluated as its own script in one shared scope, so definitions persist from
 * line to line. Otherwise each named file gets a fresh scope. Failures are printed and set the
 * exit code to 1, and the engine is stopped before exit.
 */
package cgl.hpsearch.shell;

import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.engine.TaskSchedulerEngine;
import cgl.hpsearch.shell.narada.PerfMetrics;
import cgl.hpsearch.shell.system.HRTimer;
import cgl.hpsearch.shell.system.LOG;
import cgl.hpsearch.shell.system.Props;
import cgl.hpsearch.shell.system.Sys;
import cgl.hpsearch.shell.system.WSDL;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * The script shell: runs each script file named, or statements read line by
 * line from standard input, with this node's engine running beside them.
 * Usage: java cgl.hpsearch.shell.ShellEngine [script.js ...]
 */
public class ShellEngine {
	static Logger log = Logger.getLogger("ShellEngine");

	/** A scope with the standard objects and the shell's script objects. */
	public Scriptable createNewScope() throws Exception {
		// initStandardObjects and defineClass need a Rhino Context entered on this thread, and the
		// finally exits it even when a class fails to define.
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects(null);
			// defineClass exposes each class as a constructor in the scope.
			ScriptableObject.defineClass(scope, Sys.class);
			ScriptableObject.defineClass(scope, Props.class);
			ScriptableObject.defineClass(scope, LOG.class);
			ScriptableObject.defineClass(scope, HRTimer.class);
			ScriptableObject.defineClass(scope, WSDL.class);
			ScriptableObject.defineClass(scope, PerfMetrics.class);
			return scope;
		} finally {
			Context.exit();
		}
	}

	public static void executeScript(Scriptable scope, Reader script) throws Exception {
		Context cx = Context.enter();
		try {
			// Errors report the source as "script" with lines counted from 1, and no security
			// domain is given.
			cx.evaluateReader(scope, script, "script", 1, null);
		} finally {
			Context.exit();
		}
	}

	/** Runs a script, printing its error; false when it failed. */
	private static boolean run(Scriptable scope, Reader script, String name) {
		try {
			executeScript(scope, script);
			return true;
		} catch (Throwable e) {
			// Catching Throwable keeps one failing line or file from ending the shell.
			System.err.println(name + ": " + e);
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		cgl.hpsearch.common.Sys.BootStrap();
		ShellEngine shell = new ShellEngine();
		SystemObjects.putReferenceToObject("CGL.HPSEARCH.SHELL", shell);
		TaskSchedulerEngine engine = new TaskSchedulerEngine();
		SystemObjects.putReferenceToObject("CGL.HPSEARCH.ENGINE", engine);
		engine.startEngine();

		boolean ok = true;
		if (args.length == 0) {
			Scriptable scope = shell.createNewScope();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			// Each line is evaluated alone, so a statement spread over several lines fails. The &=
			// keeps ok false after the first failure while later lines still run.
			while ((line = in.readLine()) != null)
				ok &= run(scope, new StringReader(line), "stdin");
		}
		for (int i = 0; i < args.length; i++) {
			log.info("Running " + args[i]);
			try {
				// A missing file makes the FileReader throw before run() is called, and that
				// failure is caught below.
				ok &= run(shell.createNewScope(), new FileReader(args[i]), args[i]);
			} catch (Exception e) {
				System.err.println(args[i] + ": " + e);
				ok = false;
			}
		}

		engine.stopEngine();
		// System.exit also ends any non-daemon threads the engine leaves behind.
		System.exit(ok ? 0 : 1);
	}
}
