/*
 * Writes a blank definitions.xml with one empty var entry as a skeleton.
 */
package SyleDex;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class ProjectDefinitionsFileCreator extends ProjectFileCreator {

	public ProjectDefinitionsFileCreator(String projectPath) throws FileNotFoundException, UnsupportedEncodingException {
		super(projectPath, "definitions.xml");
	}

	@Override
	protected void initialize() {
		exampleText =
				"<definitions>" + "\n" +
						"	<var key=\"\"></var>" + "\n" +
				"</definitions>";
	}
}
