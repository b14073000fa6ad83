package SyleDex;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * A UTF-8 text file that the wizard writes line by line.
 */
public class FileCreator extends PrintWriter {

	public FileCreator(String path) throws FileNotFoundException, UnsupportedEncodingException {
		super(path, "UTF-8");
	}
}
