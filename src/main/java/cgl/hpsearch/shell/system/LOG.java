/*
 * Gives scripts a file logger as the JavaScript class LOG. The constructor opens the named file
 * for appending and writes a start banner. Each of debug, info, warn, error and fatal joins its
 * arguments, writes one tagged line and flushes at once. close releases the file stream, which is
 * the only state an instance holds.
 */
package cgl.hpsearch.shell.system;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class LOG extends ScriptableObject 
{
	static Logger log = Logger.getLogger("LOG");
	
	private FileOutputStream logFile;
	
	public LOG() { }

	public static Scriptable jsConstructor(Context context, Object[] args, Function ctorObj, boolean inNewExpr) 
	{
		LOG l = new LOG();
	
		// With no file name, or an undefined one, the constructor returns null instead of a LOG
		// object.
		if(args.length == 0 || args[0] == Context.getUndefinedValue())
				return null;
			
		try
		{
			File f = new File((String)args[0]);
			
			if(f.exists())
				log.warn("File: " + args[0] + " exists !." +
						 "\n New data will be appended to the " +
						 "end of the existing file !");
			
			// The true flag opens the file in append mode, so earlier content in an existing file
			// is kept and new lines follow it.
			l.logFile = new FileOutputStream((String)args[0], true);
			writeToLogFile(l.logFile, "\r\n\r\n--------- Logging started AT: " + new Date() + ":---------" );
		}
		catch(FileNotFoundException e)
		{
			log.error("", e); 
			return null;
		}
		
		return l;
	}

	public String getClassName() 
	{
		return "LOG";
	}
	
	/**
	 * Casts each argument to String and joins them with single spaces; trim drops the trailing
	 * space. For example, args "a" and "b" give "a b", and no arguments give an empty string.
	 */
	private static String arrayToString(Object[] data)
	{
		String stmt = "";
		
		for(int i = 0; i<data.length; i++)
			stmt = stmt + (String)data[i] + " ";
		
		return stmt.trim();
	}

	private static void writeToLogFile(OutputStream out, String stmt)
	{
		try
		{
			// Each entry ends with CR LF and is flushed right away, so lines reach the file as
			// they are written.
			out.write((stmt + "\r\n").getBytes());
			out.flush();
		}
		catch(IOException e)
		{
			log.error("", e);
		}
	}
	
	public static void jsFunction_close(Context context, Scriptable thisObj, Object[] args, Function funObj) 
	{
		LOG l = (LOG) thisObj;
		
		try
		{
			l.logFile.close();
		}
		catch(IOException e)
		{
			log.error("", e);
		}
	}
	

	public static void jsFunction_debug(Context context, Scriptable thisObj, Object[] args, Function funObj) 
	{
		LOG l = (LOG) thisObj;
		writeToLogFile(l.logFile, "[DEBUG] - " + arrayToString(args));
	}
	
	public static void jsFunction_info(Context context, Scriptable thisObj, Object[] args, Function funObj) 
	{
		LOG l = (LOG) thisObj;
		writeToLogFile(l.logFile, "[ INFO] - " + arrayToString(args));
	}
	
	public static void jsFunction_warn(Context context, Scriptable thisObj, Object[] args, Function funObj) 
	{
		LOG l = (LOG) thisObj;
		writeToLogFile(l.logFile, "[ WARN] - " + arrayToString(args));
	}
	
	public static void jsFunction_error(Context context, Scriptable thisObj, Object[] args, Function funObj) 
	{
		LOG l = (LOG) thisObj;
		writeToLogFile(l.logFile, "[ERROR] - " + arrayToString(args));
	}
	
	public static void jsFunction_fatal(Context context, Scriptable thisObj, Object[] args, Function funObj) 
	{
		LOG l = (LOG) thisObj;
		writeToLogFile(l.logFile, "[FATAL] - " + arrayToString(args));
	}
}
