package eu.galriro.check.util.clang;

import eu.galriro.clang.CXChildVisitResult;
import eu.galriro.clang.CXCursor;
import eu.galriro.clang.ClangBinding;
import eu.galriro.clang.IClangCursorVisitor;

import java.io.PrintStream;

/** Prints the visited cursors and all their descendants, one per line and indented by depth, for debugging. */
public class PrintVisitor implements IClangCursorVisitor {

	/** Describes the cursors. */
	private final CursorPrinter printer;

	/** Where the lines go. */
	private final PrintStream out;

	/** The depth of the visited cursors below the cursor whose children are visited. */
	private final int depth;

	/** Constructor. */
	public PrintVisitor(CursorPrinter printer, PrintStream out) {
		// Top-level cursors start at depth 0, so their lines have no indentation.
		this(printer, out, 0);
	}

	/** Constructor. */
	private PrintVisitor(CursorPrinter printer, PrintStream out, int depth) {
		this.printer = printer;
		this.out = out;
		this.depth = depth;
	}

	/** Prints the cursor and then its children one level deeper. */
	@Override
	public CXChildVisitResult visit(CXCursor cursor, CXCursor parent) {
		out.println("\t".repeat(depth) + printer.print(cursor));
		// Recursion is done here with a visitor one level deeper. Returning Continue instead of
		// Recurse then makes each descendant print once, with the indentation of its own depth.
		ClangBinding.visitChildren(cursor, new PrintVisitor(printer, out, depth + 1));
		return CXChildVisitResult.CXChildVisit_Continue;
	}
}
