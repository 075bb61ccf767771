/*
 * A Callable meant to run alongside other workers that share the same input and output queues.
 * Each worker keeps taking pids until it meets the terminator. It tries the resolvers in list
 * order and passes on the first object one of them returns. Before returning, it puts the
 * terminator back so every other worker sharing the queue also stops.
 */
package eu.bratavex.msro.dli.workflows.nodes.transform;

import eu.bratavex.msro.workflows.dli.model.DLIObject;
import eu.bratavex.msro.workflows.dli.resolver.DOIResolver;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Takes pids from the input queue and puts on the output queue the object that the first resolver
 * finds, until the terminator, which it puts back so that every worker sees it.
 */
public class DOIResolverWorker implements Callable<Boolean> {

	private static final Log log = LogFactory.getLog(DOIResolverWorker.class);

	private final BlockingQueue<String> inputQueue;
	private final BlockingQueue<DLIObject> outputQueue;
	private final List<DOIResolver> resolvers;
	private final String terminator;

	public DOIResolverWorker(final BlockingQueue<String> inputQueue, final BlockingQueue<DLIObject> outputQueue,
			final List<DOIResolver> resolvers, final String terminator) {
		this.inputQueue = inputQueue;
		this.outputQueue = outputQueue;
		this.resolvers = resolvers;
		this.terminator = terminator;
	}

	@Override
	public Boolean call() throws Exception {
		String pid = inputQueue.take();
		// The comparison is by reference: only the very String instance passed as terminator ends
		// the loop, and a pid that merely equals it in content would be resolved like any other.
		while (pid != terminator) {
			final DLIObject object = resolve(pid);
			if (object != null) {
				// put blocks while a bounded output queue is full, so slow consumers slow the
				// workers down.
				outputQueue.put(object);
			} else {
				log.warn("No resolver found the pid " + pid);
			}
			pid = inputQueue.take();
		}
		// Without this put, the other workers on the queue would wait in take forever. The last
		// worker to stop leaves the terminator in the queue.
		inputQueue.put(terminator);
		// Normal termination always gives true. An InterruptedException from take or put
		// propagates instead.
		return true;
	}

	/**
	 * An exception from one resolver is logged and the next resolver is still tried. The result is
	 * null only when every resolver threw or returned null.
	 */
	private DLIObject resolve(final String pid) {
		for (final DOIResolver resolver : resolvers) {
			try {
				final DLIObject object = resolver.resolve(pid);
				if (object != null) { return object; }
			} catch (final Exception e) {
				log.error("Error on resolving the pid " + pid, e);
			}
		}
		return null;
	}
}
