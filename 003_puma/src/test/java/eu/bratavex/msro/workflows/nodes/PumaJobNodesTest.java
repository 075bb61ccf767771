/*
 * Integration tests for the puma workflow nodes, with the context built from puma.xml. The
 * profiles folder and the deduplication CSV come from test resources. feedAndFetch sends five
 * records, one of them a bare "<record>", through a feed node. It then runs fetchRecordsToIndex
 * and returns what that node puts in the "toIndex" attribute. The tests check the resolved store
 * ids, which records are fetched, and that a missing CSV leaves the earlier store content in
 * place.
 */
package eu.bratavex.msro.workflows.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.collect.Lists;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.resultset.IterableResultSetFactory;
import eu.bratavex.msro.puma.nodes.FeedEnrichedRecordsJobNode;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

public class PumaJobNodesTest {

	private static GenericXmlApplicationContext ctx;

	@BeforeClass
	public static void startContext() {
		System.setProperty("mongodb.port", "0");
		System.setProperty("is.profiles.dir", "src/test/resources/profiles");
		System.setProperty("puma.deduplicated.csv", "src/test/resources/deduplicated.csv");
		ctx = WorkflowRunner.start("classpath:eu/bratavex/msro/puma/puma.xml");
	}

	/**
	 * Builds the smallest record the nodes read: a header id and an object id.
	 */
	private static String record(final String recordId, final String objectId) {
		return "<record><header><recordIdentifier>" + recordId + "</recordIdentifier></header><metadata><objIdentifier>" + objectId
				+ "</objIdentifier></metadata></record>";
	}

	private List<String> feedAndFetch(final SimpleJobNode feed) throws Exception {
		final NodeToken token = new NodeToken();
		token.getEnv().setAttribute("records", new IterableResultSetFactory().createIterableResultSet(
				Arrays.asList(record("oai:1", "obj1"), "<record>", record("oai:2", "obj2"), record("oai:3", "obj3"), record("oai:4", "people::4"))).toString());
		feed.execute(token);
		ctx.getBean("fetchRecordsToIndex", SimpleJobNode.class).execute(token);
		return Lists.newArrayList(WorkflowRunner.records(token.getEnv().getAttribute("toIndex")));
	}

	@Test
	public void resolverSetsTheMDStoreIds() throws Exception {
		final NodeToken token = new NodeToken();
		ctx.getBean("mdStoreDatasourceResolver", SimpleJobNode.class).execute(token);
		// The ids arrive as a JSON array string in the token attribute mdId.
		assertEquals("[\"md-1\",\"md-2\"]", token.getEnv().getAttribute("mdId"));
	}

	@Test
	public void fetchGivesTheRecordsFlaggedForTheIndex() throws Exception {
		assertEquals(Arrays.asList(record("oai:1", "obj1"), record("oai:4", "people::4")),
				feedAndFetch(ctx.getBean("feedEnrichedRecords", SimpleJobNode.class)));
	}

	@Test
	public void missingCsvFailsBeforeTheStoreIsEmptied() throws Exception {
		// A first, successful feed fills the store, and a copy of what gets fetched is kept for
		// comparison.
		final List<String> indexed = new ArrayList<String>(feedAndFetch(ctx.getBean("feedEnrichedRecords", SimpleJobNode.class)));
		final FeedEnrichedRecordsJobNode feed = ctx.getBean("feedEnrichedRecords", FeedEnrichedRecordsJobNode.class);
		feed.setDeduplicatedRecordCSV("src/test/resources/missing.csv");
		try {
			// The feed must throw FileNotFoundException. If it returns normally, the test fails.
			feedAndFetch(feed);
			fail();
		} catch (final FileNotFoundException e) {
			// A fresh token with no new feed: the fetch must return the same records as before the
			// failed feed.
			final NodeToken token = new NodeToken();
			ctx.getBean("fetchRecordsToIndex", SimpleJobNode.class).execute(token);
			assertEquals(indexed, Lists.newArrayList(WorkflowRunner.records(token.getEnv().getAttribute("toIndex"))));
		}
	}
}
