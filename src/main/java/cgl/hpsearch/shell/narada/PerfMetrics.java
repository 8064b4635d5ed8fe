/*
 * Exposes a performance-data store to Rhino scripts as the JavaScript class PerfMetrics. The
 * script-side constructor builds an NBPerfData for the broker host and port registered in
 * SystemObjects. The static jsFunction_ methods pass start and stop of event reception, tree
 * printing, and node, link and query lookups to that store. A per-instance monitoring flag makes a
 * repeated start or stop return early. Lookups return Java string arrays, which are wrapped as
 * JavaScript arrays in the caller's top-level scope.
 */
package cgl.hpsearch.shell.narada;

import cgl.hpsearch.common.SystemObjects;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class PerfMetrics extends ScriptableObject 
{
	static Logger log = Logger.getLogger("PerfMetrics");
	
	private NBPerfData perfDataStore;
	
	private boolean monitoring;
	
	/**
	 * Rhino calls this no-argument jsConstructor for each script-side new. The literal defaults
	 * are used only when a SystemObjects lookup throws. If the host lookup succeeds but the port
	 * lookup throws, the fetched host is kept with the default port.
	 */
	public void jsConstructor() {
		
		// retrieve the BrokerHost parameter to connect to a narada broker
		String hostname = "localhost";
		String port = "3045";
		
		try 
		{ 
			hostname = (String)SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_HOST");
			port = (String)SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL.BROKER_PORT");
		}
		catch (Exception e)
		{
			log.error("Unable to get BROKER_HOST/BROKER_PORT from SystemObjects", e);
		}
	  
		perfDataStore = new NBPerfData(hostname, port);
		monitoring = false;
	}

	public String getClassName() 
	{
		return "PerfMetrics";
	}

	public static void jsFunction_startMonitoring(Context context, Scriptable thisObj, Object[] args, Function funObj) 
	{
		PerfMetrics pm = (PerfMetrics)  thisObj;
		
		// already monitoring ... so no plz again ...
		if(true == pm.monitoring)
			return ;
		
		boolean result = pm.perfDataStore.startReceivingEvents();
		if(true == result)
			log.info("Monitoring Started");
		else
			log.error("Unable to start monitoring");
		
		pm.monitoring = true;
	}
	
	public static void jsFunction_stopMonitoring(Context context, Scriptable thisObj, Object[] args, Function funObj) 
	{
		PerfMetrics pm = (PerfMetrics)  thisObj;
		
		// already not monitoring ... so no plz again ...
		if(false == pm.monitoring)
			return ;
		
		boolean result = pm.perfDataStore.stopReceivingEvents();
		if(true == result)
			log.info("Monitoring Stopped");
		else
			log.error("Unable to stop monitoring");
		
		pm.monitoring = false;
	}
	
	public static void jsFunction_printTree(Context context, Scriptable thisObj, Object[] args, Function funObj) 
	{
		PerfMetrics pm = (PerfMetrics)  thisObj;
		pm.perfDataStore.printTree();
	}
	
	public static Object jsFunction_getNodes(Context context, Scriptable thisObj, Object[] args, Function funObj) 
	{
		PerfMetrics pm = (PerfMetrics)  thisObj;
		String[] result = pm.perfDataStore.getNodes();
		
		Context cx = Context.getCurrentContext();
		// Building the array in the top-level scope gives it the standard Array prototype, so
		// scripts can use length and indexing on the result.
		Scriptable scope = ScriptableObject.getTopLevelScope(thisObj);
		return cx.newArray(scope, result);
	}
	
	public static Object jsFunction_getLinks(Context context, Scriptable thisObj, Object[] args, Function funObj) 
	{
		PerfMetrics pm = (PerfMetrics)  thisObj;
		String nodeid = (String)args[0];
		String[] result = pm.perfDataStore.getLinks(nodeid);
		
		Context cx = Context.getCurrentContext();
		Scriptable scope = ScriptableObject.getTopLevelScope(thisObj);
		return cx.newArray(scope, result);
	}
	
	public static Object jsFunction_query(Context context, Scriptable thisObj, Object[] args, Function funObj)
	{
		PerfMetrics pm = (PerfMetrics)  thisObj;
		String query = (String)args[0];
		String[] results = pm.perfDataStore.query(query);
		
		Context cx = Context.getCurrentContext();
		Scriptable scope = ScriptableObject.getTopLevelScope(thisObj);
		return cx.newArray(scope, results);
	}
}
