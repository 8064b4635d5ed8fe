/*
 * Tracks one flow across engines. The constructor gives each task a new id, picks an engine for it
 * by index and sends a type 1 event carrying the escaped task. As engines report back,
 * registerTaskHandle records each task's RequestHandler. Once every task has one, it sends a type
 * 3 "start" to all of them and wakes the threads waiting on the engine. registerTaskCompletion and
 * processHandlerEvent record ends and failures, which getStatus() turns into the flow's status.
 */
package cgl.hpsearch.engine;

import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.XMLString;
import cgl.hpsearch.engine.handlers.HandlerEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Runs one flow: sends each task to an engine, starts them all once every
 * one is registered, and follows their ends. Called under the engine's lock.
 */
public class FlowHandler {
	static Logger log = Logger.getLogger("FlowHandler");

	/**
	 * Set once every task has a handler; getStatus() reports 0 until then.
	 */
	public boolean started = false;

	private TaskSchedulerEngine engine;
	private String engineId;
	private String flowID;
	private Hashtable taskEngines = new Hashtable();
	// <taskId, engineId>
	private Hashtable taskHandlers = new Hashtable();
	// <taskId, requestHandlerId>
	private Hashtable taskStatus = new Hashtable();
	// <taskId, Integer> of the tasks that ended
	private int failure = 0;

	public FlowHandler(Vector tasks, String engineId, String flowID, TaskSchedulerEngine engine) {
		this.engine = engine;
		this.engineId = engineId;
		this.flowID = flowID;
		for (int i = 0; i < tasks.size(); i++) {
			// Task ids are created here, so the maps below hold only the ids this flow sent out.
			String taskId = UIDGenerator.getUID();
			String dest = engine.getEngine(i);
			taskEngines.put(taskId, dest);
			log.info("Task {" + taskId + "} of flow {" + flowID + "} to engine {" + dest + "}");
			send(1, taskId, dest, XMLString.format2Str((String) tasks.get(i)));
		}
	}

	private void send(int type, String handlerId, String dest, String message) {
		EngineEvent e = new EngineEvent();
		e.setEventType(type);
		e.setHandlerID(handlerId);
		e.setFlowID(flowID);
		e.setSourceEngineID(engineId);
		e.setDestinationEngineID(dest);
		e.setMessage(message);
		engine.sendTaskSchedulerEvent(e.toXML());
	}

	private void sendAction(String action, String exceptTaskId) {
		Enumeration e = taskHandlers.keys();
		while (e.hasMoreElements()) {
			String taskId = (String) e.nextElement();
			// Skips the excepted task and any task already ended. Passing an empty string, which
			// no generated UUID equals, sends the action to all tasks.
			if (!taskId.equals(exceptTaskId) && !taskStatus.containsKey(taskId))
				send(3, (String) taskHandlers.get(taskId), (String) taskEngines.get(taskId), action);
		}
	}

	public void registerTaskHandle(String taskId, String handlerId) {
		taskHandlers.put(taskId, handlerId);
		// The count is checked against the tasks sent, and a repeated registration of the same id
		// only overwrites its entry, so it is not counted twice.
		if (!started && taskHandlers.size() == taskEngines.size()) {
			started = true;
			sendAction("start", "");
			// The caller must hold the engine's monitor, or notifyAll() throws
			// IllegalMonitorStateException.
			engine.notifyAll();
		}
	}

	public void registerTaskCompletion(String taskId, int status) {
		// Only the first report for each task counts.
		if (taskStatus.containsKey(taskId))
			return;
		log.info("Task {" + taskId + "} ended: " + status);
		taskStatus.put(taskId, new Integer(status));
		// Statuses 5, 6 and 7 count as failures, and only the first failure is kept.
		if (failure == 0 && (status == 5 || status == 6 || status == 7))
			failure = status;
	}

	/** An error from one task abandons the others, and the flow takes its status. */
	public void processHandlerEvent(String taskId, HandlerEvent event) {
		// The reporting task is left out of the abandon, as are tasks that have already ended.
		if (failure == 0)
			failure = event.getStatus();
		sendAction("abandon", taskId);
	}

	public int getStatus() {
		if (!started)
			return 0;
		if (failure != 0)
			return failure;
		// With no failure, the status is 2 while some task has not ended and 4 once every task
		// has; for example, three tasks with two ended gives 2.
		return taskStatus.size() < taskEngines.size() ? 2 : 4;
	}
}
