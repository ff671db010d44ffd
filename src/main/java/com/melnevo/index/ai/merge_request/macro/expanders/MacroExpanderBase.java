package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;

import org.jspecify.annotations.Nullable;

/** Base class of the expanders that replace one macro of an AI review prompt with text about the merge request. */
public abstract class MacroExpanderBase {

	/**
	 * Returns the text that replaces the macro, for the merge request of the context. The parameter is the text given
	 * with the macro, or {@code null} if none was given.
	 */
	public abstract String expand(@Nullable String parameter, MacroExpansionContext context)
			throws MacroExpansionException;
}
