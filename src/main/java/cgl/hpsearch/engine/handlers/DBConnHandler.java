/*
 * Runs the single query named by a DBConnSpec and writes the rows as XML to the spec's destination
 * URI. Each record is written as soon as it is read, so the whole document is never built in
 * memory. Init parses the spec and connects, and run queries, writes and then reports through
 * finished. Abandon sets a flag that the row loop checks before each row, and it closes the
 * DBReadHandler.
 */
package cgl.hpsearch.engine.handlers;

import cgl.hpsearch.common.XMLString;
import cgl.hpsearch.common.objects.DBConnSpec;
import cgl.hpsearch.engine.URIBindings.DBReadHandler;
import cgl.hpsearch.engine.URIBindings.URIUtils;

import java.io.DataOutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.log4j.Logger;

public class DBConnHandler extends Handler{
    static Logger log = Logger.getLogger("DBConnHandler");
    private DBReadHandler dbHandler;
    private DBConnSpec db = null;
    private boolean abandon;

    public void _Handler_Init(String initParams) {

        try {
            // A spec that cannot be parsed ends the handler at once with status 5. db then stays
            // null, so the return below skips the connection.
            db = DBConnSpec.getFromString( initParams );
        } catch (Exception e) {
            setMessage(e.getMessage());
            setStatus(5);
            finished();
        }

        if ( db == null )
            return;

        dbHandler = new DBReadHandler();
        dbHandler.Connect( db.getSource() );
        abandon = false;
    }

    public void _Handler_Abandon() {
        abandon = true;
        dbHandler.close();
    }

    public void _Handler_run() {

        if ( abandon )
            return;

        // rs is null if the query failed; the getMetaData call below then throws, and the failure
        // ends with status 6.
        ResultSet rs = dbHandler.executeQuery( db.getQuery(),  Integer.MAX_VALUE);
        String output;

        try {
            DataOutputStream out = new DataOutputStream( URIUtils.getOutputStream( db.getDest() ) );

            ResultSetMetaData rsmd = rs.getMetaData();

            int cols = rsmd.getColumnCount();
            String[] colName = new String[cols];

            for (int i = 1; i <= cols; i++) {
                colName[i - 1] = rsmd.getColumnName(i);
                log.info("Column[" + i + "]" + rsmd.getColumnName(i) + "<" + rsmd.getColumnType(i) + ">");
            }

            out.write ( ( "<?xml version='1.0' ?>\n" +
                        "<result>\n" ).getBytes()
                      );

            // Abandoning stops the loop before the next row, but the closing tag is still written,
            // so the output remains a complete document.
            while (rs.next() && !abandon) {

                output = "\t<record>\n";

                for (int i = 0; i < colName.length; i++) {
                    output += "\t\t<" + colName[i] + ">";
                    output += XMLString.format2Str( rs.getString(i + 1) );
                    output += "</" + colName[i] + ">\n";
                }
                output += "\t</record>\n";
                out.write( output.getBytes() );
            }

            out.write( "</result>\n".getBytes() );
            out.close();
        } catch (Exception e) {
            setMessage( e.getMessage() );
            setStatus( 6 );
            log.error("",e);
        }

        // Reached on success and on failure alike. After an abandon, Handler.finished has already
        // reported, so this later call does nothing.
        dbHandler.close();
        finished();
    }
}
