package eu.bratavex.enabling.resultset.client.utils;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

/**
 * Stand-in for the result set client's EPR helper.
 */
public class EPRUtils {
	public W3CEndpointReference getEpr(final String epr) {
		return new W3CEndpointReference(new StreamSource(new StringReader(epr)));
	}
}
