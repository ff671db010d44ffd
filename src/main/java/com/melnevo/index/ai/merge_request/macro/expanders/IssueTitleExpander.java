package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;
import com.melnevo.wia.MelnevoIssue;

import org.jspecify.annotations.Nullable;

/** Expands a macro to the title of the first linked issue of the merge request. */
public class IssueTitleExpander extends MacroExpanderBase {

	@Override
	public String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException {
		// The macro cannot expand without a linked issue. The parameter is ignored.
		MelnevoIssue issue = context.getFirstLinkedIssue()
				.orElseThrow(() -> new MacroExpansionException("No linked issue found for the merge request."));
		// The subject is wrapped in double quotes but not escaped, so quotes inside it appear
		// unchanged in the result.
		return "\"" + issue.getSubject() + "\"";
	}
}
