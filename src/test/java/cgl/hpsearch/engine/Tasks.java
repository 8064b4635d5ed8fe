package cgl.hpsearch.engine;

import cgl.hpsearch.common.XMLString;

/** Runs one task through a RequestHandler as an engine runs it, and waits for its end. */
public class Tasks {
	public static String task(String handler, String spec) {
		return "<task handler=\"cgl.hpsearch.engine.handlers." + handler + "\">" + XMLString.format2Str(spec) + "</task>";
	}

	public static int run(String handler, String spec) throws Exception {
		RequestHandler rh = new RequestHandler(task(handler, spec), "task", "handler", new TaskSchedulerEngine());
		rh.requestingEngineId = "engine";
		rh.flowIDofComponent = "flow";
		rh.run();
		rh.handleAction("start");
		for (int i = 0; i < 200 && rh.getActivityStatus() == 0; i++)
			Thread.sleep(100);
		return rh.getActivityStatus();
	}
}
