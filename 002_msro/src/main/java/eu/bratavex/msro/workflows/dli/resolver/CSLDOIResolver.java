/*
 * Builds a complete DLIObject from the CSL-JSON returned for resolverUrl followed by the pid. A
 * FileNotFoundException while reading the body yields null, so the caller moves on to its next
 * resolver. Any other IOException propagates to the caller.
 */
package eu.bratavex.msro.workflows.dli.resolver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.bratavex.msro.workflows.dli.model.DLIObject;
import eu.bratavex.msro.workflows.dli.model.DLIObjectType;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;

/**
 * Resolves a DOI by content negotiation: the CSL-JSON found at the resolver URL followed by the pid.
 */
public class CSLDOIResolver implements DOIResolver {

	/**
	 * Injected from a property. The msro test points it at a file: URI of a folder, so resolverUrl
	 * plus the pid names a local file.
	 */
	@Value("${dli.resolver.doi.url}")
	private String resolverUrl;

	@Override
	public DLIObject resolve(final String pid) throws IOException {
		// Plain concatenation with no encoding: the pid is appended as it is, so the URL must
		// already end with its separator.
		final URLConnection connection = new URL(resolverUrl + pid).openConnection();
		connection.setRequestProperty("Accept", "application/vnd.citationstyles.csl+json");
		final JsonObject csl;
		try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
			csl = JsonParser.parseReader(reader).getAsJsonObject();
		} catch (final FileNotFoundException e) {
			return null;
		}
		final DLIObject object = new DLIObject();
		object.setPid(pid);
		object.setPidType("doi");
		// Titles is never null: it holds one title, or is empty when "title" is missing.
		object.setTitles(csl.has("title") ? new String[] { csl.get("title").getAsString() } : new String[] {});
		final List<String> authors = new ArrayList<String>();
		if (csl.has("author")) {
			for (final JsonElement author : csl.getAsJsonArray("author")) {
				final JsonObject name = author.getAsJsonObject();
				// "family, given" when a given name exists, otherwise the family name alone. For
				// example, this gives "Grant, Peter" and "Boag".
				authors.add(name.has("given") ? name.get("family").getAsString() + ", " + name.get("given").getAsString()
						: name.get("family").getAsString());
			}
		}
		object.setAuthors(authors.toArray(new String[] {}));
		if (csl.has("issued")) {
			final List<String> parts = new ArrayList<String>();
			// Only the first date-parts array is used, and its numbers are joined unpadded, so
			// [2014, 3] becomes "2014-3". Without "issued", the date stays null.
			csl.getAsJsonObject("issued").getAsJsonArray("date-parts").get(0).getAsJsonArray().forEach(part -> parts.add(part.getAsString()));
			object.setDate(String.join("-", parts));
		}
		// Only the CSL type "dataset" maps to dataset. Every other or missing type becomes
		// publication, so unknown is never set here.
		object.setType(csl.has("type") && "dataset".equals(csl.get("type").getAsString()) ? DLIObjectType.dataset : DLIObjectType.publication);
		object.setCompletionStatus("complete");
		return object;
	}
}
