/*
 * Reports Rust macro_rules! definitions in which some arm's transcriber ends with a semicolon.
 * Each MACRO_RULES token in the filtered token stream starts a parse of a definition. Definitions
 * that cannot be parsed are skipped. The first offending arm yields one finding, placed on the
 * macro_rules token.
 */
package eu.galriro.check.rust;

import static eu.galriro.check.framework.scanner.ETokenType.MACRO_RULES;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroArm;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroDefinition;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroTranscriber;
import eu.galriro.check.framework.preprocessor.rust.macro.RustMacroTranscriber.TranscriberElement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * Rust macro_rules! definitions should not end the transcriber of an arm with a semicolon.
 * A caller typically provides its own semicolon after the macro invocation, so a
 * trailing semicolon in the transcriber results in a double semicolon ({@code ;;}).
 */
@Check(id = "cqse-rust-macro-transcriber-semicolon", languages = ELanguage.RUST, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class RustMacroTranscriberSemicolonCheck extends CheckImplementationBase {

	private static final String FINDING_MESSAGE = "Macro transcriber should not end with a semicolon. " +
			"Callers typically add their own semicolon, resulting in a double semicolon.";

	@Override
	public void execute() throws CheckException {
		List<IToken> tokens = context.getTokens(ECodeViewOption.FILTERED);

		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == MACRO_RULES) {
				RustMacroDefinition definition = RustMacroDefinition.parse(tokens, i, context.getUniformPath());
				// A null result means no definition could be read at this position, so the scan
				// moves on to the next token.
				if (definition == null) {
					continue;
				}
				for (RustMacroArm arm : definition.getArms()) {
					if (transcriberEndsWithSemicolon(arm.transcriber())) {
						buildFinding(FINDING_MESSAGE, buildLocation().forToken(tokens.get(i)))
								.createAndStore();
						// Later arms are not checked, so a macro gets at most one finding however
						// many of its arms end with a semicolon.
						break;
					}
				}
			}
		}
	}

	// Looks only at the last transcriber element, and an empty transcriber yields false. If that
	// element is a repetition, the check recurses into its body, so `$( $x; )*` counts as ending
	// with a semicolon. A final literal other than a semicolon, or any other element type, yields
	// false.
	private static boolean transcriberEndsWithSemicolon(RustMacroTranscriber transcriber) {
		List<TranscriberElement> elements = transcriber.getElements();
		if (elements.isEmpty()) {
			return false;
		}
		TranscriberElement last = elements.getLast();
		if (last instanceof TranscriberElement.LiteralToken literal) {
			return literal.type() == SEMICOLON;
		}
		if (last instanceof TranscriberElement.Repetition repetition) {
			return transcriberEndsWithSemicolon(repetition.inner());
		}
		return false;
	}
}
