package eu.galriro.check.util.clang;

import eu.galriro.clang.CXCursor;
import eu.galriro.clang.Clang;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.ClangSpellingLocationProperties;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

/**
 * Describes cursors of one translation unit for debug output: kind, spelling, type and start position; positions in
 * other files than the main file of the translation unit also name their file.
 */
public class CursorPrinter {

	/** The name of the main file of the translation unit. */
	private final String mainFileName;

	/** Constructor. */
	public CursorPrinter(SWIGTYPE_p_CXTranslationUnitImpl translationUnit) {
		// The name is read once. print compares each cursor's start file with it, so only
		// positions outside the main file carry their file name.
		mainFileName = Clang.clang_getCString(Clang.clang_getTranslationUnitSpelling(translationUnit));
	}

	/** Returns a one-line description of the cursor, e.g. "CXCursor_DeclRefExpr 'x' : double @ 3:42". */
	public String print(CXCursor cursor) {
		ClangSpellingLocationProperties start = ClangBinding
				.getSpellingLocationProperties(Clang.clang_getRangeStart(Clang.clang_getCursorExtent(cursor)));
		String position = start.getLine() + ":" + start.getOffset();
		if (!mainFileName.equals(start.getFile())) {
			position = start.getFile() + ":" + position;
		}
		// The cursor kind is written through its string form, the constant name.
		return Clang.clang_getCursorKind(cursor) + " '" + Clang.clang_getCString(Clang.clang_getCursorSpelling(cursor))
				+ "' : " + Clang.clang_getCString(Clang.clang_getTypeSpelling(Clang.clang_getCursorType(cursor)))
				+ " @ " + position;
	}
}
