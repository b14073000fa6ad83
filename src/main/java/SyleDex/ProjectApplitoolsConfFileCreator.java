/*
 * Writes applitoolsConf.xml holding an API key, a placeholder unless one is supplied.
 */
package SyleDex;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class ProjectApplitoolsConfFileCreator extends ProjectFileCreator {

	/**
	 * Used when the one-argument constructor is chosen.
	 */
	private String apiKey = "YOUR_API_KEY";

	public ProjectApplitoolsConfFileCreator(String projectPath) throws FileNotFoundException,
	UnsupportedEncodingException {
		super(projectPath, "applitoolsConf.xml");
	}

	/**
	 * The key is assigned after super() yet still appears in the file, because initialize() builds
	 * the text only later, in create().
	 */
	public ProjectApplitoolsConfFileCreator(String projectPath, String apiKey) throws FileNotFoundException,
	UnsupportedEncodingException {
		super(projectPath, "applitoolsConf.xml");
		this.apiKey = apiKey;
	}

	@Override
	protected void initialize() {
		exampleText =
				"<settings>" + "\n" +
						"	<apikey>" + apiKey + "</apikey>" + "\n" +
						"</settings>";
	}
}
