/*
 * Runs SQL queries over a JDBC connection and renders each result set as an XML document with one
 * record element per row and one child element per column. Connect must come first: if it fails,
 * conn stays null, and executeQuery then logs the failure and returns null. The XML can be
 * returned as a string, or written into an IOBridge that callers read through getInputStream.
 * executeToStream writes the whole document and then marks end of stream on that bridge.
 */
package cgl.hpsearch.engine.URIBindings;

import cgl.hpsearch.common.SystemConstants;
import cgl.hpsearch.common.XMLString;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class DBReadHandler implements SystemConstants {
    static Logger log = Logger.getLogger("DBReadHandler");
    private IOBridge in;
    private Connection conn;

    public DBReadHandler() {
        try {
            in = new IOBridge();
        } catch (Exception e) {
            log.error("ERROR creating IOBridge", e);
        }
    }


    public void Connect(String jdbcURI) {

        // Mask the password so it does not end up in the log
        log.info("DBConnection string:: " + String.valueOf(jdbcURI).replaceAll("password=[^&]*", "password=****"));

        try {
            // Loads the MySQL driver class so that DriverManager can resolve the jdbc:mysql URLs
            // built by the other Connect overload.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            conn = DriverManager.getConnection(jdbcURI);
        } catch (Exception e) {
            log.error("Error:", e);
        }
    }

    public void Connect(String host, int port, String databaseName, String username, String password) {
        Connect("jdbc:mysql://" + host + ":" + port + "/" + databaseName + "?user=" + username +
                "&password=" + password);
    }


    public void close() {
        try {
            in.closeBridge();
            if (conn != null)
                conn.close();
        } catch (SQLException e) {
        } catch (IOException e) {
        }

    }

    public void executeToStream(String query) {
        try {
            // If executeToString returned null, getBytes throws here; the catch logs it and
            // nothing is written for this query.
            in.write(executeToString(query).getBytes());
        } catch (Exception e) {
            log.error("Error writing to stream:", e);
        }
        // Kept outside the try so the bridge is marked at end of stream even when the query or
        // write fails, and its reader is not left waiting.
        in.eof();
    }

    public String executeToString(String query) {
        try {
            ResultSet rs = executeQuery(query, Integer.MAX_VALUE);
            String xml = resultsToXML(rs);
            // Closing the statement also closes the result set it produced; by now the rows have
            // all been copied into the string.
            rs.getStatement().close();
            return xml;
        } catch (Exception e) {
            log.error("executeSelect", e);
            return null;
        }
    }

    public ResultSet executeQuery(String query, int fetchSize) {
        try {
            Statement stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stmt.setFetchSize(fetchSize);

            return stmt.executeQuery(query);
        } catch (Exception e) {
            log.error("executeSelect", e);
            return null;
        }
    }


    public InputStream getInputStream() {
        return in;
    }

    /**
     * Builds the document in one forward pass over the rows. JDBC columns are numbered from 1,
     * hence the i - 1 and i + 1 offsets. For columns id and name and a row (1, "a"), the record
     * reads <id>1</id><name>a</name>, with each value passed through XMLString.format2Str.
     */
    private String resultsToXML(ResultSet rs) throws Exception {
        ResultSetMetaData rsmd = rs.getMetaData();

        int cols = rsmd.getColumnCount();
        String[] colName = new String[cols];

        for (int i = 1; i <= cols; i++) {
            colName[i - 1] = rsmd.getColumnName(i);
            log.info("Column[" + i + "]" + rsmd.getColumnName(i) + "<" + rsmd.getColumnType(i) + ">");
        }

        String output = "<?xml version='1.0' ?>\n" +
                "<result>\n";

        while (rs.next()) {

            output += "\t<record>\n";

            for (int i = 0; i < colName.length; i++) {
                output += "\t\t<" + colName[i] + ">";
                output += XMLString.format2Str(rs.getString(i + 1));
                output += "</" + colName[i] + ">\n";
            }
            output += "\t</record>\n";

        }

        output += "</result>";
        return output;
    }
}
