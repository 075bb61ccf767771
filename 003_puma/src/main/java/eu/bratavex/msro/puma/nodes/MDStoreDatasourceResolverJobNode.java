/*
 * Runs a configured XQuery against the IS lookup service. It writes the matching MDStore ids into
 * the workflow environment as one JSON array under the fixed key "mdId".
 */
package eu.bratavex.msro.puma.nodes;

import com.google.gson.Gson;
import com.googlecode.sarasvati.Arc;
import com.googlecode.sarasvati.NodeToken;

import eu.bratavex.enabling.is.lookup.rmi.ISLookUpService;
import eu.bratavex.enabling.locators.UniqueServiceLocator;
import eu.bratavex.msro.workflows.nodes.SimpleJobNode;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Value;

public class MDStoreDatasourceResolverJobNode extends SimpleJobNode {

	private static final Log log = LogFactory.getLog(MDStoreDatasourceResolverJobNode.class);

	/**
	 * The query text comes from the named configuration property.
	 */
	@Value("${dnet.dataload.datasource.mdstores.xquery}")
	private String xquery;

	@Resource
	private UniqueServiceLocator serviceLocator;

	@Override
	public String execute(final NodeToken token) throws Exception {
		log.info("resolving MDStore ");

		final List<String> mdIds = serviceLocator.getService(ISLookUpService.class).quickSearchProfile(xquery);

		log.info(String.format("adding %s mdStore ids in wf env", mdIds.size()));
		// Gson writes the list as a JSON array, so ids a and b become ["a","b"], and an empty
		// result becomes "[]".
		token.getEnv().setAttribute("mdId", new Gson().toJson(mdIds));

		return Arc.DEFAULT_ARC;
	}

}
