/*
 * Wraps a high-resolution timer from the vladium timing library as the JavaScript class HRTimer,
 * with start, stop and reset functions and a read-only duration property.
 */
package cgl.hpsearch.shell.system;

import com.vladium.utils.timing.ITimer;
import com.vladium.utils.timing.TimerFactory;

import org.apache.log4j.Logger;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class HRTimer extends ScriptableObject 
{
	static Logger log = Logger.getLogger("HRTimer");
	
	private ITimer timer;
	
	public HRTimer() 
	{
		this.timer = TimerFactory.newTimer();
	}

	/**
	 * Rhino uses this static factory form for a script-side new; the arguments are ignored and
	 * each call yields a fresh timer.
	 */
	public static Scriptable jsConstructor(Context context, Object[] args, Function ctorObj, boolean inNewExpr) 
	{
		return new HRTimer();
	}

	public String getClassName() 
	{
		return "HRTimer";
	}
	
	public static void jsFunction_start(Context context, Scriptable thisObj, Object[] args, Function funObj)
	{
		HRTimer pt = (HRTimer) thisObj;
		pt.timer.start();
	}
	
	public static void jsFunction_stop(Context context, Scriptable thisObj, Object[] args, Function funObj)
	{
		HRTimer pt = (HRTimer) thisObj;
		pt.timer.stop();
	}
	
	public static void jsFunction_reset(Context context, Scriptable thisObj, Object[] args, Function funObj)
	{
		HRTimer pt = (HRTimer) thisObj;
		pt.timer.reset();
	}
	
	/**
	 * The jsGet_ prefix makes this readable from scripts as the duration property; it returns
	 * whatever the underlying timer reports.
	 */
	public double jsGet_duration()
	{
		return this.timer.getDuration();
	}
}
