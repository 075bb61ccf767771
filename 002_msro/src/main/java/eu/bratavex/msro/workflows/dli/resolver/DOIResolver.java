package eu.bratavex.msro.workflows.dli.resolver;

import eu.bratavex.msro.workflows.dli.model.DLIObject;

import java.io.IOException;

/**
 * Resolves a pid to its object, or to null when the pid is not known.
 */
public interface DOIResolver {
	/**
	 * Throwing is allowed; DOIResolverWorker logs the error and tries the next resolver.
	 */
	DLIObject resolve(String pid) throws IOException;
}
