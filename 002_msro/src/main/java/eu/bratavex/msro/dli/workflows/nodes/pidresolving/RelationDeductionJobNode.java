/*
 * Workflow job node whose execute step calls deductRelation on the injected DLIDBManager and then
 * returns Arc.DEFAULT_ARC; any exception from the manager propagates out of execute.
 */
package eu.bratavex.msro.dli.workflows.nodes.pidresolving;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.msro.workflows.dli.manager.DLIDBManager;
import eu.bratavex.msro.workflows.nodes.SimpleJobNode;

import org.springframework.beans.factory.annotation.Autowired;

public class RelationDeductionJobNode extends SimpleJobNode {
	@Autowired
	private DLIDBManager  manager;
	@Override
	protected String execute(NodeToken token) throws Exception {
		manager.deductRelation();
		return Arc.DEFAULT_ARC;
	}

	
	

}
