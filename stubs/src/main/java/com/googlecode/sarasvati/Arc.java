package com.googlecode.sarasvati;

/**
 * Stand-in for the workflow engine's arc: only the name of the default arc.
 */
public interface Arc {
	String DEFAULT_ARC = "default";
}
