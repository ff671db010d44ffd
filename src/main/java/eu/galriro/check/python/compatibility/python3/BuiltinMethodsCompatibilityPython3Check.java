package eu.galriro.check.python.compatibility.python3;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.python.compatibility.ImportAwarePythonCompatibiltiyCheckBase;
import eu.galriro.check.python.compatibility.PythonImportAwareFindingsPattern;

import java.util.ArrayList;
import java.util.List;

/**
 * Builtin Methods Compatibility PYTHON3
 * 
 */
@Check(id = "cqse-builtin-methods-compatibility-python3", languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class BuiltinMethodsCompatibilityPython3Check extends ImportAwarePythonCompatibiltiyCheckBase {

	/** {@inheritDoc} */
	@Override
	protected List<PythonImportAwareFindingsPattern> getFindingPatterns() {
		// A new list is built on every call. The basestring pattern only fires when "basestring"
		// appears after a comma inside an isinstance expression, e.g. "isinstance(x, basestring)".
		List<PythonImportAwareFindingsPattern> patterns = new ArrayList<>();

		// basestring
		patterns.add(new PythonImportAwareFindingsPattern(
				new TokenPattern().tokenText("isinstance").skipTo(ETokenType.COMMA).tokenText("basestring").group(0),
				"past.builtins.basestring", "`basestring` is not available in Python 3"));

		// long
		patterns.add(createPattern("long", "past.builtins.long"));

		// xrange
		patterns.add(createCallPattern("xrange", "past.builtins.xrange"));

		// reduce
		patterns.add(createCallPattern("reduce", "functools.reduce"));

		// raw_input
		patterns.add(createCallPattern("raw_input", null));

		// file
		patterns.add(createCallPattern("file", null));

		// execfile
		patterns.add(createCallPattern("execfile", "past.builtins.execfile"));

		// unichr
		patterns.add(createCallPattern("unichr", null));

		// intern
		patterns.add(createCallPattern("intern", "past.builtins.intern"));

		// apply
		patterns.add(createCallPattern("apply", "past.builtins.apply"));

		// cmp
		patterns.add(createCallPattern("cmp", "past.builtins.cmp"));

		// reload
		patterns.add(createCallPattern("reload", "imp.reload"));

		// unicode
		patterns.add(createCallPattern("unicode", null));

		return patterns;
	}

	/** Creates a pattern */
	private static PythonImportAwareFindingsPattern createPattern(String builtIn, String allowedIfImported) {
		// Matches the bare token anywhere, not just in calls, so any use of "long" as a name is
		// reported.
		return new PythonImportAwareFindingsPattern(builtIn, allowedIfImported,
				"`" + builtIn + "` is not supported in Python 3");
	}

	/** Creates a call pattern */
	private static PythonImportAwareFindingsPattern createCallPattern(String methodName, String allowedIfImported) {
		// A preceding dot excludes attribute calls like "obj.reduce(f)". An immediately closing
		// parenthesis excludes empty calls, so "raw_input()" is not reported. The pattern then skips
		// to a closing parenthesis. Only the method name is in group 0.
		return new PythonImportAwareFindingsPattern(new TokenPattern()
				.notPrecededBy(ETokenType.DOT)
				// to avoid matching self.line() calls
				.tokenText(methodName).group(0).sequence(ETokenType.LPAREN).notFollowedBy(ETokenType.RPAREN)
				.skipTo(ETokenType.RPAREN),
				allowedIfImported, "`" + methodName + "` is not available in Python 3");
	}

}
