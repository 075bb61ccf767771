package eu.bratavex.msro.workflows.dli.model;

/**
 * The type words that the database stores for an object.
 */
public enum DLIObjectType {
	/**
	 * Keep these lower case: Gson writes the constant name as it stands.
	 */
	publication, dataset, unknown
}
