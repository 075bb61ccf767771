package eu.bratavex.msro.workflows.nodes;

import eu.bratavex.msro.workflows.util.ProgressProvider;

/**
 * Stand-in for the workflow manager's node that reports its progress.
 */
public interface ProgressJobNode {
	ProgressProvider getProgressProvider();
}
