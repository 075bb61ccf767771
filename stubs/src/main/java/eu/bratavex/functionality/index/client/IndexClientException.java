package eu.bratavex.functionality.index.client;

/**
 * Stand-in for the index client's failure.
 */
public class IndexClientException extends Exception {
	private static final long serialVersionUID = 1L;

	public IndexClientException(final String message) {
		super(message);
	}
}
