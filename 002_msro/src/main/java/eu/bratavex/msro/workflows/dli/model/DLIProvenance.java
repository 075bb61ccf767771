/*
 * An immutable record of one datasource's statement about an object or a relation, built in a
 * single step and read only through field serialisation. The six-argument constructor sets the
 * three publisher fields to null, so Gson leaves them out of the stored document.
 */
package eu.bratavex.msro.workflows.dli.model;

/**
 * A datasource's account of an object or a relation.
 */
public class DLIProvenance {
	private final String datasource;
	private final String provisionMode;
	private final String completionStatus;
	private final String contribution;
	private final String collectionDate;
	/**
	 * Copied from the datasource's visible flag. The export uses it to filter the provenance it
	 * keeps.
	 */
	private final boolean visible;
	/**
	 * These three stay null unless the nine-argument constructor is used.
	 */
	private final String datasourcePublisherId;
	private final String publisher;
	private final String publisherId;

	public DLIProvenance(final String datasource, final String provisionMode, final String completionStatus, final String contribution,
			final String collectionDate, final boolean visible) {
		// Delegates so that all assignments happen in one constructor.
		this(datasource, provisionMode, completionStatus, contribution, collectionDate, visible, null, null, null);
	}

	public DLIProvenance(final String datasource, final String provisionMode, final String completionStatus, final String contribution,
			final String collectionDate, final boolean visible, final String datasourcePublisherId, final String publisher,
			final String publisherId) {
		this.datasource = datasource;
		this.provisionMode = provisionMode;
		this.completionStatus = completionStatus;
		this.contribution = contribution;
		this.collectionDate = collectionDate;
		this.visible = visible;
		this.datasourcePublisherId = datasourcePublisherId;
		this.publisher = publisher;
		this.publisherId = publisherId;
	}
}
