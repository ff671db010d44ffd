/*
 * Runs a check that declares both MISRA declaration-extraction phases and turns what they found
 * into finding messages, so the phase results can be compared as plain strings. For each top-level
 * entity of a C file, the check looks up the entity's name in the inverted result of each phase
 * and reports only the declarations that come from another file. The test feeds a source file and
 * a header that declare the same function and variable, and expects each file to see the other's
 * declaration.
 */
package eu.galriro.check.cpp.misra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.SourceFile;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Tests the MISRA extraction phases through a check that reports what they found in the other files. */
class MisraMoreChecksTest extends CheckTestBase {

	/** Reports, for each top-level entity, the declarations of its name that the phases found in other files. */
	@Check(id = "test-declarations", languages = ELanguage.C, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, //
			phases = { CppMethodDeclarationsExtractorPhase.class, CppGlobalDeclarationsExtractorPhase.class })
	public static class DeclarationsCheck extends CheckImplementationBase {

		@Override
		public void execute() throws CheckException {
			// The filtered, preprocessed syntax tree gives the top-level entities whose names are
			// looked up below.
			for (ShallowEntity entity : context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED)) {
				// The inverted phase result maps a name to the function declarations the phase
				// recorded under it, across all files of the run.
				for (CppMethodDeclarationsExtractorPhase.FunctionDeclaration declaration : context
						.accessPhaseInvertedResult(CppMethodDeclarationsExtractorPhase.class).apply(entity.getName())) {
					// Skipping declarations from the current file keeps an entity from matching
					// itself; without this, `add` in src/a.c would also report its own definition.
					if (!declaration.getUniformPath().equals(context.getUniformPath())) {
						// The message holds the path, the signature's start line and the parameter
						// count, so "src/a.h:1 with 2 parameters" pins down both the location and
						// the parameter parsing.
						buildFinding("function " + entity.getName() + " declared in " + declaration.getUniformPath()
								+ ":" + declaration.getSignatureLocation().getRawStartLine() + " with "
								+ declaration.getParameters().size() + " parameters",
								buildLocation().forEntityFirstLine(entity)).createAndStore();
					}
				}
				for (CppGlobalDeclarationsExtractorPhase.GlobalDeclaration declaration : context
						.accessPhaseInvertedResult(CppGlobalDeclarationsExtractorPhase.class).apply(entity.getName())) {
					if (!declaration.getUniformPath().equals(context.getUniformPath())) {
						// isExternal is true for the `extern` declaration in the header and false
						// for the definition in the source, as the expected messages show.
						buildFinding("global " + entity.getName() + " external=" + declaration.isExternal()
								+ " signature=" + declaration.getAdditionalInformation().getSignature(),
								buildLocation().forEntityFirstLine(entity)).createAndStore();
					}
				}
			}
		}
	}

	/**
	 * Declarations in a header are found from the source file that defines them, and vice versa; the static variable
	 * has internal linkage and is not extracted.
	 */
	@Test
	void declarationPhases() throws CheckException {
		// Attributes carry null parameter and return types in their signature, whereas the
		// function signature lists `const char*` with the star attached to the type.
		assertEquals(List.of(
				"src/a.c:1: function add declared in src/a.h:1 with 2 parameters",
				"src/a.c:1: global add external=true signature=DeclarationSignature[isExternalDeclaration=true, "
						+ "entityType=METHOD, paramTypes=[int, const char*], returnType=int]",
				"src/a.c:2: global counter external=true signature=DeclarationSignature[isExternalDeclaration=true, "
						+ "entityType=ATTRIBUTE, paramTypes=null, returnType=null]",
				"src/a.h:1: function add declared in src/a.c:1 with 2 parameters",
				"src/a.h:2: global counter external=false signature=DeclarationSignature[isExternalDeclaration=false, "
						+ "entityType=ATTRIBUTE, paramTypes=null, returnType=null]"),
				findings(DeclarationsCheck.class, List.of(new SourceFile("src/a.c", ELanguage.C, """
						int add(int a, const char *b) { return a; }
						int counter = 0;
						static int hidden;
						""", false), new SourceFile("src/a.h", ELanguage.C, """
						int add(int a, const char *b);
						extern int counter;
						""", false))));
	}
}
