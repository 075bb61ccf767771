package eu.bratavex.msro.workflows.nodes;

import com.googlecode.sarasvati.Env;
import com.googlecode.sarasvati.NodeToken;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.locators.UniqueServiceLocator;
import eu.bratavex.enabling.resultset.IterableResultSetFactory;
import eu.bratavex.enabling.resultset.client.ResultSetClientFactory;
import eu.bratavex.enabling.resultset.client.utils.EPRUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * Stand-in for the workflow manager, as one short example: it starts an in-memory MongoDB at system
 * property mongodb.port, loads the host's beans and a module's context, and runs nodes on one token.
 * Usage: WorkflowRunner CONTEXT [NAME=VALUE | NAME=@FILE]... NODE...
 */
public class WorkflowRunner {

	public static GenericXmlApplicationContext start(final String context) {
		final MongoServer mongo = new MongoServer(new MemoryBackend());
		mongo.bind("localhost", Integer.getInteger("mongodb.port", 27017));
		System.setProperty("mongodb.port", String.valueOf(mongo.getLocalAddress().getPort()));
		final GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
		ctx.registerBean("iterableResultSetFactory", IterableResultSetFactory.class);
		ctx.registerBean(ResultSetClientFactory.class);
		ctx.registerBean("serviceLocator", UniqueServiceLocator.class);
		ctx.registerBean(ISLookUpService.class);
		ctx.load(context);
		ctx.refresh();
		return ctx;
	}

	public static Iterable<String> records(final String epr) {
		return new ResultSetClientFactory().getClient(new EPRUtils().getEpr(epr));
	}

	public static void main(final String[] args) throws Exception {
		final GenericXmlApplicationContext ctx = start(args[0]);
		final NodeToken token = new NodeToken();
		final Env env = token.getEnv();
		for (int i = 1; i < args.length; i++) {
			final String[] arg = args[i].split("=", 2);
			if (arg.length == 1) {
				final SimpleJobNode node = ctx.getBean(arg[0], SimpleJobNode.class);
				System.out.print(arg[0] + " -> " + node.execute(token));
				if (node instanceof ProgressJobNode) {
					System.out.print(" (" + ((ProgressJobNode) node).getProgressProvider().getCurrentValue() + " of "
							+ ((ProgressJobNode) node).getProgressProvider().getTotalValue() + ")");
				}
				System.out.println();
			} else if (arg[1].startsWith("@")) {
				env.setAttribute(arg[0], new IterableResultSetFactory().createIterableResultSet(Files.lines(Paths.get(arg[1].substring(1)))
						.filter(line -> !line.trim().isEmpty()).collect(Collectors.toList())).toString());
			} else {
				env.setAttribute(arg[0], arg[1]);
			}
		}
		for (final String name : env.getAttributeNames()) {
			System.out.println(name + "=" + env.getAttribute(name));
			if (env.getAttribute(name).contains("EndpointReference")) {
				records(env.getAttribute(name)).forEach(System.out::println);
			}
		}
		System.exit(0);
	}
}
