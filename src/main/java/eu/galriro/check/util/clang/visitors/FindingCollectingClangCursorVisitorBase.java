package eu.galriro.check.util.clang.visitors;

import eu.galriro.clang.IClangCursorVisitor;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.conqat.engine.commons.findings.location.TextRegionLocation;

/**
 * Base class of clang cursor visitors of checks: they visit the cursors of one translation unit and collect findings
 * (location and message) through {@link #reportFinding(TextRegionLocation, String)}, which the check then stores.
 */
public abstract class FindingCollectingClangCursorVisitorBase implements IClangCursorVisitor {

	/** The translation unit whose cursors are visited. */
	protected final SWIGTYPE_p_CXTranslationUnitImpl translationUnit;

	/** The uniform path of the analysed file. */
	protected final String uniformPath;

	/** The text of the analysed file, as handed to clang. */
	protected final String fileText;

	/** The findings reported so far. */
	private final List<CollectedFinding> findings = new ArrayList<>();

	/** Constructor. */
	protected FindingCollectingClangCursorVisitorBase(SWIGTYPE_p_CXTranslationUnitImpl translationUnit,
			String uniformPath, String fileText) {
		// Subclasses use these fields to build the locations and messages they report.
		this.translationUnit = translationUnit;
		this.uniformPath = uniformPath;
		this.fileText = fileText;
	}

	/** Records a finding with the given message at the given location. */
	protected void reportFinding(TextRegionLocation location, String message) {
		// Findings keep their report order. Duplicates are not merged.
		findings.add(new CollectedFinding(location, message));
	}

	/** Returns the findings reported so far, in order. */
	public List<CollectedFinding> getFindings() {
		// A read-only view backed by the live list, so it also shows findings reported after this
		// call.
		return Collections.unmodifiableList(findings);
	}

	/** A finding reported by a visitor. */
	public record CollectedFinding(TextRegionLocation location, String message) {
	}
}
