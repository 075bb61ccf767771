/*
 * An immutable id and type pair with no getters. Its values reach the stored export through Gson's
 * field access, as the id and type keys of a relation's targetPID.
 */
package eu.bratavex.msro.workflows.dli.model;

public class DLIPID {
	private final String id;
	private final String type;

	public DLIPID(final String id, final String type) {
		this.id = id;
		this.type = type;
	}
}
