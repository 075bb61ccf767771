/*
 * Checked exception with constructors for a message, a message with a cause, or a cause alone; it
 * adds no state of its own.
 */
package eu.bratavex.msro.workflows.dli.manager;

public class DLIException extends Exception {

	private static final long serialVersionUID = 1L;

	public DLIException(final String string) {
		super(string);
	}

	public DLIException(final String string, final Throwable exception) {
		super(string, exception);
	}

	public DLIException(final Throwable exception) {
		super(exception);
	}

}
