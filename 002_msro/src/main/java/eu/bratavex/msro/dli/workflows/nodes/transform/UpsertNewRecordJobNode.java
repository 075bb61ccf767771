/*
 * Workflow job node whose execute step calls upsertRecord on the injected DLIDBManager and then
 * returns Arc.DEFAULT_ARC; any exception from the manager propagates out of execute.
 */
package eu.bratavex.msro.dli.workflows.nodes.transform;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.msro.workflows.dli.manager.DLIDBManager;
import eu.bratavex.msro.workflows.nodes.SimpleJobNode;

import org.springframework.beans.factory.annotation.Autowired;

public class UpsertNewRecordJobNode  extends SimpleJobNode {
	@Autowired
	private DLIDBManager  manager;

	@Override
	protected String execute(final NodeToken token) throws Exception {
		manager.upsertRecord();
		return Arc.DEFAULT_ARC;
	}

}
