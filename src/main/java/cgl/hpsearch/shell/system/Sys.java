/*
 * Bundles general helpers for shell scripts under the JavaScript class Sys: console output, UUID
 * generation, the local host address, the current date as a property, running another script file,
 * and XPath queries over an XML string. The class keeps no state of its own. run depends on the
 * ShellEngine registered in SystemObjects.
 */
package cgl.hpsearch.shell.system;

import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.XPathEvaluator;
import cgl.hpsearch.shell.ShellEngine;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.doomdark.uuid.UUIDGenerator;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Sys extends ScriptableObject 
{
	// create an instance of a logger object
	static Logger log = Logger.getLogger("Sys");
	
	public void jsConstructor() 
	{}

	public String getClassName() 
	{
		return "Sys";
	}
	
	/**
	 * Parses the first argument as an int, prints it and returns it plus one, so "4" prints
	 * "Recieved :4" and returns 5. Non-numeric input makes parseInt throw NumberFormatException.
	 */
	public static int jsFunction_test(Context context, Scriptable thisObj, Object[] args, Function funObj)
	{
		int x = Integer.parseInt(args[0].toString());
		
		System.out.println("Recieved :" + x);
		
		x++;
		args[0] = "" + x;
		
		return x;
	}

	public static String jsFunction_GenerateUUID(Context context, Scriptable thisObj, Object[] args, Function funObj) 
	{
		return UUIDGenerator.getInstance().generateTimeBasedUUID().toString();
	}
	
	public static String jsFunction_getHostAddress(Context context, Scriptable thisObj, Object[] args, Function funObj) 
	{
		// Falls back to "localhost" when the local host cannot be resolved.
		String result = "localhost";
		
		try
		{
			InetAddress addr = InetAddress.getLocalHost();
			result = addr.getHostAddress();
		} catch(UnknownHostException e){}
		
		return result;
	}
	
	// Print a string to out
	public static void jsFunction_print(Context context, Scriptable thisObj , Object[] args , Function funObj) 
	{
		if(args.length == 0 || args[0] == Context.getUndefinedValue())
			return;

		// A second argument equal to "ERR" sends the text to stderr; any other second argument, or
		// none, sends it to stdout.
		if(args.length > 1)
		{
			if( ((String)args[1]).equals("ERR") )
				System.err.print(args[0].toString());
			else
				System.out.print(args[0].toString());
		}
		else
			System.out.print(args[0].toString());
	}

	// Print a string and terminate by \n to out
	public static void jsFunction_println(Context context, Scriptable thisObj , Object[] args , Function funObj) 
	{
		if(args.length == 0 || args[0] == Context.getUndefinedValue())
			return;

		if(args.length > 1)
		{
			if( ((String)args[1]).equals("ERR") )
				System.err.println(args[0].toString());
			else
				System.out.println(args[0].toString());
		}
		else
			System.out.println(args[0].toString());
	}
	
	// Return the current date
	public String jsGet_date() 
	{
		return new Date().toString();
	}
	
	// Run another javascript file
	public static void jsFunction_run(Context context, Scriptable thisObj , Object[] args , Function funObj) 
	{
		Reader f = null;
		
		if(args.length == 0 || args[0] == Context.getUndefinedValue())
			return;
		
		try
		{
			String filename = (String) args[0]; 
			log.info("Loading File: " + filename);
			
			f = new InputStreamReader(new FileInputStream(filename));
			// The engine must already be registered under this key. The file runs in a scope the
			// engine creates, not in the caller's thisObj.
			ShellEngine s = (ShellEngine) SystemObjects.getReferenceToObject("CGL.HPSEARCH.SHELL");
			Scriptable scope = s.createNewScope();
			
			ShellEngine.executeScript(scope, f);
			f.close();
		}
		catch(Exception e)
		{
			log.error("", e);
			// The reader is closed on both the success and failure paths; any failure in reading
			// or running the script is only logged.
			try{ if(f != null) f.close(); } catch(IOException e1){}
		}
	}
	
	public static Object jsFunction_xpath(Context context, Scriptable thisObj , Object[] args , Function funObj)
	{
		// Anything other than exactly two defined arguments yields an empty string instead of an
		// array.
		if(args.length != 2 ||
		   args[0] == Context.getUndefinedValue() ||
		   args[1] == Context.getUndefinedValue()
		   )
			return "";
		
		String xmlString = (String) args[0];
		String xpathCmd = (String) args[1];
		
		
		XPathEvaluator xps = new XPathEvaluator(xmlString);
		String[] v = xps.query(xpathCmd);
		
		log.info("Retrieved " + v.length + " nodes");
		
		return context.newArray(thisObj, v);
	}
}
