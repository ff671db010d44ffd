package eu.galriro.check.cpp;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;

/** Base class of checks that apply to C/C++ header files only (by file extension); other files are skipped. */
public abstract class HeaderFileCheckBase extends CheckImplementationBase {

	/** The extensions of header files (lower case). */
	private static final Set<String> HEADER_EXTENSIONS = Set.of("h", "hh", "hpp", "hxx", "h++");

	/** Runs {@link #executeHeaderCheck()} if the file is a header file. */
	@Override
	public void execute() throws CheckException {
		// The extension is compared in lower case, so "Foo.H" counts. A path without extension
		// yields "" and is skipped.
		if (HEADER_EXTENSIONS.contains(FilenameUtils.getExtension(context.getUniformPath()).toLowerCase(Locale.ROOT))) {
			executeHeaderCheck();
		}
	}

	/** Executes the check on a header file. */
	public abstract void executeHeaderCheck() throws CheckException;
}
