/*
 * Workflow job node that fetches records from the injected manager with
 * getAllDLIObjectRecord(false, true), passes the whole Iterable to the object store's feedStore,
 * and then returns Arc.DEFAULT_ARC.
 */
package eu.bratavex.msro.dli.workflows.nodes.store;

import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.msro.dli.objectstore.DLIObjectStore;
import eu.bratavex.msro.workflows.dli.manager.DLIDBManager;
import eu.bratavex.msro.workflows.dli.model.DLIObject;
import eu.bratavex.msro.workflows.nodes.ProgressJobNode;
import eu.bratavex.msro.workflows.nodes.SimpleJobNode;
import eu.bratavex.msro.workflows.util.ProgressProvider;

import org.springframework.beans.factory.annotation.Autowired;

public class StoreDLIObjectJobNode extends SimpleJobNode implements ProgressJobNode {
	@Autowired
	DLIDBManager     manager;
	@Autowired
	DLIObjectStore store;

	@Override
	protected String execute(final NodeToken token) throws Exception {
		final Iterable<DLIObject> objectRecord = manager.getAllDLIObjectRecord(false, true);
		store.feedStore(objectRecord);
		return Arc.DEFAULT_ARC;
	}

	@Override
	public ProgressProvider getProgressProvider() {
		// Reports no known total, since getTotalValue returns -1 and isInaccurate returns true;
		// the current value is whatever the store's getTotalItem returns at each query.
		return new ProgressProvider() {

			@Override
			public int getTotalValue() {

				return -1;
			}

			@Override
			public int getCurrentValue() {

				return store.getTotalItem();
			}

			@Override
			public boolean isInaccurate() {
				return true;
			}
		};
	}

}
