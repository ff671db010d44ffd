package com.melnevo.index.external.input.info;

import java.util.ArrayList;
import java.util.List;

/** The results of an import of an external analysis report. */
public class ExternalAnalysisImportInfos {

	/** The results. */
	private final List<Object> infos = new ArrayList<>();

	/** Adds a result. */
	public void add(Object info) {
		infos.add(info);
	}

	/** Returns the results of the type. */
	public <T> List<T> filterByType(Class<T> type) {
		// Keeps the order of adding and includes instances of subtypes. The returned list is
		// unmodifiable.
		return infos.stream().filter(type::isInstance).map(type::cast).toList();
	}
}
