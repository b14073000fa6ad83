/*
 * Filled-in definitions.xml whose keys match the selectors used by the example job.
 */
package SyleDex;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public class ExampleDefinitionsFileCreator extends ProjectDefinitionsFileCreator {

	public ExampleDefinitionsFileCreator(String projectPath) throws FileNotFoundException,
			UnsupportedEncodingException {
		super(projectPath);
	}

	@Override
	protected void initialize() {
		// These keys are what "var[User Name]", "var[Password]" and "var[Login Button]" in the
		// example job resolve against.
		exampleText =
				"<definitions>" + "\n" +
						"	<var key=\"User Name\">#username</var>" + "\n" +
						"	<var key=\"Password\">#password</var>" + "\n" +
						"	<var key=\"Login Button\">#login > button > i</var>" + "\n" +
						"</definitions>";
	}
}
