package eu.bratavex.functionality.index.client;

import java.io.File;

/**
 * Stand-in for the index service: each index is the folder format-layout-interpretation of XML
 * records under dir.
 */
public class IndexClientFactory {
	private String dir;

	public IndexClient getClient(final String format, final String layout, final String interpretation) {
		return new IndexClient(new File(dir, format + "-" + layout + "-" + interpretation));
	}

	public void setDir(final String dir) {
		this.dir = dir;
	}
}
