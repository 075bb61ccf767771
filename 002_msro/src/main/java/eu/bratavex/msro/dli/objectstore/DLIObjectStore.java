/*
 * Replaces the whole content of the Mongo collection with the given objects, one document each,
 * built from Gson's JSON. totalItem counts the inserts as they happen and is volatile, so another
 * thread can read the progress while feedStore runs. setDb must be called before feedStore.
 */
package eu.bratavex.msro.dli.objectstore;

import com.google.gson.Gson;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;

import eu.bratavex.msro.workflows.dli.model.DLIObject;

import org.springframework.beans.factory.annotation.Required;

/**
 * Mongo-backed collection "dli" holding one document per exported DLIObject.
 */
public class DLIObjectStore {

	private static final String COLLECTION_NAME = "dli";

	private volatile int totalItem = 0;

	private DB db;

	public void feedStore(final Iterable<DLIObject> objects) {
		// Reset first, so a rerun reports progress from 0 rather than adding to the last run's
		// count.
		totalItem = 0;
		final DBCollection collection = db.getCollection(COLLECTION_NAME);
		collection.remove(new BasicDBObject());
		final Gson gson = new Gson();
		for (final DLIObject object : objects) {
			// Gson leaves out null fields by default, so an unset field has no key in the stored
			// document.
			collection.insert(BasicDBObject.parse(gson.toJson(object)));
			totalItem++;
		}
	}

	@Required
	public void setDb(final DB db) {
		this.db = db;
	}

	public int getTotalItem() {
		return totalItem;
	}
}
