package com.melnevo.index.findings;

import com.melnevo.index.resource.TokenElementIndex;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.persistence.store.StorageException;

/**
 * The texts of the files a C/C++ tool analyses, from which the lines that the tool reports are turned into
 * offsets of the file.
 */
public class CppToolAnalysisTokenElementDetails {

	/** The text of each file by uniform path. */
	private final Map<String, String> textsByPath = new HashMap<>();

	/** Returns the details of the files, read from the token element index. */
	public static CppToolAnalysisTokenElementDetails loadDetailsForBasicTokenElements(
			List<BasicTokenElementInfo> elements, TokenElementIndex tokenElementIndex) throws StorageException {
		CppToolAnalysisTokenElementDetails details = new CppToolAnalysisTokenElementDetails();
		// Paths the index does not find come back as null and are skipped; their lines then give
		// -1.
		for (BasicTokenElementInfo element : tokenElementIndex
				.getTokenElements(elements.stream().map(BasicTokenElementInfo::getUniformPath).toList())) {
			if (element != null) {
				details.textsByPath.put(element.getUniformPath(), element.getText());
			}
		}
		return details;
	}

	/** Returns the details of the one file. */
	public static CppToolAnalysisTokenElementDetails extractFromTokenElement(BasicTokenElementInfo element) {
		CppToolAnalysisTokenElementDetails details = new CppToolAnalysisTokenElementDetails();
		details.textsByPath.put(element.getUniformPath(), element.getText());
		return details;
	}

	/**
	 * Returns the offset of the first character of the line (1-based) of the file, -1 if the file or line is
	 * unknown.
	 */
	public int getLineStartOffset(String uniformPath, int line) {
		String text = textsByPath.get(uniformPath);
		if (text == null || line < 1) {
			return -1;
		}
		int offset = 0;
		for (int current = 1; current < line; current++) {
			offset = text.indexOf('\n', offset) + 1;
			// indexOf gave -1, so the line lies beyond the last newline. A line right after a
			// trailing newline still returns text.length().
			if (offset == 0) {
				return -1;
			}
		}
		return offset;
	}
}
