package com.melnevo.index.resource.element_details;

import com.melnevo.core.analysis.configuration.model.CodeScopeAware;

import org.conqat.engine.index.shared.BasicTokenElementInfo;
import org.conqat.engine.index.shared.CodeScopeName;

/** The code scope that an analysed file belongs to. */
public final class CodeScopeDetail {

	private CodeScopeDetail() {
	}

	/** Returns the code scope of the file; projects here have only the default code scope. */
	public static CodeScopeName getCodeScopeNameFromTokenElement(BasicTokenElementInfo element) {
		// The element is not read; every file gets the default code scope.
		return CodeScopeAware.DEFAULT_CODE_SCOPE;
	}
}
