/*
 * Lets scripts call web services as the JavaScript class WSDL. Setting the wsdl property, directly
 * or through the constructor's first argument, hands the URL to a SOAPClient for parsing. After
 * that, invoke calls an operation by name and show prints the client's description.
 */
package cgl.hpsearch.shell.system;

import cgl.hpsearch.common.SOAPClient;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class WSDL extends ScriptableObject 
{
	// create an instance of a logger object
	static Logger log = Logger.getLogger("WSDL");
	
	private String wsdlURL;
	private SOAPClient sc;
	
	public WSDL() {
		sc = new SOAPClient();
	}
	
	public static Scriptable jsConstructor(Context context, Object[] args, Function ctorObj, boolean inNewExpr) 
	{
		WSDL w = new WSDL();

		if(args.length != 0 && args[0] != Context.getUndefinedValue())
		{
			String url = Context.toString(args[0]);
			w.jsSet_wsdl(url);
		} 
		else
			w.wsdlURL = "";
		
		return w;
	}

	public String getClassName() 
	{
		return "WSDL";
	}
	
	public void jsSet_wsdl(String url) {
		this.wsdlURL = url;
		
		// parse the wsdl url
		boolean status = sc.setWSDL(wsdlURL);
		if(status)
			log.debug("Parsing successful");
		else
			log.warn("Parsing un-successful");
	}
	
	public String jsGet_wsdl() {
		return this.wsdlURL;
	}
	
	public static Object jsFunction_invoke(Context context, Scriptable thisObj , Object[] args , Function funObj)
	{
		WSDL w = (WSDL) thisObj;
		
		String function = (String) args[0];
		
		// Every argument after the operation name is converted with toString and passed in order,
		// so invoke("op", "a", "b") sends ["a", "b"].
		String[] params = new String[args.length-1];
		for(int i = 1; i<args.length; i++)
		{
			params[i-1] = args[i].toString();
		}
			
		try
		{
			Object[] result = w.sc.invoke(function, params);
			// No results give null, a single result is returned unwrapped, and two or more become
			// a JavaScript array. Exceptions from the call are logged and also give null.
			if(result.length == 0)
					return null;
			else if(result.length == 1)
					return result[0];
					
			return context.newArray(thisObj, result);
		}
		catch(Exception e)
		{
			log.error("", e);
		}
		
		return null;
	}
	
	public static void jsFunction_show(Context context, Scriptable thisObj , Object[] args , Function funObj)
	{
		WSDL w = (WSDL) thisObj;
		System.out.println(w.sc.show());
	}
}
