/*
 * Base for project files. Subclasses fill exampleText in initialize(), and create() prints it once
 * and closes the file.
 */
package SyleDex;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

public abstract class ProjectFileCreator extends FileCreator {

	protected String exampleText;

	protected abstract void initialize();

	public ProjectFileCreator(String projectPath, String fileName) throws FileNotFoundException, UnsupportedEncodingException {
		// The parts are joined with no separator, so projectPath must end with one: "proj/" +
		// "job.xml".
		super(projectPath + fileName);
	}

	/**
	 * The text is built here rather than in the constructor, so setter values given before
	 * create() are used. The finally block closes the file even if initialize() throws.
	 */
	public void create() {
		try {
			initialize();
			println(exampleText);
		} finally {
			close();
		}
	}
}
