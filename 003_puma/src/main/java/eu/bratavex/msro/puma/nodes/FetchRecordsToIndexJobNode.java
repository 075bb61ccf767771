/*
 * Publishes the object store's records flagged for indexing as an iterable result set. It stores
 * that set's endpoint reference, as a string, in the workflow environment under the name held by
 * eprOutputParam.
 */
package eu.bratavex.msro.puma.nodes;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.resultset.IterableResultSetFactory;
import eu.bratavex.msro.puma.objectstore.PUMAObjectStore;
import eu.bratavex.msro.workflows.nodes.SimpleJobNode;

import javax.annotation.Resource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.springframework.beans.factory.annotation.Autowired;

public class FetchRecordsToIndexJobNode extends SimpleJobNode {

	@Resource(name = "iterableResultSetFactory")
	private IterableResultSetFactory resultSetFactory;

	@Autowired
	private PUMAObjectStore pumaObjectStore;

	private String eprOutputParam;

	@Override
	protected String execute(final NodeToken nodeToken) throws Exception {

		// getRecordsToIndex returns a lazy iterable, so the database query runs only when the
		// result set asks for an iterator, not here.
		final W3CEndpointReference epr = resultSetFactory.createIterableResultSet(pumaObjectStore.getRecordsToIndex());
		nodeToken.getEnv().setAttribute(getEprOutputParam(), epr.toString());

		return Arc.DEFAULT_ARC;
	}

	public String getEprOutputParam() {
		return eprOutputParam;
	}

	public void setEprOutputParam(final String eprOutputParam) {
		this.eprOutputParam = eprOutputParam;
	}
}
