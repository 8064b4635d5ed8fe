package cgl.hpsearch.common;

import java.io.StringReader;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runs XPath queries over one XML document.
 */
public class XPathEvaluator {
	static Logger log = Logger.getLogger("XPathEvaluator");

	private String xml;

	public XPathEvaluator(String xml) {
		this.xml = xml;
	}

	/** The string values of the matched nodes; none when the XML does not parse. */
	public String[] query(String xpath) {
		try {
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
					.evaluate(xpath, new InputSource(new StringReader(xml)), XPathConstants.NODESET);
			String[] result = new String[nodes.getLength()];
			for (int i = 0; i < result.length; i++)
				result[i] = nodes.item(i).getTextContent();
			return result;
		} catch (Exception e) {
			log.error("XPath " + xpath, e);
			return new String[0];
		}
	}
}
