/*
 * Workflow job node whose execute step calls insertIntersectedPid on the injected DLIDBManager and
 * then returns Arc.DEFAULT_ARC; any exception from the manager propagates out of execute.
 */
package eu.bratavex.msro.dli.workflows.nodes.intersection;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.msro.workflows.dli.manager.DLIDBManager;
import eu.bratavex.msro.workflows.nodes.SimpleJobNode;

import org.springframework.beans.factory.annotation.Autowired;

public class AddNewIntersectedPIDJobNode extends SimpleJobNode {
	@Autowired
	private DLIDBManager  dbManager;
	
	
	@Override
	protected String execute(NodeToken token) throws Exception {
		dbManager.insertIntersectedPid();
		return Arc.DEFAULT_ARC;
	}

	

}
