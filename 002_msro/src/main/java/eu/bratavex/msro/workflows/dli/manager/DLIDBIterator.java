/*
 * Streams the rows of exported_view and turns each one into a DLIObject, then into the caller's
 * type T through a converter. The constructor loads datasource and publisher lookup maps from the
 * manager and prefetches the first row, which opens the connection. next hands out the prefetched
 * object and reads the following row, keeping the cursor one row ahead of the caller. Provenance
 * and relations arrive as JSON text and are parsed with Gson, with datasource ids resolved through
 * the lookup map. The connection is closed once the rows run out.
 */
package eu.bratavex.msro.workflows.dli.manager;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import eu.bratavex.miscutils.collections.Pair;
import eu.bratavex.msro.workflows.dli.model.DLIObject;
import eu.bratavex.msro.workflows.dli.model.DLIObjectType;
import eu.bratavex.msro.workflows.dli.model.DLIPID;
import eu.bratavex.msro.workflows.dli.model.DLIProvenance;
import eu.bratavex.msro.workflows.dli.model.DLIRelation;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DLIDBIterator<T> implements Iterator<T> {

	private static final Log log = LogFactory.getLog(DLIDBIterator.class);


	/**
	 * Cap used by parseRelation when limitRelation is set: the check runs after each add, using
	 * the count before it is incremented, so a row keeps at most 3002 relations (the 3002nd sees a
	 * count of 3001 > 3000).
	 */
	private final static int             MAX_ELEMENT    = 3000;
	private final String sqlString = "select * from exported_view";
	private final DLIDBManager manager;
	private final DataSource   inputDatasource;
	private final boolean      limitRelation;

	/**
	 * Row read ahead of the caller; null means the rows are exhausted or reading failed.
	 */
	private DLIObject nextObject;

	private Connection currentConnection;
	private ResultSet  inputResultSet;
	private DLIObject  dliObject;
	/**
	 * Maps a raw ds_id from the JSON to a pair holding the id to record and whether that
	 * datasource is visible.
	 */
	private Map<String, Pair<String, Boolean>> datasourceMap;
	/**
	 * Keyed by lowercased, trimmed names; looked up both with a provenance publisher name and with
	 * a resolved datasource id.
	 */
	private Map<String, String>                publisherByNameMap;
	private Function<DLIObject, T>             converter;
	/**
	 * When true, provenance from datasources that are not visible is kept instead of dropped.
	 */
	private boolean                            exportIntersection = false;

	/**
	 * The lookup maps are fetched once here and reused for every row; the final prefetch runs the
	 * query, so constructing an iterator already opens a connection.
	 */
	public DLIDBIterator(final DLIDBManager manager, final DataSource inputDatasource,
                         final boolean exportIntersection, final Function<DLIObject, T> converter, final boolean limitRelation) {
		this.manager = manager;
		this.inputDatasource = inputDatasource;
		this.exportIntersection = exportIntersection;
		datasourceMap = manager.getDataSourceByIDMaps();
		publisherByNameMap = manager.getPublisherByNameMap();
		this.limitRelation = limitRelation;
		this.converter = converter;
		nextObject = constructNextObject();

	}

	@Override
	public boolean hasNext() {
		// Closing here covers the path where reading stopped in constructNextObject's outer catch,
		// which does not close; closing an already closed JDBC connection is a no-op.
		if (nextObject == null) {
			tryToCloseConnection();
		}

		return nextObject != null;

	}

	@Override
	public T next() {
		// The following row is read before the current one is converted, so the cursor is already
		// advanced when converter runs.
		final DLIObject tmp = nextObject;
		nextObject = constructNextObject();
		return converter.apply(tmp);
	}

	@Override
	public void remove() {}

	private DLIObject constructNextObject() {
		// The first call opens the query. If opening fails, inputResultSet stays null and the
		// iterator is empty.
		if (inputResultSet == null)
			createInputResultSet();
		try {
			// A false from next() ends the iteration: the connection is closed and null tells
			// hasNext that no rows remain.
			if ((inputResultSet == null) || !inputResultSet.next()) {
				tryToCloseConnection();
				return null;
			}
			dliObject = new DLIObject();
			dliObject.setPid(inputResultSet.getString("pid"));
			dliObject.setPidType(inputResultSet.getString("pid_type"));
			final List<String> titles = Lists.newArrayList();
			// A JDBC array's result set holds the element index in column 1 and the value in
			// column 2, hence getString(2); a SQL null array leaves the titles empty.
			final Array tArray = inputResultSet.getArray("title");
			if (tArray != null) {
				final ResultSet trs = tArray.getResultSet();
				while (trs.next()) {
					titles.add(trs.getString(2));
				}
			}
			dliObject.setTitles(titles.toArray(new String[] {}));
			final List<String> authors = Lists.newArrayList();
			final Array aArray = inputResultSet.getArray("authors");

			if (aArray != null) {
				final ResultSet trs = aArray.getResultSet();
				while (trs.next()) {
					authors.add(trs.getString(2));
				}
			}
			dliObject.setAuthors(authors.toArray(new String[] {}));
			dliObject.setDate(inputResultSet.getString("creation_date"));
			final String type = inputResultSet.getString("type");
			// An unknown or null type string makes valueOf throw; the object then keeps no type
			// rather than being dropped.
			try {
				dliObject.setType(DLIObjectType.valueOf(type));
			} catch (final Throwable e) {
				// ignore
			}
			dliObject.setCompletionStatus(inputResultSet.getString("completion_status"));
			final String provenance = inputResultSet.getString("provenance");
			// A malformed provenance value, such as an unknown datasource, is logged, and the object
			// is still returned without provenance.
			try {
				final List<DLIProvenance> prov = parseProvenance(provenance);
				dliObject.setDatasourceProvenance(prov);
			} catch (final Exception e) {
				log.error("Error for DOI " + inputResultSet.getString(2) + "   " + provenance, e);
			}
			final String s = inputResultSet.getString("relations");
			// A null relations column leaves relations unset; a parse failure, such as a
			// datasource id missing from datasourceMap, is logged and the row is still returned
			// without relations.
			try {
				if (s != null) {
					final List<DLIRelation> rels = parseRelation(s);
					if (rels != null)
						dliObject.setRelations(rels);
				}
			} catch (final Exception e) {
				log.error("Error for DOI " + inputResultSet.getString(2) + "   " + s, e);
			}

			return dliObject;
		} catch (final Exception e) {
			log.error("Error on iterating on all objects", e);
			return null;
		}

	}

	private void createInputResultSet() {
		try {
			currentConnection = inputDatasource.getConnection();
			final PreparedStatement st = currentConnection.prepareStatement(sqlString);
			// Auto-commit is turned off and a fetch size of 100 is set before executing, so the
			// driver may pull rows in batches of 100 instead of loading the whole view at once.
			currentConnection.setAutoCommit(false);
			st.setFetchSize(100);
			inputResultSet = st.executeQuery();
		} catch (final Exception e) {
			// On failure inputResultSet stays null, which constructNextObject treats as an empty
			// result.
			log.error("Error on iterating on all objects", e);
			if (currentConnection != null)
				tryToCloseConnection();
		}
	}

	/**
	 * currentConnection is not cleared, so this may run more than once on the same connection.
	 */
	private void tryToCloseConnection() {
		if (currentConnection != null)
			try {
				currentConnection.close();
			} catch (final SQLException e1) {
				log.error("Error on closing connection", e1);
			}
	}

	/**
	 * Returns null when the element itself or the key's value is JSON null. The key must be
	 * present, because get returns Java null for an absent key and the chained call throws, which
	 * the callers' catch blocks log.
	 */
	private String getObject(final JsonElement element, final String key) {
		if (element.isJsonNull()) { return null; }
		if (element.getAsJsonObject().get(key).isJsonNull()) { return null; }
		return element.getAsJsonObject().get(key).getAsString();
	}

	/**
	 * Follows the same null rules as getObject, and an empty array also gives null rather than an
	 * empty list; each item is read with getAsString, so the array must hold primitives.
	 */
	private List<String> getArrayObject(final JsonElement element, final String key) {
		if (element.isJsonNull()) { return null; }
		if (element.getAsJsonObject().get(key).isJsonNull()) { return null; }
		final JsonArray inputArray = element.getAsJsonObject().get(key).getAsJsonArray();
		if ((inputArray == null) || (inputArray.size() == 0)) { return null; }
		final int size = inputArray.size();
		final List<String> result = Lists.newArrayList();
		for (int i = 0; i < size; i++) {
			result.add(inputArray.get(i).getAsString());
		}
		return result;

	}

	private List<DLIProvenance> parseProvenance(final String input) {
		if (input == null) { return null; }
		// Every square bracket is removed and one outer pair is added back, which flattens nested
		// arrays: [[{a}],[{b}]] becomes [{a},{b}]. Brackets inside string values are removed too.
		final String fixedInput = input.replaceAll("\\[", "").replaceAll("\\]", "");
		final JsonElement jElement = new JsonParser().parse("[" + fixedInput + "]");
		if (jElement.isJsonNull()) { return null; }
		final JsonArray datasourcesArray = jElement.getAsJsonArray();
		// Input made only of brackets parses as an empty array and yields null instead of an empty
		// list.
		if (datasourcesArray.size() == 0) { return null; }
		// Keyed by the resolved datasource id, so repeated entries for one datasource keep only
		// the last one seen, and the returned list follows HashMap order, not input order.
		final Map<String, DLIProvenance> provenanceMaps = Maps.newHashMap();
		for (final JsonElement currentDatasource : datasourcesArray) {
			String ds_id = getObject(currentDatasource, "ds_id");
			final String provision_mode = getObject(currentDatasource, "provision_mode");
			final String completion_status_prov = getObject(currentDatasource, "completion_status");
			final String contribution = getObject(currentDatasource, "contribution");
			final String collection_date = getObject(currentDatasource, "collection_date");
			final String publisher = getObject(currentDatasource, "publisher");
			String publisherId = null;
			// The literal text "null" counts as no publisher; names are matched lowercased and
			// trimmed, so " Foo " and "foo" give the same publisherId.
			if ((publisher != null) && !"null".equals(publisher) &&
					publisherByNameMap.containsKey(publisher.toLowerCase().trim())) {
				publisherId = publisherByNameMap.get(publisher.toLowerCase().trim());
			}
			// An id absent from datasourceMap gives a null pair, and the next line throws, which
			// aborts the whole list, not just this entry.
			final Pair<String, Boolean> ds_info = datasourceMap.get(ds_id);
			ds_id = ds_info.getKey();
			final boolean visible = ds_info.getValue();
			if (!visible && !exportIntersection)
				continue;
			provenanceMaps.put(ds_id,
					new DLIProvenance(ds_id, provision_mode, completion_status_prov, contribution, collection_date, visible,
							publisherByNameMap.get(ds_id.toLowerCase().trim()), publisher, publisherId));
		}
		return Lists.newArrayList(provenanceMaps.values());
	}

	/**
	 * Unlike parseProvenance, the JSON is parsed as given, relations keep input order, repeated
	 * datasources are kept, hidden ones are not filtered, and contribution is always null.
	 */
	private List<DLIRelation> parseRelation(final String input) {
		if (input == null) { return null; }
		final List<DLIRelation> result = Lists.newArrayList();
		final JsonElement jElement = new JsonParser().parse(input);
		final JsonArray jarray = jElement.getAsJsonArray();
		int i = 0;
		for (final JsonElement relation : jarray) {
			final DLIRelation currentrelation = new DLIRelation();

			final String record_id = getObject(relation, "record_id");
			final String source_pid = getObject(relation, "source_pid");
			final String target_type = getObject(relation, "target_type");
			final String target_pid = getObject(relation, "target_pid");
			final String target_pid_type = getObject(relation, "target_pid_type");
			final String title = getObject(relation, "title");
			final List<String> authors = getArrayObject(relation, "authors");
			final String relationSemantics = getObject(relation, "relation");
			final String completion_status = getObject(relation, "completion_status");

			currentrelation.setSourceRecordId(record_id);
			currentrelation.setSourcePid(source_pid);
			try {
				// An unknown or null target_type leaves the target type unset.
				currentrelation.setTargetType(DLIObjectType.valueOf(target_type));
			} catch (final Throwable e) {
				// ignore
			}
			currentrelation.setTargetPID(new DLIPID(target_pid, target_pid_type));
			currentrelation.setTargetTitle(title);
			currentrelation.setRelationSemantics(relationSemantics);
			currentrelation.setCompletionStatus(completion_status);
			currentrelation.setAuthors(authors);

			// For a relation object the datasources key must be present; a JSON null there leaves
			// the relation provenance unset.
			if (!relation.isJsonNull()) {
				final JsonElement datasourceJson = relation.getAsJsonObject().get("datasources");
				if (!datasourceJson.isJsonNull()) {
					final List<DLIProvenance> prov = Lists.newArrayList();
					final JsonArray datasourcesArray = datasourceJson.getAsJsonArray();
					for (final JsonElement currentDatasource : datasourcesArray) {
						String ds_id = getObject(currentDatasource, "ds_id");
						final String provision_mode = getObject(currentDatasource, "provision_mode");
						final String completion_status_prov = getObject(currentDatasource, "completion_status");
						final String collection_date = getObject(currentDatasource, "collection_date");
						final Pair<String, Boolean> ds_info = datasourceMap.get(ds_id);
						ds_id = ds_info.getKey();
						final boolean visible = ds_info.getValue();
						prov.add(new DLIProvenance(ds_id, provision_mode, completion_status_prov, null, collection_date, visible));
					}
					currentrelation.setRelationProvenance(prov);
				}

			}

			result.add(currentrelation);

			if ((i++ > MAX_ELEMENT) && limitRelation)
				return result;
		}

		return result;
	}
}
