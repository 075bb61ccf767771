/*
 * Owns the link database through a JdbcTemplate built from the injected DataSource, so
 * setDataSource must run before any other call. Four statements merge the harvested data in the
 * temp_ tables into the dli_ tables, add placeholder objects for relation targets, add inverse
 * relations, and empty the temp tables. deductRelation only reverses relations whose target is
 * already an object, so it finds more after insertIntersectedPid has run. The two map methods load
 * lookup tables, and getAllDLIObjectRecord exports the objects lazily.
 */
package eu.bratavex.msro.workflows.dli.manager;

import com.google.common.base.Functions;

import eu.bratavex.miscutils.collections.Pair;
import eu.bratavex.msro.workflows.dli.model.DLIObject;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The link database: merges the harvested temporary rows into the main tables, completes them and
 * exports them as DLIObjects.
 */
public class DLIDBManager {

	private DataSource dataSource;
	/**
	 * Both fields come from the same DataSource in setDataSource. Queries go through the template,
	 * while the export iterator receives the raw DataSource.
	 */
	private JdbcTemplate jdbcTemplate;

	public Map<String, Pair<String, Boolean>> getDataSourceByIDMaps() {
		final Map<String, Pair<String, Boolean>> result = new HashMap<String, Pair<String, Boolean>>();
		// Keyed by datasource id. A repeated id keeps the row read last.
		jdbcTemplate.query("select id, export_id, visible from datasource",
				rs -> { result.put(rs.getString("id"), new Pair<String, Boolean>(rs.getString("export_id"), rs.getBoolean("visible"))); });
		return result;
	}

	public Map<String, String> getPublisherByNameMap() {
		final Map<String, String> result = new HashMap<String, String>();
		// Keys are normalised, so the stored name " Finch Press " is found as "finch press". Names
		// that differ only in case or surrounding spaces share one key, and the last row read
		// wins.
		jdbcTemplate.query("select id, name from publisher", rs -> { result.put(rs.getString("name").toLowerCase().trim(), rs.getString("id")); });
		return result;
	}

	public Iterable<DLIObject> getAllDLIObjectRecord(final boolean exportIntersection, final boolean limitRelation) {
		// Every call to iterator() builds a new DLIDBIterator, so the Iterable can be walked more
		// than once, and each pass reads the database again. The identity function passes the
		// objects through unchanged.
		return () -> new DLIDBIterator<DLIObject>(this, dataSource, exportIntersection, Functions.<DLIObject> identity(), limitRelation);
	}

	public void upsertRecord() {
		// "distinct on" keeps one temp_object row per (pid, pid_type), because PostgreSQL rejects
		// an ON CONFLICT DO UPDATE that would touch the same row twice in one statement. Which
		// duplicate survives is not ordered. Existing objects take the harvested title, authors,
		// date, type and status. The other three inserts skip rows already present, so rerunning
		// the merge adds nothing.
		jdbcTemplate.execute("insert into dli_object select distinct on (pid, pid_type) * from temp_object "
				+ "on conflict (pid, pid_type) do update set title = excluded.title, authors = excluded.authors, "
				+ "creation_date = excluded.creation_date, type = excluded.type, completion_status = excluded.completion_status;"
				+ "insert into dli_provenance select * from temp_provenance on conflict do nothing;"
				+ "insert into dli_relation select * from temp_relation on conflict do nothing;"
				+ "insert into dli_relation_provenance select * from temp_relation_provenance on conflict do nothing");
	}

	public void insertIntersectedPid() {
		// Each relation target with no dli_object row becomes an object with the relation's
		// target_type and status 'incomplete', and no title or authors. "distinct on" adds a
		// target that several relations point to only once.
		jdbcTemplate.execute("insert into dli_object (pid, pid_type, type, completion_status) "
				+ "select distinct on (target_pid, target_pid_type) target_pid, target_pid_type, target_type, 'incomplete' from dli_relation r "
				+ "where not exists (select 1 from dli_object o where o.pid = r.target_pid and o.pid_type = r.target_pid_type)");
	}

	public void deductRelation() {
		// For each relation whose name has a row in inverse_relation, this inserts the reversed
		// relation with the inverse name. The new target_type is the original source's type, taken
		// through the left join, so it is null when the source is not an object. The inner join on
		// t skips relations whose target is not an object. Example: A Cites B becomes B IsCitedBy
		// A, with target_type publication when A is a publication.
		jdbcTemplate.execute("insert into dli_relation (source_pid, source_pid_type, target_pid, target_pid_type, relation, target_type, record_id) "
				+ "select r.target_pid, r.target_pid_type, r.source_pid, r.source_pid_type, i.inverse, s.type, r.record_id from dli_relation r "
				+ "join inverse_relation i on i.relation = r.relation "
				+ "join dli_object t on t.pid = r.target_pid and t.pid_type = r.target_pid_type "
				+ "left join dli_object s on s.pid = r.source_pid and s.pid_type = r.source_pid_type on conflict do nothing");
	}

	public void dropTemporaryData() {
		// One statement empties all four temp tables. The dli_ tables are untouched.
		jdbcTemplate.execute("truncate temp_object, temp_provenance, temp_relation, temp_relation_provenance");
	}

	public void setDataSource(final DataSource dataSource) {
		this.dataSource = dataSource;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}
}
