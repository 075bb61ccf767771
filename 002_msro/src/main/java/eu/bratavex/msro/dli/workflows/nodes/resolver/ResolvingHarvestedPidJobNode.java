/*
 * Reads strings from an input result set, passes them to a pool of DOIResolverWorker tasks, and
 * publishes a new result set whose items are output-queue objects rendered through a template.
 * execute connects three stages with bounded queues. A feeder thread copies the input into the
 * work queue. The workers receive both queues, the resolvers and a terminator string. A lazily
 * read result set drains the output queue. execute returns as soon as the output endpoint is
 * stored in the token environment, while feeding and resolving go on in the background.
 */
package eu.bratavex.msro.dli.workflows.nodes.resolver;

import com.google.common.collect.Lists;
import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.resultset.IterableResultSetFactory;
import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.enabling.resultset.client.utils.EPRUtils;
import eu.bratavex.msro.dli.workflows.nodes.transform.DOIResolverWorker;
import eu.bratavex.msro.workflows.dli.model.DLIObject;
import eu.bratavex.msro.workflows.dli.resolver.DOIResolver;
import eu.bratavex.msro.workflows.nodes.SimpleJobNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.antlr.stringtemplate.StringTemplate;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;

public class ResolvingHarvestedPidJobNode extends SimpleJobNode {
	private static final Log log = LogFactory.getLog(ResolvingHarvestedPidJobNode.class);

	/**
	 * End marker put on the output queue after all workers finish; DLIObjectIteratorQueue compares
	 * by reference, and being a private instance only this class can queue it.
	 */
	private static final DLIObject END_QUEUE = new DLIObject();
	private String inputEprParam;
	private String outputEprParam;

	@Autowired
	private ResultSetClientFactory resultSetClientFactory;
	@Autowired
	List<DOIResolver>              doiResolvers;
	private StringTemplate         xmlTemplate;

	@Resource(name = "iterableResultSetFactory")
	private IterableResultSetFactory resultSetFactory;
	/**
	 * Sets both the pool size and the number of worker tasks submitted; defaults to 4.
	 */
	private int                          numberOfThread = 4;

	@Override
	protected String execute(final NodeToken token) throws Exception {
		final W3CEndpointReference inputEpr = new EPRUtils().getEpr(token.getEnv().getAttribute(getInputEprParam()));

		final Iterable<String> input = resultSetClientFactory.getClient(inputEpr);

		final ExecutorService executor = Executors.newFixedThreadPool(getNumberOfThread());
		final List<Future<Boolean>> responses = Lists.newArrayList();

		// Both queues are bounded, so put blocks when one is full: the feeder waits on the
		// workers, and puts to the output queue wait until a reader drains the output result set.
		final BlockingQueue<String> queue = new ArrayBlockingQueue<String>(1000);
		final BlockingQueue<DLIObject> outputqueue = new ArrayBlockingQueue<DLIObject>(10000);

		// Only one terminator string is queued after the last input item, whatever the number of
		// workers.
		final String terminatorQueue = "END_QUEUE";

		for (int i = 0; i < numberOfThread; i++) {
			responses.add(executor.submit(new DOIResolverWorker(queue, outputqueue, doiResolvers,terminatorQueue)));
		}
		// shutdown refuses new tasks but lets the ones already submitted run to completion, so the
		// pool threads end once the workers return.
		executor.shutdown();

		new Thread(new Runnable() {

			@Override
			public void run() {
				// An interrupted put is logged and that item is skipped; the loop goes on with the
				// next input string.
				for (String s : input) {
					try {
						queue.put(s);
					} catch (InterruptedException e) {
						log.error("Error on inserting element on queue", e);
					}
				}

                try {
                    queue.put(terminatorQueue);
                } catch (InterruptedException e) {
                    log.error("Error on inserting element on queue", e);
                }
                try {
					// get blocks until each worker returns, so END_QUEUE is queued only after
					// every worker has finished without throwing; an exception from any get skips
					// the marker and is only logged.
					for (final Future<Boolean> response : responses)
						log.info("Thread terminated correctly" + response.get());
					outputqueue.put(END_QUEUE);
				} catch (Exception e) {
					log.error(e);
				}

			}
		}).start();

		// Each call to iterator builds a new DLIObjectIteratorQueue, and all of them read the same
		// outputqueue and share xmlTemplate.
		final W3CEndpointReference outputEpr = resultSetFactory.createIterableResultSet(new Iterable<String>() {

			@Override
			public Iterator<String> iterator() {
				return new DLIObjectIteratorQueue(outputqueue, END_QUEUE, xmlTemplate);
			}
		});

		// Later nodes read the output endpoint as a string from the attribute named by
		// outputEprParam.
		token.getEnv().setAttribute(getOutputEprParam(), outputEpr.toString());

		return Arc.DEFAULT_ARC;
	}

	public String getInputEprParam() {
		return inputEprParam;
	}

	public void setInputEprParam(final String inputEprParam) {
		this.inputEprParam = inputEprParam;
	}

	public String getOutputEprParam() {
		return outputEprParam;
	}

	public void setOutputEprParam(final String outputEprParam) {
		this.outputEprParam = outputEprParam;
	}

	@Required
	public void setTemplate(final org.springframework.core.io.Resource template) throws IOException {
		// The whole resource is read into one string when the bean is configured, and every output
		// item is rendered from this template.
		xmlTemplate = new StringTemplate(IOUtils.toString(template.getInputStream()));

	}

	public int getNumberOfThread() {
		return numberOfThread;
	}

	public void setNumberOfThread(final int numberOfThread) {
		this.numberOfThread = numberOfThread;
	}

}
