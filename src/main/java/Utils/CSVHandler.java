/*
 * Appends rows of text values to a CSV file at a fixed path and offers a helper to escape single
 * values.
 */
package Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class CSVHandler {
	private String path;
	private File csvOutputFile;

	public CSVHandler(String path) {
		this.path = path;
		this.csvOutputFile = new File(path);
	}

	public String escapeSpecialCharacters(String data) {
		// Line breaks become spaces. If the input contained a comma, double quote or single quote,
		// its quotes are doubled and the whole value is wrapped in quotes. For example, a"b,c
		// becomes "a""b,c".
		String escapedData = data.replaceAll("\\R", " ");
		if (data.contains(",") || data.contains("\"") || data.contains("'")) {
			data = escapedData.replace("\"", "\"\"");
			escapedData = "\"" + data + "\"";
		}
		return escapedData;
	}

	public boolean fileExists() {
		return this.csvOutputFile.exists();
	}

	public void writeRow(ArrayList<String> row) throws IOException {
		// The file is opened in append mode on every call, so each call adds one row after any
		// existing content.
		FileWriter pw = new FileWriter(this.csvOutputFile, true);
		try {
			StringBuilder csvRow = new StringBuilder();

			// Values are joined with commas exactly as given, without escaping; the last value
			// ends with CRLF. An empty list makes row.get(-1) throw IndexOutOfBoundsException.
			for (int i = 0; i < row.size() - 1; i++) {
				csvRow.append(row.get(i) + ",");
			}
			csvRow.append(row.get(row.size() - 1) + "\r\n");

			pw.append(csvRow);
			pw.flush();
		} finally {
			pw.close();
		}
	}
}
