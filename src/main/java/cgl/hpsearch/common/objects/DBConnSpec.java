package cgl.hpsearch.common.objects;

import java.io.StringReader;

import org.exolab.castor.xml.Unmarshaller;

/**
 * A database task: the JDBC URL to read from, the query, and the URI its
 * result goes to, as in
 * <DBConnSpec><source>jdbc:...</source><query>SELECT ...</query><dest>file:...</dest></DBConnSpec>
 */
public class DBConnSpec {
	private String source;
	private String query;
	private String dest;

	public static DBConnSpec getFromString(String xml) throws Exception {
		return (DBConnSpec) Unmarshaller.unmarshal(DBConnSpec.class, new StringReader(xml));
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}
}
