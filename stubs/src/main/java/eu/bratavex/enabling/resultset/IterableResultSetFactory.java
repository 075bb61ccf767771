package eu.bratavex.enabling.resultset;

import eu.bratavex.enabling.resultset.client.utils.EPRUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

/**
 * Stand-in for the result set service, in process: each Iterable is kept under a new id, which the
 * Address of its EPR carries.
 */
public class IterableResultSetFactory {
	private static final Map<String, Iterable<String>> RESULT_SETS = new ConcurrentHashMap<String, Iterable<String>>();

	public W3CEndpointReference createIterableResultSet(final Iterable<String> iterable) {
		final String id = "rs-" + UUID.randomUUID();
		RESULT_SETS.put(id, iterable);
		return new EPRUtils().getEpr("<EndpointReference xmlns=\"http://www.w3.org/2005/08/addressing\"><Address>" + id
				+ "</Address></EndpointReference>");
	}

	public static Iterable<String> getResultSet(final String id) {
		return RESULT_SETS.get(id);
	}
}
