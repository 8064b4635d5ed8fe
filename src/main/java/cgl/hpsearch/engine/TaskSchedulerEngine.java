/*
 * Runs one workflow engine that shares a single broker topic with its peer engines and trades XML
 * EngineEvents with them. Events of type 5 (heartbeat) and 6 (exit) are handled from any engine.
 * Types 1–4 and 7 hand a task to another engine and carry registrations, control actions,
 * completions and handler events back to the engine that asked. CommLink publishes every outgoing
 * event and feeds each payload it receives into processEvent. startEngine must run before anything
 * is sent or stopEngine is called, because it creates the broker link. Public methods lock the
 * engine object, and the engines table has its own lock as well.
 */
package cgl.hpsearch.engine;

import cgl.hpsearch.common.SystemConstants;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.Timer;
import cgl.hpsearch.common.TimerExpiryListener;
import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.XMLString;
import cgl.hpsearch.engine.handlers.HandlerEvent;
import cgl.narada.event.NBEvent;
import cgl.narada.matching.Profile;
import cgl.narada.service.ServiceException;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventConsumer;
import cgl.narada.service.client.EventProducer;
import cgl.narada.service.client.NBEventListener;
import cgl.narada.service.client.SessionService;
import cgl.narada.service.qos.ProducerConstraints;

