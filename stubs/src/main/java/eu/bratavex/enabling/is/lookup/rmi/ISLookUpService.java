package eu.bratavex.enabling.is.lookup.rmi;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NodeList;

/**
 * Stand-in for the information service: the query runs as an XPath 1.0 expression on each XML
 * profile in the folder of system property is.profiles.dir.
 */
public class ISLookUpService {
	public List<String> quickSearchProfile(final String query) throws Exception {
		final XPathExpression xpath = XPathFactory.newInstance().newXPath().compile(query);
		final List<String> result = new ArrayList<String>();
		final File[] profiles = new File(System.getProperty("is.profiles.dir", "")).listFiles((dir, name) -> name.endsWith(".xml"));
		if (profiles == null) { throw new IllegalStateException("is.profiles.dir names no folder"); }
		Arrays.sort(profiles);
		for (final File profile : profiles) {
			final NodeList nodes = (NodeList) xpath.evaluate(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(profile),
					XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				result.add(nodes.item(i).getTextContent());
			}
		}
		return result;
	}
}
