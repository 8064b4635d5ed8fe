/*
 * Exposes a TableOfValues as the JavaScript class Props. Scripts can seed it from an XML string
 * passed to the constructor, store values with set, read them with get and serialise the table
 * back with XMLize.
 */
package cgl.hpsearch.shell.system;

import cgl.hpsearch.common.TableOfValues;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class Props extends ScriptableObject 
{
	// create an instance of a logger object
	static Logger log = Logger.getLogger("Props");
	
	private TableOfValues propertiesTable ;
	
	public Props() {
		this.propertiesTable = new TableOfValues(); 
	}

	/**
	 * Without an argument, or with undefined, the table starts empty; otherwise the first argument
	 * is cast to String and handed to populate.
	 */
	public static Scriptable jsConstructor(Context context, Object[] args, Function ctorObj, boolean inNewExpr) 
	{
		Props p = new Props();
	
		if(args.length == 0 || args[0] == Context.getUndefinedValue())
				return p;
			
		String xml = (String)args[0];
		p.propertiesTable.populate(xml);
		
		return p;
	}

	public String getClassName() 
	{
		return "Props";
	}
	
	public static void jsFunction_set(Context context, Scriptable thisObj , Object[] args , Function funObj) 
	{
		// Calls with anything other than two arguments return at once and change nothing.
		if(args.length != 2) return;
		
	    String name = (String) args[0];
	    String classname = args[1].getClass().getName();
	    Props p = (Props) thisObj;
	    
	    // The Java class of the value chooses the stored type: Byte, Short and Integer are stored
	    // as Integer, String as String and Double as Double. Values of any other class are not
	    // stored.
	    if ( (classname.equals("java.lang.Byte")) || 
	    	 (classname.equals("java.lang.Short")) ||
	    	 (classname.equals("java.lang.Integer")) 
	    	 )
	    {
	    	log.debug("set{INT, " + args[1].toString() + "}");
	    	
	    	p.propertiesTable.set(name, 
				 				  new Integer(args[1].toString()));
	    }
	    else if (classname.equals("java.lang.String")) 
	    {
	    	log.debug("set{STRING, " + args[1].toString() + "}");
	    	
	    	p.propertiesTable.set(name, 
										  (String)args[1]);
	    } else if(classname.equals("java.lang.Double"))
	    {
	    	log.debug("set{DOUBLE, " + args[1].toString() + "}");
	    	
	    	p.propertiesTable.set(name, 
										  new Double(args[1].toString()));
	    }
	}
	
	public static Object jsFunction_get(Context context, Scriptable thisObj , Object[] args , Function funObj) 
	{	
		// Returns null unless exactly one argument, the property name, is given.
		if(args.length != 1) return null;
		String name = (String) args[0];
		
		Props p = (Props) thisObj;
		return p.propertiesTable.get(name);
	}
	
	public static String jsFunction_XMLize(Context context, Scriptable thisObj , Object[] args , Function funObj) 
	{	
		Props props = (Props) thisObj;
		return props.propertiesTable.toXML();
	}
}
