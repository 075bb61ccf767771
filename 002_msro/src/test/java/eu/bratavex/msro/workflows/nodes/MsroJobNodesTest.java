/*
 * Integration tests for the msro DLI workflow nodes. They need a PostgreSQL server at
 * localhost:5432 with a database named dli. Once per class, the context is started from
 * msro-dli.xml and a schema msro_test is rebuilt from dli.sql. Before each test, every table is
 * emptied and reseeded with two datasources, one publisher and the objects A and B. Nodes are
 * looked up by bean name and run with a fresh NodeToken, and the results are read back with SQL,
 * from Mongo, or from the token's attributes.
 */
package eu.bratavex.msro.workflows.nodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.googlecode.sarasvati.NodeToken;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import eu.bratavex.enabling.resultset.IterableResultSetFactory;
import eu.bratavex.msro.dli.workflows.nodes.store.StoreDLIObjectJobNode;
import eu.bratavex.msro.workflows.dli.manager.DLIDBManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class MsroJobNodesTest {

	private static GenericXmlApplicationContext ctx;
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void startContext() {
		// All three properties are set before WorkflowRunner.start builds the context, so the
		// values are in place when it loads.
		System.setProperty("mongodb.port", "0");
		// currentSchema makes the unqualified table names in every statement refer to msro_test.
		System.setProperty("dli.db.url", "jdbc:postgresql://localhost:5432/dli?currentSchema=msro_test");
		// A file: URI of a test folder, so each pid resolves to a file path below it.
		System.setProperty("dli.resolver.doi.url", new File("src/test/resources/doi").toURI().toString());
		ctx = WorkflowRunner.start("classpath:eu/bratavex/msro/dli/msro-dli.xml");
		// The DataSource comes from the context, so the schema can only be rebuilt after the
		// context has started.
		jdbc = new JdbcTemplate(ctx.getBean(DataSource.class));
		// Dropping with cascade gives an empty schema on every run. dli.sql then creates the
		// tables the tests use.
		jdbc.execute("drop schema if exists msro_test cascade; create schema msro_test");
		new ResourceDatabasePopulator(new ClassPathResource("eu/bratavex/msro/dli/dli.sql")).execute(ctx.getBean(DataSource.class));
	}

	@Before
	public void seed() {
		// Emptying all ten tables before each test keeps the tests independent of their order.
		jdbc.execute("truncate datasource, publisher, dli_object, dli_provenance, dli_relation, dli_relation_provenance, temp_object, "
				+ "temp_provenance, temp_relation, temp_relation_provenance");
		// ds1 is visible and ds2 is hidden. The publisher name has surrounding spaces and
		// capitals, to exercise the trimmed, lowercased lookup. A is a publication and B is a
		// dataset.
		jdbc.execute("insert into datasource values ('ds1', 'Open Repository', true), ('ds2', 'Hidden Repository', false);"
				+ "insert into publisher values ('pub1', ' Finch Press ');"
				+ "insert into dli_object values ('A', 'doi', '{\"Title A\"}', '{\"Grant, P.\"}', '2013', 'publication', 'complete'),"
				+ "('B', 'doi', '{\"Title B\"}', '{\"Boag, P.\"}', '2014', 'dataset', 'complete')");
	}

	/**
	 * Fetches the node bean by name as a SimpleJobNode and returns the String its execute gives.
	 */
	private String execute(final String node) throws Exception {
		return ctx.getBean(node, SimpleJobNode.class).execute(new NodeToken());
	}

	private int count(final String sql) {
		return jdbc.queryForObject("select count(*) from " + sql, Integer.class);
	}

	@Test
	public void upsertMergesTheHarvestedRows() throws Exception {
		// A already exists and C is new, so after the merge A carries the new title and there are
		// 3 objects. The second run checks that repeating the merge creates no duplicate rows.
		jdbc.execute("insert into temp_object values ('A', 'doi', '{\"New title A\"}', null, '2013', 'publication', 'complete'),"
				+ "('C', 'doi', '{\"Title C\"}', null, '2015', 'dataset', 'complete');"
				+ "insert into temp_provenance values ('C', 'doi', 'ds1', 'collected', 'complete', 'active', '2020', 'Finch Press');"
				+ "insert into temp_relation values ('C', 'doi', 'A', 'doi', 'References', 'publication', 'rec-C');"
				+ "insert into temp_relation_provenance values ('C', 'doi', 'A', 'doi', 'References', 'ds1', 'collected', 'complete', '2020')");
		execute("upsertNewRecord");
		execute("upsertNewRecord");
		assertEquals("New title A", jdbc.queryForObject("select title[1] from dli_object where pid = 'A'", String.class));
		assertEquals(3, count("dli_object"));
		assertEquals(1, count("dli_provenance"));
		assertEquals(1, count("dli_relation"));
		assertEquals(1, count("dli_relation_provenance"));
	}

	@Test
	public void intersectionAddsTheTargetsThatAreNoObjects() throws Exception {
		// X is the target of two relations but is not an object. It must be added once (3
		// objects), typed dataset from target_type and marked incomplete.
		jdbc.execute("insert into dli_relation values ('A', 'doi', 'B', 'doi', 'Cites', 'dataset', 'r1'), ('A', 'doi', 'X', 'doi', 'Cites', 'dataset', 'r1'),"
				+ "('B', 'doi', 'X', 'doi', 'References', 'dataset', 'r2')");
		execute("addNewIntersectedPID");
		assertEquals(3, count("dli_object"));
		assertEquals("dataset incomplete", jdbc.queryForObject("select type || ' ' || completion_status from dli_object where pid = 'X'", String.class));
	}

	@Test
	public void deductionAddsEachInverseOnce() throws Exception {
		// X is not an object, so A Cites X gets no inverse from the inner join on the target. The
		// second run checks that on conflict do nothing keeps the count at 4.
		jdbc.execute("insert into dli_relation values ('A', 'doi', 'B', 'doi', 'Cites', 'dataset', 'r1'), ('A', 'doi', 'X', 'doi', 'Cites', 'dataset', 'r1'),"
				+ "('A', 'doi', 'B', 'doi', 'IsRelatedTo', 'dataset', 'r1')");
		execute("relationDeduction");
		execute("relationDeduction");
		assertEquals(4, count("dli_relation"));
		// The inverse takes A's type as its target_type.
		assertEquals("publication", jdbc.queryForObject("select target_type from dli_relation where source_pid = 'B' and target_pid = 'A' and relation = 'IsCitedBy'", String.class));
	}

	@Test
	public void cleanEmptiesTheTemporaryTables() throws Exception {
		jdbc.execute("insert into temp_object (pid, pid_type) values ('C', 'doi');"
				+ "insert into temp_relation (source_pid, source_pid_type, target_pid, target_pid_type, relation) values ('C', 'doi', 'A', 'doi', 'Cites')");
		// The seeded dli_object rows must survive, so the count stays at 2.
		execute("cleanTempData");
		assertEquals(0, count("temp_object") + count("temp_relation"));
		assertEquals(2, count("dli_object"));
	}

	@Test
	public void storeWritesTheVisibleExport() throws Exception {
		// The id ds[3] contains brackets. A has one visible provenance (ds1, with a lowercase
		// publisher name) and one hidden provenance (ds2). The only relation's provenance comes
		// from hidden ds2.
		jdbc.execute("insert into datasource values ('ds[3]', 'Bracketed Repository', true);"
				+ "insert into dli_provenance values ('A', 'doi', 'ds1', 'collected', 'complete', 'active', '2020', 'finch press'),"
				+ "('A', 'doi', 'ds2', 'collected', 'complete', 'active', '2020', null), ('B', 'doi', 'ds[3]', 'collected', 'complete', 'active', '2020', null);"
				+ "insert into dli_relation values ('A', 'doi', 'B', 'doi', 'References', 'dataset', 'r1');"
				+ "insert into dli_relation_provenance values ('A', 'doi', 'B', 'doi', 'References', 'ds2', 'collected', 'complete', '2020')");
		final StoreDLIObjectJobNode node = ctx.getBean("storeDLIObject", StoreDLIObjectJobNode.class);
		((SimpleJobNode) node).execute(new NodeToken());
		// The progress equals the number of objects stored: A and B.
		assertEquals(2, node.getProgressProvider().getCurrentValue());

		final DBCollection collection = ctx.getBean(DB.class).getCollection("dli");
		assertEquals(2, collection.count());
		final DBObject a = collection.findOne(new BasicDBObject("pid", "A"));
		final List<?> provenance = (List<?>) a.get("datasourceProvenance");
		// Only ds1's provenance is kept for A, because ds2 is hidden. The datasource key holds the
		// repository name, and publisherId is found from "finch press" by the normalised name
		// lookup.
		assertEquals(1, provenance.size());
		assertEquals("Open Repository", ((DBObject) provenance.get(0)).get("datasource"));
		assertEquals("pub1", ((DBObject) provenance.get(0)).get("publisherId"));
		final DBObject relation = (DBObject) ((List<?>) a.get("relations")).get(0);
		// The relation carries B's title and authors from the object table.
		assertEquals("Title B", relation.get("targetTitle"));
		assertEquals(Arrays.asList("Boag, P."), relation.get("authors"));
		assertEquals("B", ((DBObject) relation.get("targetPID")).get("id"));
		// The relation's provenance keeps hidden ds2, so the visibility check that dropped it from
		// A's provenance is not applied here.
		assertEquals("Hidden Repository", ((DBObject) ((List<?>) relation.get("relationProvenance")).get(0)).get("datasource"));
	}

	@Test
	public void exportIntersectionKeepsHiddenProvenance() {
		jdbc.execute("insert into dli_provenance values ('A', 'doi', 'ds2', 'collected', 'complete', 'active', '2020', null)");
		// With exportIntersection set to true, the export must include hidden provenance, which
		// the default store export drops.
		final String export = new Gson().toJson(Lists.newArrayList(ctx.getBean(DLIDBManager.class).getAllDLIObjectRecord(true, false)));
		assertTrue(export, export.contains("\"datasource\":\"Hidden Repository\""));
	}

	@Test
	public void resolvingRendersTheKnownPids() throws Exception {
		// A snapshot of the live threads, used at the end to tell which threads this test started.
		final Set<Thread> threads = Thread.getAllStackTraces().keySet();
		final NodeToken token = new NodeToken();
		// Three pids are handed over as a result-set EPR string. The test expects only two of them
		// to resolve.
		token.getEnv().setAttribute("pids", new IterableResultSetFactory()
				.createIterableResultSet(Arrays.asList("10.5061/dryad.7", "10.9999/missing", "10.1371/journal.42")).toString());
		ctx.getBean("resolvingHarvestedPid", SimpleJobNode.class).execute(token);
		final List<String> records = Lists.newArrayList(WorkflowRunner.records(token.getEnv().getAttribute("resolved")));
		// Workers finish in any order, so sorting fixes the order: "10.1371/journal.42" comes
		// before "10.5061/dryad.7".
		Collections.sort(records);
		assertEquals(2, records.size());
		assertTrue(records.get(0), records.get(0).contains("<pid type=\"doi\">10.1371/journal.42</pid>"));
		assertTrue(records.get(0), records.get(0).contains("<author>Grant, Peter</author><author>Boag</author>"));
		assertTrue(records.get(1), records.get(1).contains("<title>Beak measurements of island finches</title>"));
		assertTrue(records.get(1), records.get(1).contains("<date>2014-3</date>\n\t<type>dataset</type>"));
		// Executors name their default threads "pool-N-thread-M". Each such thread created during
		// the test must end within 5 seconds, which shows the workers stopped after the
		// terminator.
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!threads.contains(thread) && thread.getName().startsWith("pool-")) {
				thread.join(5000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
	}
}
