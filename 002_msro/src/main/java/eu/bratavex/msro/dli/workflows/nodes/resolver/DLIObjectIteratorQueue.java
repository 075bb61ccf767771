package eu.bratavex.msro.dli.workflows.nodes.resolver;

import eu.bratavex.msro.workflows.dli.model.DLIObject;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;

import org.antlr.stringtemplate.StringTemplate;

/**
 * Turns a blocking queue of DLIObjects into an iterator of rendered template strings. Iteration
 * ends when the terminator instance is taken from the queue.
 */
public class DLIObjectIteratorQueue implements Iterator<String> {
	private final BlockingQueue<DLIObject> queue;
	private final DLIObject                terminator;
	private final StringTemplate           template;
	private String                         nextObject;

	public DLIObjectIteratorQueue(final BlockingQueue<DLIObject> inputQueue,
                                  final DLIObject terminator,
                                  final StringTemplate inputTemplate) {
		this.queue = inputQueue;
		this.terminator = terminator;
		this.template = inputTemplate;
		// Reads one element ahead so hasNext needs no queue access. This means the constructor
		// blocks until the first element or the terminator arrives.
		nextObject = getNext();
	}

	private String getNext() {
		try {
			final DLIObject obj = queue.take();
			// Identity comparison: only the exact terminator instance ends the iteration, not an
			// equal object.
			if (obj == terminator) {
				return null;
			} else {
				// The template instance is reused for every element. The old attribute is cleared
				// first, because otherwise setAttribute would add to the previous value rather
				// than replace it.
				template.removeAttribute("object");
				template.setAttribute("object", obj);
				return template.toString();
			}

		} catch (InterruptedException e) {
			// An interrupt ends the iteration just as the terminator does.
			return null;
		}

	}

	/**
	 * Returns {@code true} if the iteration has more elements.
	 *
	 * @return {@code true} if the iteration has more elements
	 */
	@Override
	public boolean hasNext() {
		return nextObject != null;
	}

	/**
	 * Returns the next element in the iteration, or {@code null} when the
	 * iteration has no more elements.
	 *
	 * @return the next element in the iteration
	 */
	@Override
	public String next() {
		final String tmp = nextObject;
		nextObject = getNext();
		return tmp;
	}

	/**
	 * Removal is not supported.
	 *
	 * @throws RuntimeException
	 *             always
	 */
	@Override
	public void remove() {
		throw new RuntimeException("Not implemented method");
	}
}
