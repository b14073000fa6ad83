/*
 * Writes a sitemap.xml listing the URLs added before create().
 */
package SyleDex;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;

public class ProjectSitemapXmlFileCreator extends ProjectFileCreator {

	/**
	 * The set drops duplicate URLs, and the order of the entries is unspecified.
	 */
	private HashSet<String> urls = new HashSet<>();

	public ProjectSitemapXmlFileCreator(String folderPath) throws FileNotFoundException,
			UnsupportedEncodingException {
		super(folderPath, "sitemap.xml");
	}

	public void addUrl(String url) {
		urls.add(url);
	}

	@Override
	protected void initialize() {
		String sitemapText = "<sitemap>\n";
		// With no URLs, one empty loc entry is written so the file still shows the expected shape.
		if(urls.size() > 0) {
			for (String url : urls) {
				sitemapText += "   <loc>" + url + "</loc>\n";
			}
		} else {
			sitemapText += "     <loc></loc>\n";
		}
		sitemapText += "</sitemap>";

		exampleText = sitemapText;
	}
}
