/*
 * Stores named values in a Hashtable and writes them as value elements carrying a name and a type.
 * The type is the value's class name after its first ten characters. populate() parses such XML
 * back, rebuilding Integer and Double values and keeping every other type as a string. Names and
 * text are escaped by XMLString when written and unescaped by the XML parser when read.
 */
package cgl.hpsearch.common;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Named Integer, String and Double values, written to XML with their types
 * and read back from it.
 */
public class TableOfValues {
	static Logger log = Logger.getLogger("TableOfValues");

	private Hashtable values = new Hashtable();

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public Object get(String name) {
		return values.get(name);
	}

	public String toXML() {
		StringBuffer xml = new StringBuffer("<TableOfValues>");
		Enumeration e = values.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			Object value = values.get(name);
			// Drops the length of "java.lang.", so an Integer is written as type="Integer" and a
			// String as type="String".
			String type = value.getClass().getName().substring("java.lang.".length());
			xml.append("<value name=\"" + XMLString.format2Str(name) + "\" type=\"" + type + "\">"
					+ XMLString.format2Str(value.toString()) + "</value>");
		}
		return xml.append("</TableOfValues>").toString();
	}

	public void populate(String xml) {
		try {
			// Every value element anywhere in the document is read, whatever it is nested in.
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getElementsByTagName("value");
			for (int i = 0; i < list.getLength(); i++) {
				Element v = (Element) list.item(i);
				String type = v.getAttribute("type");
				String text = v.getTextContent();
				// Types other than Integer and Double, String included, are stored as text, so a
				// Long written by toXML comes back as a String.
				if (type.equals("Integer"))
					set(v.getAttribute("name"), new Integer(text));
				else if (type.equals("Double"))
					set(v.getAttribute("name"), new Double(text));
				else
					set(v.getAttribute("name"), text);
			}
		} catch (Exception e) {
			// Any failure is only logged, and values set before it stay in the table.
			log.error("Cannot read values", e);
		}
	}
}
