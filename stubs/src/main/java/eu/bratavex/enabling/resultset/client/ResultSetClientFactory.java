package eu.bratavex.enabling.resultset.client;

import eu.bratavex.enabling.resultset.IterableResultSetFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.ws.wsaddressing.W3CEndpointReference;

/**
 * Stand-in for the result set client: the Iterable kept under the id in the EPR's Address.
 */
public class ResultSetClientFactory {
	private static final Pattern ADDRESS = Pattern.compile("<(?:\\w+:)?Address>([^<]*)<");

	public Iterable<String> getClient(final W3CEndpointReference epr) {
		final Matcher matcher = ADDRESS.matcher(epr.toString());
		if (!matcher.find()) { throw new IllegalArgumentException("No address in " + epr); }
		final Iterable<String> resultSet = IterableResultSetFactory.getResultSet(matcher.group(1));
		if (resultSet == null) { throw new IllegalArgumentException("Unknown result set " + matcher.group(1)); }
		return resultSet;
	}
}
