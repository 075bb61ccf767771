package eu.bratavex.functionality.index.client;

import java.util.List;

/**
 * Stand-in for the index service's answer to a lookup: the matching records.
 */
public class LookupResponse {
	private final List<String> records;

	public LookupResponse(final List<String> records) {
		this.records = records;
	}

	public List<String> getRecords() {
		return records;
	}
}