import com.vladium.utils.timing.ITimer;
import com.vladium.utils.timing.TimerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class TaskSchedulerEngine implements SystemConstants, TimerExpiryListener{
		static Logger log = Logger.getLogger("TSE");

		
		/**
		 * Random id made in the constructor. It is the source on every outgoing event, and
		 * processEvent uses it to drop this engine's own events when the broker echoes them back.
		 */
		private String engineId;
		
		/**
		 * Entries are added when a type 1 event arrives and removed in handlerFinished; case 3
		 * looks handlers up here.
		 */
		private Hashtable requestHandlerTable;
		// <requestHandlerId, requestHandler>
		
		private Hashtable flowHandlers;
		// <flowId, FlowHandler>
		
        private Hashtable engines;
        /* <engineId, EngineMetaData>
         * This is a collection of engines that are currently running.
         * We can obtain the No. of alive engines from this hashtable.
         * Based on this, invoke next RequestHandler.
         */
        
		private CommLink commLink; //to the broker
		
		/**
		 * Built once in startEngine; onTimerExpiry only refreshes its message before resending it.
		 */
		private EngineEvent heartBeatEvent;
		/**
		 * The task count goes up on each accepted type 1 event and down in handlerFinished, so
		 * every heartbeat reports the number of tasks currently running here.
		 */
		private EngineHeartBeat myHeartBeat;
		private Timer heartBeatTimer;

		/**
		 * If the host lookup fails, the heartbeat host stays unset but construction continues. The
		 * broker host comes from the same registry key that startEngine reads.
		 */
		public TaskSchedulerEngine(){
			engineId = UIDGenerator.getUID();
			engines = new Hashtable();
			requestHandlerTable = new Hashtable();
			flowHandlers = new Hashtable();
			myHeartBeat = new EngineHeartBeat();
			myHeartBeat.setEngineID(engineId);
			myHeartBeat.setNumTasks(0);
			try{
				myHeartBeat.setHost(InetAddress.getLocalHost().getHostName());
			} catch(UnknownHostException e){
				log.error("Engine Host unknown", e);
			}
			myHeartBeat.setBrokerHost(
							(String) SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_HOST")
							);
		}

		/**
		 * The port is stored as a string and parsed here. A missing or non-numeric port throws,
		 * which is logged as fatal and leaves commLink null.
		 */
		public synchronized void startEngine(){
			try {
				String hostname = (String) SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_HOST");
				int port = Integer.parseInt(
							(String) 
						SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_PORT")
						);
				
				log.info("Engine ID: " + engineId +"\nConnection on " + hostname);
				commLink = new CommLink(hostname, port, "niotcp");

				heartBeatEvent = new EngineEvent();
				heartBeatEvent.setEventType(5);
				// Empty handler, flow and destination fields are fine, because processEvent
				// handles heartbeats without checking the destination.
				heartBeatEvent.setHandlerID("");
				heartBeatEvent.setFlowID("");
				heartBeatEvent.setSourceEngineID(engineId);
				heartBeatEvent.setDestinationEngineID("");
				heartBeatEvent.setMessage(XMLString.format2Str(myHeartBeat.toXML()));
				String helloAll = heartBeatEvent.toXML();

				// The first heartbeat goes out at once, so peers register this engine before the
				// first timer tick.
				sendTaskSchedulerEvent(helloAll);
				
				// The key engineId comes back to onTimerExpiry, which tells this engine's own
				// timer apart from the peer timers keyed by their engine ids.
				heartBeatTimer = new Timer(10, this, engineId);
				heartBeatTimer.start();
			} catch (Exception e) {
					log.fatal("ServerStart", e);
			}
		}
		
		/**
		 *	Inform all engines of my departure, and halt.
		 */
		public synchronized void stopEngine(){
			EngineEvent tse = new EngineEvent();
			tse.setEventType(6);
			tse.setHandlerID("");
			tse.setFlowID("");
			tse.setSourceEngineID(engineId);
			tse.setDestinationEngineID("");
			tse.setMessage("");
			String goodBye = tse.toXML();
			
			sendTaskSchedulerEvent(goodBye);

			//wait for broker to pass it on, then halt
			try{
				Thread.sleep(3000);
			} catch(Exception e){}

			commLink.close();
			log.info("Halted");
		}
		
		/**
		 *	Handles an event received from the broker. Events sent by this engine
		 *	itself are ignored; heartbeats and exit notifications are processed from
		 *	any engine, everything else only when addressed to this engine.
		 */
		public synchronized void processEvent(Object o){
			String xmlCmd = (String) o;
			EngineEvent tse = EngineEvent.getEventFromString(xmlCmd);
			
			int event = tse.getEventType();
			String source = tse.getSourceEngineID();
			String dest = tse.getDestinationEngineID();
			String message = tse.getMessage();
			String handlerID = tse.getHandlerID();
			String flowId = tse.getFlowID();
			// The producer does not suppress redistribution to the source, so every event this
			// engine publishes comes back here and must be skipped.
			if(source.equals(engineId))
				return;

			if(event == 5){
				/* we need to add this engine to our pool of engines here
					if all goes well, this should be the first message from 
					a new engine. This means we need to start a timer for this engine.
					A timer expiry means the engine went away, so this timer is reset
					when a new heartbeat is read from this engine.
					We also have to be wary of duplicate HeartBeats
				 */
				EngineHeartBeat hb = null;
				// An empty message leaves hb null, and null is what reaches loadDataFromHeartBeat.
				if(!message.equals("")){
					hb = EngineHeartBeat.getFromString(XMLString.format2XML(message));
				}
				synchronized(engines){
					EngineMetaData metaData = (EngineMetaData) engines.get(source);
					log.debug("HEARTBEAT<" + source + ">");
					if(metaData == null){
						//we have a new engine here
						metaData = new EngineMetaData();
						metaData.loadDataFromHeartBeat(hb);
						// A peer's expiry period is six times this engine's own heartbeat period,
						// so if peers run this same code, several beats can be missed before the
						// peer is dropped.
						metaData.timer = new Timer(60, this, source);
						log.info("Registering Engine: " + source);
						engines.put(source, metaData);
						metaData.timer.start();
					} else {
						//this is a wakeful ping from this engine
						metaData.loadDataFromHeartBeat(hb);
						metaData.timer.reset();
					}
				}
			} else if(event == 6){
				log.info("Engine exit notification. Removing: " + source);
				synchronized(engines){
					// The timer is stopped as well, so the removed engine's timer does not fire
					// later.
					EngineMetaData m = (EngineMetaData) engines.remove(source);
					if(m != null)
						m.timer.stopTimer();
				}
			} else if(dest.equals(engineId)){
				switch(event){
					// Another engine asks this one to run a task. handlerID carries the task id
					// and a fresh local handler id is generated. The requester and flow are
					// recorded so that replies of types 2, 4 and 7 go back to them.
					case 1:
						try{
							message = XMLString.format2XML(message);
							
							String taskid = handlerID;
							
							String requestHandlerID = UIDGenerator.getUID();
							RequestHandler handler = new RequestHandler(message, taskid, requestHandlerID, this);
							
							handler.requestingEngineId =  source;
							handler.flowIDofComponent = flowId;
							
							log.info("RequestHandler Initialized");
							// The handler is stored before it starts, so a type 3 action aimed at
							// it can be found.
							requestHandlerTable.put(requestHandlerID, handler);
							
							myHeartBeat.incrementNumTasks();
							
							handler.start();
						} catch (Exception e) {
							log.error("processEvent#message",e);
						}
						break;
					// Reply to requestHandlerRegistered, which puts the remote handler id in
					// handlerID and the task id in message. The pair is registered with the local
					// flow.
					case 2:
						//all the parameters to this case are actually opposite They are prescribed
						//in the forward sense but we are inthe backward sense
						String taskID = message; // taskID actually rides on message param
						
						FlowHandler flowHandler = (FlowHandler) flowHandlers.get(flowId);
						if(flowHandler == null){
							log.error("#handle:TaskTable for flow {" + flowId + "} not found !!");
						} else {
							flowHandler.registerTaskHandle(taskID, handlerID);
						}
						break;
					// Control action for a handler running here, addressed by the id this engine
					// sent out in its type 2 reply.
					case 3:
						RequestHandler rh = (RequestHandler) requestHandlerTable.get(handlerID);
						if(rh == null){
							log.error("RequestHandler {" + handlerID + "} not found on engine {" + engineId + "}");
						} else {
							log.info("#control:Proceeding to handle request for RequestHandler {" + handlerID + "}");
							rh.handleAction(message);
						}
						break;
					case 4:
						// A non-numeric status throws NumberFormatException, which leaves
						// processEvent and is caught and logged in CommLink.onEvent.
						int completionStatus = Integer.parseInt(message);
						String completedTaskID = handlerID;
						FlowHandler fh = (FlowHandler) flowHandlers.get(flowId);
						if(fh == null){
							log.error("#activityStatus:TaskTable for flow {" + flowId + "} not found !!");
						} else {
							fh.registerTaskCompletion(completedTaskID, completionStatus);
						}
						break;
					// Only handler status 6 is passed on to the flow; status 5 is dropped and any
					// other status is only logged.
					case 7:
						HandlerEvent hEv = HandlerEvent.getFromXML(message);
						int handlerEventStatus = hEv.getStatus();
						if(handlerEventStatus == 6){
							FlowHandler flow = (FlowHandler) flowHandlers.get(flowId);
							log.error(hEv.getMessage());
							if(flow == null){
								log.error("#activityStatus:TaskTable for flow {" + flowId + "} not found !!");
							} else {
								log.debug("Handler Event for task: " + handlerID);
								flow.processHandlerEvent(handlerID, hEv);
							}
						} else if(handlerEventStatus == 5){
							// status 5 events are ignored
						} else {
							log.info(hEv.getMessage());
						}
						break;
					default:
						log.error("Invalid Request: " + event + ". Event dropped");
						break;
				}
			}
		}

		/**
		 * Answers a type 1 request. The local handler id goes in handlerID and the task id in
		 * message, which is the layout case 2 unpacks on the requesting engine.
		 */
		public synchronized void requestHandlerRegistered(RequestHandler rh){
			EngineEvent event = new EngineEvent();
			event.setEventType(2);
			event.setSourceEngineID(engineId);
			event.setDestinationEngineID(rh.requestingEngineId);
			String rhID = rh.getRequestHandlerId();
			event.setHandlerID(rhID);
			event.setMessage(rh.taskId);
			event.setFlowID(rh.flowIDofComponent);
			log.info("RequestHandler {" + rhID + "} assigned");
			sendTaskSchedulerEvent(event.toXML());
		}

		/**
		 * The key says which timer fired. This engine's own key means it is time to send a
		 * heartbeat with the current task count; any other key is a peer whose heartbeats stopped.
		 */
		public synchronized void onTimerExpiry(Object o){
			String s = (String) o;
			if(s.equals(engineId)){
				heartBeatEvent.setMessage(XMLString.format2Str(myHeartBeat.toXML()));
				sendTaskSchedulerEvent(heartBeatEvent.toXML());
				// Restarts the period so that heartbeats keep repeating.
				heartBeatTimer.reset();
			} else {
				log.warn("Missed HeartBeat, removing Engine: " + s);
				synchronized(engines){
					EngineMetaData m = (EngineMetaData) engines.remove(s);
					if(m != null)
						m.timer.stopTimer();
				}
			}
		}

		/**
		 * A second request with the same flowID replaces the earlier handler in the table.
		 */
		public synchronized FlowHandler processFlowRequest(Vector flowComponents, String flowID){
			FlowHandler flowHandler = new FlowHandler(flowComponents, engineId, flowID, this);
			flowHandlers.put(flowID, flowHandler);	
			return flowHandler;
		}

		/**
		 * wait releases the engine monitor, so events keep being processed meanwhile. The loop
		 * ends only after started is true and the thread is woken by a notify on this engine. An
		 * unknown flowID gives a NullPointerException.
		 */
		public synchronized void waitForFlowToStart(String flowID){
			FlowHandler flowHandler = (FlowHandler) flowHandlers.get(flowID);
			while(!flowHandler.started){
				try{
					wait();
				} catch (InterruptedException e){}
			}
		}

		/**
		 * Returns -1 when the flow is unknown.
		 */
		public synchronized int getFlowStatus(String flowID){
			FlowHandler flowHandler = (FlowHandler) flowHandlers.get(flowID);
			if(flowHandler == null){
				log.error("TaskTable for flow {" + flowID + "} not found !!" );
				return -1;
			} else {
				return flowHandler.getStatus();
			}
		}

		/**
		 * Sends type 4 with the task id in handlerID and the activity status as a decimal string,
		 * which case 4 parses back on the requesting engine.
		 */
		public synchronized void handlerFinished(RequestHandler rh){
			EngineEvent tse = new EngineEvent();
			tse.setEventType(4);
			tse.setSourceEngineID(engineId);
			tse.setDestinationEngineID(rh.requestingEngineId);
			tse.setHandlerID(rh.taskId);
			tse.setMessage(""+rh.getActivityStatus());
			tse.setFlowID(rh.flowIDofComponent);
			sendTaskSchedulerEvent(tse.toXML());
			//this current handler is no longer needed, remove its reference from table
			requestHandlerTable.remove(rh.id);
			
			myHeartBeat.decrementNumTasks();
		}

		/**
		 * Sends type 7 carrying the HandlerEvent XML, which case 7 parses on the requesting
		 * engine.
		 */
		public synchronized void sendEventMessage(HandlerEvent msg, RequestHandler _rh){
			EngineEvent tse = new EngineEvent();
			tse.setEventType(7);
			tse.setSourceEngineID(engineId);
			tse.setDestinationEngineID(_rh.requestingEngineId);
			tse.setFlowID(_rh.flowIDofComponent);
			tse.setMessage(msg.toXML());
			tse.setHandlerID(_rh.taskId);
			sendTaskSchedulerEvent(tse.toXML());
		}

		/**
		 * Write failures are only logged; the event is lost and the caller is not told.
		 */
		public synchronized void sendTaskSchedulerEvent(String event){
			try {
				commLink.write(event.getBytes());
			} catch (Exception e) {
				log.error("Error Writing message: ", e);
			}
		}

		/**
		 * Round-robin over the registered peers, which never include this engine because its own
		 * heartbeats are ignored. taskIndex 0 restarts at the first key. With 3 peers, indices
		 * 0,1,2,3 pick positions 0,1,2,0. lastEngine is static, so every engine instance shares
		 * it, and the key order follows the Hashtable.
		 */
		public synchronized String getEngine(int taskIndex){
			if(taskIndex == 0){
				lastEngine = 0;
			} else {
				lastEngine++;
				if(lastEngine > engines.size()-1){
					lastEngine = 0;
				}
			}
			Object[] engineList = engines.keySet().toArray();
			if(engineList.length == 0)
				throw new IllegalStateException("No other engine is registered to run the task");
			String retval = (String) engineList[lastEngine];
			System.out.println("*** Returning engine: " + lastEngine + " <"+ retval + ">");
			return retval;
		}

		static int lastEngine = 0;

		private synchronized void printWEE(int event, String source, String dest, String message, String handlerID, String flowId){
			System.out.println("%%%----------------");
			System.out.println("\tEvent: " + event);
			System.out.println("\tSource: "+source);
			System.out.println("\tDest: "+dest);
			System.out.println("\tMessage: "+message);
			System.out.println("\tHandlerID: "+handlerID);
			System.out.println("\tFlowID: "+flowId);
			System.out.println("-------------%%%");
		}

		/**
		 * Publishes and subscribes on one topic, so every engine receives every event and filters
		 * by source and destination in processEvent.
		 */
		private class CommLink implements SystemConstants, NBEventListener{
			Logger brokerLinkLog = Logger.getLogger("CommLink");

			private ClientService clientService;
			private EventConsumer consumer;
			private EventProducer producer;
			private ProducerConstraints producerConstraints;
			private Profile profile;
			private long messagesReceived;
			
			public CommLink(String hostName, int portNum, String transportType) throws Exception{
				int entityId = UIDGenerator.getIntId();
				Properties props = new Properties();
			    props.put("hostname", hostName);
   				props.put("portnum", (new Integer(portNum)).toString());

				brokerLinkLog.info("Connecting: {/CGL/WORKFLOWENGINE/COMMLINK}");
				ITimer timer = TimerFactory.newTimer();
				if(SystemObjects.PERF_MEASUREMENT){
					timer.start();
				}
			    
			    try {
				    clientService = SessionService.getClientService( entityId );

					clientService.initializeBrokerCommunications( props, transportType );

   					profile = clientService.createProfile( 1, "/CGL/WORKFLOWENGINE/COMMLINK" );
					consumer = clientService.createEventConsumer( this );
					consumer.subscribeTo(profile);

					producer = clientService.createEventProducer();
					// Set to false so that this engine's own events come back to it, which is why
					// processEvent checks the source.
					producer.setSuppressRedistributionToSource(false);
					producer.generateEventIdentifier(true);
					producer.setDisableTimestamp(false);
				} catch (Exception e){
					brokerLinkLog.error("Error: /CGL/WORKFLOWENGINE/COMMLINK", e);
				}

				if(SystemObjects.PERF_MEASUREMENT){
					timer.stop();
					SystemObjects.printTimingReading("[TSE]- /CGL/WORKFLOWENGINE/COMMLINK", timer.getDuration());
					timer.reset();
				}
			}

			/**
			 * Runs on the broker's callback thread. The payload is decoded with the platform
			 * default charset, matching getBytes in sendTaskSchedulerEvent.
			 */
			public void onEvent(NBEvent nbEvent){
				messagesReceived++;
				try {
					byte[] msg = nbEvent.getContentPayload();
					String message = new String(msg);
					processEvent(message);
				} catch (Exception e) {
					brokerLinkLog.error("Error reading bytes. ", e);
				}
			}
			/**
			 * Every event goes out as a new broker event on the shared topic.
			 */
			public synchronized void write(byte[] buf) {
				try{
			   		NBEvent nbEvent = producer.generateEvent( 1, 
                                         "/CGL/WORKFLOWENGINE/COMMLINK", 
                                        buf );
					producer.publishEvent(nbEvent);
				} catch (Exception e) {
					brokerLinkLog.error("Error writing bytes. ", e);
					e.printStackTrace();
				}
			}

			public void close(){
				try {
			        clientService.closeBrokerConnection();
        			clientService.terminateServices();
				} catch (ServiceException e) {
					log.error("Error closing COMMLINK: ", e);
				}
			}
		}
}
