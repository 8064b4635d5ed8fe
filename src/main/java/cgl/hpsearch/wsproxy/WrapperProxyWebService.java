/*
 * Base class for proxy services whose work runs on a thread of its own, with subclasses supplying
 * process() and initService(). startService creates and starts that thread. stopService,
 * suspendService and resumeService set status codes 7, 5 and 4, and update the serviceThread field
 * and the threadSuspended flag under this object's lock. run() calls process(), passes any
 * exception to handleException, records the elapsed time when PERF_MEASUREMENT is on, and then
 * calls cleanup().
 */
package cgl.hpsearch.wsproxy;

import cgl.hpsearch.common.SystemObjects;

import com.vladium.utils.timing.ITimer;
import com.vladium.utils.timing.TimerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class WrapperProxyWebService
    extends ProxyWebService implements Runnable
{
    private Thread serviceThread = null;
    private boolean threadSuspended;
    private long interval;
    private ITimer timer;

    public WrapperProxyWebService()
    {
        threadSuspended = false;
        try {
            // Reads the "interval" property while still in the constructor; if it is missing or
            // not numeric, the interval falls back to 1.
            interval = Integer.parseInt(getProperty("interval"));
        } catch ( Exception e) {
            interval = 1;
        }
    }

    /* The real service start mechanism starts here ! */
    public synchronized void startService() throws Exception
    {
        if (serviceThread == null) {
            serviceThread = new Thread(this);
            // Status 4 is set before the thread is started, so it is already visible when run()
            // begins.
            setStatus(4);
            log.debug("Result = "+getStatus());
            if(serviceThread == null )
                System.out.println("ServiceThread is null in start()");
            serviceThread.start();
        } else
            throw new Exception("pWS[" + serviceName + "] Already started");
    }

    public synchronized void stopService() throws Exception
    {
        if (serviceThread != null) {
            // Clearing the field does not end the running thread, but it does let startService
            // create a new one. notify() wakes one thread waiting on this object's monitor.
            serviceThread = null;
            setStatus(7);
            log.debug("Result = "+getStatus());
            notify();
        } else
            throw new Exception("pWS[" + serviceName + "] Already stopped OR service not created");
    }

    public synchronized void suspendService() throws Exception
    {
        if (serviceThread != null) {
            // Suspending twice keeps the flag true, and status 5 is set again either way.
            if (!threadSuspended) {
                threadSuspended = true;
            }
            setStatus(5);
            log.debug("Result = "+getStatus());
        } else
            throw new Exception("pWS[" + serviceName + "] NOT started");
    }

    public synchronized void resumeService() throws Exception
    {
        if (serviceThread != null) {
            // Resume acts only on a suspended service; otherwise it just logs the current status.
            if (threadSuspended) {
                setStatus(4);
                threadSuspended = false;
                notify();
            }
            log.debug("Result = "+getStatus());
        } else
            throw new Exception("pWS[" + serviceName + "] NOT started");
    }

    public abstract void process() throws Exception;

    public abstract void initService(InputStream[] in, OutputStream[] out) ;

    public String[] Exceptions() {
        return new String[0];
    }

    /*The skeleton for the service to run is here !*/
    public final void run()
    {
        if (SystemObjects.PERF_MEASUREMENT) {
            // Each run builds its own timer, separate from the connector's shared one.
            timer = TimerFactory.newTimer();
            timer.start();
        }
        try {
            process();
        } catch (Exception e) {
            // A failing process() still reaches the timing and cleanup steps, as long as
            // handleException returns normally.
            handleException(e);
        }
        if (SystemObjects.PERF_MEASUREMENT) {
            timer.stop();
            container.registerTiming("Process: ", timer.getDuration());
        }
        cleanup();
    }
}
