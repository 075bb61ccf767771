package com.googlecode.sarasvati;

/**
 * Stand-in for the workflow engine's token: it carries one env through the nodes.
 */
public class NodeToken {
	private final Env env = new Env();

	public Env getEnv() {
		return env;
	}
}
