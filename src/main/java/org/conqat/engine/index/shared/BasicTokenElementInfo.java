package org.conqat.engine.index.shared;

import java.io.Serial;
import java.io.Serializable;

import eu.galriro.check.framework.scanner.ELanguage;

/** A source file as the analysis stores it: its uniform path, the language it is analysed in and its text. */
public class BasicTokenElementInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The language the file is analysed in. */
	private final ELanguage language;

	/** The text of the file. */
	private final String text;

	/** Constructor. */
	public BasicTokenElementInfo(String uniformPath, ELanguage language, String text) {
		// Values are stored as given, without null checks. The whole text is kept in memory.
		this.uniformPath = uniformPath;
		this.language = language;
		this.text = text;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the language the file is analysed in. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the text of the file. */
	public String getText() {
		return text;
	}
}
