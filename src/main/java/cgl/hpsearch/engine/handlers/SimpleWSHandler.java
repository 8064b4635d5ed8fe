/*
 * Calls one SOAP operation described by a WSHandlerSpec XML document. Init unmarshals the spec,
 * loads its WSDL into a SOAPClient and stores the operation name and parameters. Run invokes the
 * operation and reports through finished: status 4 with the first result value as the message,
 * status 6 when invoke returns null, and status 5 when it throws.
 */
package cgl.hpsearch.engine.handlers;

import cgl.hpsearch.common.SOAPClient;
import cgl.hpsearch.common.xml.WSHandlerSpec;

import java.io.StringReader;

import org.apache.log4j.Logger;

public class SimpleWSHandler extends Handler {
    static Logger log = Logger.getLogger("SimpleWSHandler");
    SOAPClient sc;
    public String operation;
    public String [] params;

    private boolean abandon = false;

    public void _Handler_Init(String initParams) {

        WSHandlerSpec ws = null;
        log.info("INIT Params:\n"+initParams);

        try {
            // An unparsable spec or a WSDL that setWSDL rejects both end the handler with status
            // 6.
            ws = (WSHandlerSpec) WSHandlerSpec.unmarshal( new StringReader(initParams) );
        } catch ( Exception e ) {
            log.error("",e);
            setStatus( 6 );
            finished();
            return;
        }

        sc = new SOAPClient();
        boolean status = sc.setWSDL( ws.getWsdl() );

        if ( !status ) {
            log.error("Error parsing WSDL!");
            setStatus( 6 );
            finished();
            return;
        }

        operation = ws.getOperation();
        params = ws.getParameters().getParam();

        // TBD - should this be executed here, or in the run method?
    }

    public void _Handler_Abandon() {
        abandon = true;
        // Run returns early if the flag is already set when it starts.
        sc = null;
    }

    public void _Handler_run() {
        if ( abandon )
            return;

        log.info( "Executing: "+operation);        
        try {
            Object[] result = sc.invoke( operation, params);
            if ( result != null ) {
                // Only the first result element is reported; an empty result array gives an empty
                // message.
                setMessage( result.length > 0 ? String.valueOf( result[0] ) : "" );
                setStatus( 4 );
            } else {
                setMessage( "ERROR invoking Service:" );
                setStatus( 6 );
            }
        } catch ( Exception e) {
            setMessage( e.getMessage() );
            setStatus( 5 );
            log.error("",e);
        }

        log.info("DONE");
        finished();
    }
}
