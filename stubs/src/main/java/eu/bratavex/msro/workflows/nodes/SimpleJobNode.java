package eu.bratavex.msro.workflows.nodes;

import com.googlecode.sarasvati.NodeToken;

/**
 * Stand-in for the workflow manager's job node: executed on a token, it answers the arc to take.
 */
public abstract class SimpleJobNode {
	protected abstract String execute(NodeToken token) throws Exception;
}
