package cgl.hpsearch.engine.handlers;

import cgl.hpsearch.common.SystemConstants;
import cgl.hpsearch.engine.RequestHandler;

import org.apache.log4j.Logger;

/**
 * This abstract class defines the methods applicable to 
 * any generic handler
 */
public abstract class Handler implements Runnable, SystemConstants {
    static Logger log = Logger.getLogger( "Handler" );
    private RequestHandler parent;
    private Thread handlerThread = null;
    private boolean threadSuspended = false;
    private int handlerStatus;
    private String message;
    private boolean reported = false;

     public final void notifyController(){
        parent.notifyEngine(handlerStatus, message);
    }   

    /**
     * Sets the instance reference to the creator (RequestHandler)
     * @param _rh RequestHandler instance
     * @return void
     */
    public void setRequestHandler(RequestHandler _rh){
        parent = _rh;
    }

    /**
     * Initializes any parameters required by the Handler
     * This method could throw an exception
     * @param initParams String: Parameters as required by the handler.
     * In most cases, this would be an xml parameter-set
     * @return void
     */
    public final synchronized void init(String initParams){
         _Handler_Init( initParams );
    }

    /**
     * Handler-specific initialization, called by init()
     * @param initParams String: Parameters as required by the handler
     */
    public abstract void _Handler_Init(String initParams);

    /**
     * This is the worker method. This methods actually performs whatever task
     * that the handler is supposed to do
     * @return void
     */
    public final synchronized void run(){
        _Handler_run();
    }

    public abstract void _Handler_run();

    /**
     * If a handler supports abandoning its process at any moment, this method
     * must do the proper steps to abandon its job. If a request has several
     * Handlers associated with it (because of the "chain"), this method must
     * call the abandon method on all of the other Handlers
     * @return void
     */
    public final void abandon(){
        _Handler_Abandon();
        setStatus( 7 );
        finished();
    }

    /**
     * If a handler supports abandoning its process at any moment, this method
     * must do the proper steps to abandon its job. If a request has several
     * Handlers associated with it (because of the "chain"), this method must
     * call the abandon method on all of the other Handlers
     */
    public abstract void _Handler_Abandon();

    /**
     * This method is called in order to notify the parent process of
     * the completion of the required task. This is, in turn, subsequently
     * used to notify the client.
     * There are no arguments for this method, but it is implied that the
     * Handler has succesfully set the instance variables for the status with
     * respect to the completion of its job. Only the first call notifies
     * the parent: a handler that is abandoned while it runs ends once.
     * @see Handler#setStatus(final int status)
     * @see Handler#setMessage(String message)
     */
    public synchronized void finished(){
        if ( reported )
            return;
        reported = true;
        log.info("DONE !!");
         parent.handlerFinished( handlerStatus );
    }   

    /**
     * Sets the completion status for the Handler; This information is used to
     * notify the user of the success or failure of the method this handler uses
     * @param status int: Completeion status (Done/Rescheduled/Failed)
     * @see cgl.hpsearch.common.SystemConstants for all possible values of the int
     * @return void
     */
    public final synchronized void setStatus(final int status){
        handlerStatus = status;
    }   

    /**
     * Gets the completion status of the Handler
     * @return int: The completion status, as per the values specified in
     * SystemConstants
     */
    public final synchronized int getStatus(){
        return handlerStatus;
    }

    /**
     * Gets the completion message for the Handler
     * @return String: The completion message, as set by setMessage()
     * @see Handler#setMessage(String message)
     */
    public final synchronized String getMessage(){
        return message;
    }

    /**
     * Sets the completion message for the Handler; This information could
     * be verbose message with respect to the completion of its job.
     * @param message String: Message as to the completion status of the handler
     * @return void
     */
    public final synchronized void setMessage(String message){
        this.message = message;
    }       

}
