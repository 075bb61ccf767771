/*
 * A setter-only bean that the export fills and Gson serialises from its fields. Any field that is
 * never set stays null and is left out of the stored document.
 */
package eu.bratavex.msro.workflows.dli.model;

import java.util.List;

/**
 * A relation from an object to a target pid, with the target's title, authors and completion status.
 */
public class DLIRelation {
	private String sourceRecordId;
	private String sourcePid;
	private DLIObjectType targetType;
	/**
	 * A nested object, stored as a sub-document with the keys id and type.
	 */
	private DLIPID targetPID;
	private String targetTitle;
	private String relationSemantics;
	private String completionStatus;
	/**
	 * A List here but an array in DLIObject. Both serialise to a JSON array.
	 */
	private List<String> authors;
	private List<DLIProvenance> relationProvenance;

	public void setSourceRecordId(final String sourceRecordId) {
		this.sourceRecordId = sourceRecordId;
	}

	public void setSourcePid(final String sourcePid) {
		this.sourcePid = sourcePid;
	}

	public void setTargetType(final DLIObjectType targetType) {
		this.targetType = targetType;
	}

	public void setTargetPID(final DLIPID targetPID) {
		this.targetPID = targetPID;
	}

	public void setTargetTitle(final String targetTitle) {
		this.targetTitle = targetTitle;
	}

	public void setRelationSemantics(final String relationSemantics) {
		this.relationSemantics = relationSemantics;
	}

	public void setCompletionStatus(final String completionStatus) {
		this.completionStatus = completionStatus;
	}

	public void setAuthors(final List<String> authors) {
		this.authors = authors;
	}

	public void setRelationProvenance(final List<DLIProvenance> relationProvenance) {
		this.relationProvenance = relationProvenance;
	}
}
