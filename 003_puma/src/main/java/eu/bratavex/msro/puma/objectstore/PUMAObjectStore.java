/*
 * Keeps XML records in the MongoDB collection "store". initialize empties the collection, indexes
 * it and prepares the XML reader. feedStore parses each record into a document holding its
 * identifiers, its body and an index flag set from the deduplication map. getRecordsToIndex
 * streams the bodies of documents whose flag is 1. The reader is shared state set only by
 * initialize, so feedStore depends on that call coming first.
 */
package eu.bratavex.msro.puma.objectstore;

import com.google.common.collect.BiMap;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.io.StringReader;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Required;
import org.xml.sax.SAXException;

public class PUMAObjectStore {

	private static final Log log = LogFactory.getLog(PUMAObjectStore.class);

	private static final String COLLECTION_NAME = "store";

	/**
	 * Reset at the start of each feedStore and raised per insert, so after a feed ends it equals
	 * that call's return value.
	 */
	private int totalItem = 0;

	private DB db;
	private SAXReader reader;

	public void initialize() {
		final DBCollection collection = db.getCollection(COLLECTION_NAME);

		collection.createIndex(new BasicDBObject("id", 1));
		collection.createIndex(new BasicDBObject("oai_id", 1));
		// The "index" field is the one getRecordsToIndex filters on.
		collection.createIndex(new BasicDBObject("index", 1));
		// An empty query matches every document, so the collection is fully cleared before each
		// feed.
		collection.remove(new BasicDBObject());
		reader = new SAXReader();
		try {
			// External entities and DTD loading are turned off. If the parser rejects a feature,
			// only a warning is logged and the reader is still used.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (final SAXException e) {
			log.warn("Unable to disable external entities on XML reader", e);
		}
	}

	public int feedStore(final Iterable<String> data, final BiMap<String, String> deduplicatedRecord) {
		this.totalItem = 0;
		int insertedRecords = 0;
		final DBCollection collection = db.getCollection(COLLECTION_NAME);
		// A record that is not well-formed XML is logged and skipped. Any other failure ends the
		// whole feed. Records inserted so far stay, and their number is what is returned.
		try {
			for (final String record : data) {
				final DBObject metadata = generateMetadata(record, deduplicatedRecord);
				// A null result means the record failed to parse, so it is not counted.
				if (metadata == null) {
					continue;
				}
				collection.insert(metadata);
				totalItem++;
				insertedRecords++;

			}
		} catch (final Throwable e) {
			log.error("Error on inserting record", e);
		}

		return insertedRecords;
	}

	// Records that enrich another one, or whose object identifier starts with "people", are flagged with index 1
	private DBObject generateMetadata(final String record, final BiMap<String, String> deduplicatedRecord) {
		try {
			final Document doc = reader.read(new StringReader(record));
			// local-name() matches the element in any namespace. A missing element yields an empty
			// string, not null.
			final String recordIdentifier = doc.valueOf("//*[local-name()='recordIdentifier']");
			final String objectIdentifier = doc.valueOf("//*[local-name()='objIdentifier']");

			final BasicDBObject result = new BasicDBObject();
			result.put("id", objectIdentifier);
			result.put("oai_id", recordIdentifier);
			result.put("body", record);

			// With the map {A→B}, record A gets enriches=B and index 1, while record B gets
			// enrichedBy=A and index 0, so only the key side of a pair is indexed.
			if (deduplicatedRecord.containsKey(recordIdentifier)) {
				result.put("enriches", deduplicatedRecord.get(recordIdentifier));
				result.put("index", 1);
			} else if (deduplicatedRecord.containsValue(recordIdentifier)) {
				result.put("enrichedBy", deduplicatedRecord.inverse().get(recordIdentifier));
				result.put("index", 0);
			} else if (objectIdentifier.startsWith("people")) {
				result.put("index", 1);
			} else {
				result.put("index", 0);
			}
			return result;
		} catch (final DocumentException e) {
			log.error("Error on parsing object " + record, e);

		}
		return null;
	}

	public Iterable<String> getRecordsToIndex() {

		// Each iterator() call runs a fresh find, so the iterable can be walked more than once.
		// remove does nothing.
		return new Iterable<String>() {

			@Override
			public Iterator<String> iterator() {

				final BasicDBObject query = new BasicDBObject("index", 1);
				final DBCollection collection = db.getCollection(COLLECTION_NAME);
				final DBCursor cursor = collection.find(query);

				return new Iterator<String>() {

					@Override
					public boolean hasNext() {
						return cursor.hasNext();
					}

					@Override
					public String next() {
						final DBObject next = cursor.next();
						// The cast holds because generateMetadata always stores the body as the
						// original string.
						return (String) next.get("body");
					}

					@Override
					public void remove() {}
				};

			}
		};
	}

	public DB getDb() {
		return db;
	}

	@Required
	public void setDb(final DB db) {
		this.db = db;
	}

	public int getTotalItem() {
		return totalItem;
	}

}
