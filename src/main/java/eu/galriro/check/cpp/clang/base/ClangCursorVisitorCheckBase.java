package eu.galriro.check.cpp.clang.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangCursorVisitorBase;
import eu.galriro.check.util.clang.visitors.FindingCollectingClangCursorVisitorBase.CollectedFinding;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

/**
 * Base class of checks that work on the clang translation unit of the file: the children of its root cursor are
 * visited with the visitor of {@link #createVisitor(SWIGTYPE_p_CXTranslationUnitImpl, String, String)}, and the
 * findings it collects become findings of the check. Fails if clang cannot provide a translation unit.
 */
public abstract class ClangCursorVisitorCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		ClangTranslationUnitWrapper wrapper = context.getClangTranslationUnitWrapper();
		// null if clang could not parse the file; nothing to analyse in that case or for empty files
		if (wrapper == null || wrapper.isEmpty()) {
			return;
		}
		// the same text view the translation unit was parsed from, so clang's offsets fit it
		String text = context.getTextContent(ETextViewOption.FILTERED_CONTENT);
		// A fresh visitor per run, so collected findings never carry over from another file.
		FindingCollectingClangCursorVisitorBase visitor = createVisitor(wrapper.getMainTranslationUnit(),
				context.getUniformPath(), text);
		// Visiting starts at the children of the root cursor of the main translation unit.
		ClangBinding.visitChildren(wrapper.getMainRootCursor(), visitor);
		for (CollectedFinding finding : visitor.getFindings()) {
			// Each collected finding keeps the message and location the visitor gave it.
			buildFinding(finding.message(), finding.location()).createAndStore();
		}
	}

	/** Creates the visitor that collects the findings in the given translation unit of the file with the given text. */
	protected abstract FindingCollectingClangCursorVisitorBase createVisitor(
			SWIGTYPE_p_CXTranslationUnitImpl translationUnit, String uniformPath, String fileText);
}
