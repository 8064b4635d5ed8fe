package cgl.hpsearch.engine;

import cgl.hpsearch.common.XPathEvaluator;
import cgl.hpsearch.engine.handlers.Handler;
import cgl.hpsearch.engine.handlers.HandlerEvent;

import org.apache.log4j.Logger;

/**
 * Runs one task on this engine: creates the Handler the task names, and
 * starts or abandons it as its flow asks.
 * A task: <task handler="CLASS">the handler's init XML, escaped as text</task>
 */
public class RequestHandler extends Thread {
	static Logger log = Logger.getLogger("RequestHandler");

	public String requestingEngineId;
	public String flowIDofComponent;
	public String taskId;
	public String id;

	private String taskXml;
	private TaskSchedulerEngine engine;
	private Handler handler;
	private int activityStatus = 0;
	private boolean finished = false;

	public RequestHandler(String taskXml, String taskId, String requestHandlerId, TaskSchedulerEngine engine) {
		this.taskXml = taskXml;
		this.taskId = taskId;
		this.id = requestHandlerId;
		this.engine = engine;
	}

	public String getRequestHandlerId() {
		return id;
	}

	public int getActivityStatus() {
		return activityStatus;
	}

	public void run() {
		try {
			XPathEvaluator task = new XPathEvaluator(taskXml);
			handler = (Handler) Class.forName(task.query("/task/@handler")[0]).newInstance();
			handler.setRequestHandler(this);
			handler.init(task.query("/task")[0]);
		} catch (Exception e) {
			log.error("Cannot create the handler of task " + taskId, e);
			handlerFinished(5);
		}
		engine.requestHandlerRegistered(this);
	}

	/** The handler runs and abandons on threads of its own, never the engine's. */
	public void handleAction(String action) {
		if (action.equals("start") && !finished) {
			new Thread(handler).start();
		} else if (action.equals("abandon")) {
			new Thread() {
				public void run() {
					handler.abandon();
				}
			}.start();
		}
	}

	public void handlerFinished(int status) {
		finished = true;
		activityStatus = status;
		if (status == 6)
			handler.notifyController();
		engine.handlerFinished(this);
	}

	public void notifyEngine(int status, String message) {
		engine.sendEventMessage(new HandlerEvent(status, message), this);
	}
}
