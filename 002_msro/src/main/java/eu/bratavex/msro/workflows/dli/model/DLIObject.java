/*
 * A mutable bean that the export fills through setters and that DLIObjectStore turns into a Mongo
 * document with Gson. Gson reads fields directly, so the field names here become the document
 * keys, and the three setter-only fields still reach the stored record. Arrays and lists are kept
 * as the references passed in.
 */
package eu.bratavex.msro.workflows.dli.model;

import java.util.List;

/**
 * A scholarly object of the link database, with its provenance and its relations.
 */
public class DLIObject {
	private String pid;
	private String pidType;
	private String[] titles;
	private String[] authors;
	/**
	 * Kept as text. CSLDOIResolver writes the date parts joined by dashes, for example "2014-3".
	 */
	private String date;
	private DLIObjectType type;
	/**
	 * A status word such as "complete" or "incomplete".
	 */
	private String completionStatus;
	private List<DLIProvenance> datasourceProvenance;
	private List<DLIRelation> relations;

	public String getPid() {
		return pid;
	}

	public void setPid(final String pid) {
		this.pid = pid;
	}

	public String getPidType() {
		return pidType;
	}

	public void setPidType(final String pidType) {
		this.pidType = pidType;
	}

	public String[] getTitles() {
		return titles;
	}

	public void setTitles(final String[] titles) {
		this.titles = titles;
	}

	public String[] getAuthors() {
		return authors;
	}

	public void setAuthors(final String[] authors) {
		this.authors = authors;
	}

	public String getDate() {
		return date;
	}

	public void setDate(final String date) {
		this.date = date;
	}

	public DLIObjectType getType() {
		return type;
	}

	public void setType(final DLIObjectType type) {
		this.type = type;
	}

	public void setCompletionStatus(final String completionStatus) {
		this.completionStatus = completionStatus;
	}

	public void setDatasourceProvenance(final List<DLIProvenance> datasourceProvenance) {
		this.datasourceProvenance = datasourceProvenance;
	}

	public void setRelations(final List<DLIRelation> relations) {
		this.relations = relations;
	}
}
