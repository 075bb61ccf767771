package eu.bratavex.functionality.index.client;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the index client over a folder of XML records: the query field="value" matches the
 * records holding an element of local name field whose text is value.
 */
public class IndexClient {
	private static final Pattern QUERY = Pattern.compile("(\\w+)=\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final File folder;

	IndexClient(final File folder) {
		this.folder = folder;
	}

	public LookupResponse lookup(final String query, final List<String> filters, final int from, final int to)
			throws IndexClientException {
		final Matcher matcher = QUERY.matcher(query);
		final File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
		if (!matcher.matches() || (files == null)) { throw new IndexClientException("Cannot run " + query + " on " + folder); }
		final Pattern element = Pattern.compile("<(\\w+:)?" + matcher.group(1) + "(\\s[^>]*)?>"
				+ Pattern.quote(matcher.group(2).replaceAll("\\\\(.)", "$1")) + "</(\\w+:)?" + matcher.group(1) + ">");
		Arrays.sort(files);
		final List<String> records = new ArrayList<String>();
		try {
			for (final File file : files) {
				final String record = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				if (element.matcher(record).find()) {
					records.add(record);
				}
			}
		} catch (final IOException e) {
			throw new IndexClientException(e.getMessage());
		}
		return new LookupResponse(records.subList(Math.min(from, records.size()), Math.min(to, records.size())));
	}
}
