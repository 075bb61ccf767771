/*
 * Builds a two-way map of record-identifier pairs from a CSV file, then opens a result-set client
 * on the endpoint reference stored in the workflow environment. It then empties and refills the
 * object store with the records it reads, passing the map so each stored document can be linked to
 * its partner. The map is built before the store is touched. The store's initialize call must come
 * before feedStore.
 */
package eu.bratavex.msro.puma.nodes;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.resultset.IterableResultSetFactory;
import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.enabling.resultset.client.utils.EPRUtils;
import eu.bratavex.msro.puma.objectstore.PUMAObjectStore;
import eu.bratavex.msro.workflows.nodes.SimpleJobNode;

import java.io.BufferedReader;
import java.io.FileReader;

import javax.annotation.Resource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FeedEnrichedRecordsJobNode extends SimpleJobNode {

	private static final Log log = LogFactory.getLog(FeedEnrichedRecordsJobNode.class);

	@Autowired
	private PUMAObjectStore pumaObjectStore;

	private String inputEprParam;

	private String deduplicatedRecordCSV;

	@Autowired
	private ResultSetClientFactory resultSetClientFactory;

	@Resource(name = "iterableResultSetFactory")
	private IterableResultSetFactory resultSetFactory;

	@Override
	protected String execute(final NodeToken nodeToken) throws Exception {

		// The map is built first, so a missing CSV file makes FileReader throw and execute fail
		// before the store is emptied.
		final BiMap<String, String> deduplicatedRecord = createDeduplicatedMap();

		// The environment attribute named by inputEprParam holds the endpoint reference as a
		// string, and EPRUtils turns it back into an object.
		final W3CEndpointReference inputEpr = new EPRUtils().getEpr(nodeToken.getEnv().getAttribute(getInputEprParam()));
		Iterable<String> inputRecord = resultSetClientFactory.getClient(inputEpr);

		// This call empties the collection and creates the XML reader that feedStore parses each
		// record with, so it must precede feedStore.
		pumaObjectStore.initialize();
		// The count of inserted records that feedStore returns is not used here.
		pumaObjectStore.feedStore(inputRecord, deduplicatedRecord);

		return Arc.DEFAULT_ARC;
	}

	public String getInputEprParam() {
		return inputEprParam;
	}

	public void setInputEprParam(final String inputEprParam) {
		this.inputEprParam = inputEprParam;
	}

	public String getDeduplicatedRecordCSV() {
		return deduplicatedRecordCSV;
	}

	public void setDeduplicatedRecordCSV(final String deduplicatedRecordCSV) {
		this.deduplicatedRecordCSV = deduplicatedRecordCSV;
	}

	// Reads "key,value" lines from the CSV file; lines that are malformed or repeat a value are logged and skipped
	private BiMap<String, String> createDeduplicatedMap() throws Exception {
		String sCurrentLine = null;
		final BiMap<String, String> map = HashBiMap.create();
		final BufferedReader br = new BufferedReader(new FileReader(getDeduplicatedRecordCSV()));
		try {
			while ((sCurrentLine = br.readLine()) != null) {
				// The line "a,b" gives key a and value b, but "a,b,c" gives three parts and is
				// skipped. Because split drops trailing empty strings, "a," gives one part and a
				// blank line gives one empty part, so both are logged.
				final String[] data = sCurrentLine.trim().split(",");

				// The value check matters because a BiMap rejects a value already bound to another
				// key. A repeated key with a new value replaces the earlier pair.
				if ((data != null) && (data.length == 2) && !map.containsValue(data[1])) {
					map.put(data[0], data[1]);
				} else {
					log.error("Unexpected values on creating map");
				}

			}
		} finally {
			// The file is closed in finally, so a read error does not leave it open.
			br.close();
		}

		return map;
	}

}
