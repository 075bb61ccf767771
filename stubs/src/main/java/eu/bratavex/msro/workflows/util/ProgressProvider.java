package eu.bratavex.msro.workflows.util;

/**
 * Stand-in for the workflow manager's progress of a node.
 */
public interface ProgressProvider {
	int getTotalValue();

	int getCurrentValue();

	boolean isInaccurate();
}
