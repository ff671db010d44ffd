package eu.galriro.check.framework.util;

import java.util.List;

import eu.galriro.check.framework.scanner.ETokenType;

/** Language features of Rust. */
public class RustLanguageFeatureParser extends LanguageFeatureParser {

	/** The token types that open the arguments of a macro invocation, e.g. the "(" of "println!(...)". */
	public static final List<ETokenType> MACRO_OPENING_DELIMITERS = List.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	/** The token types that close the arguments of a macro invocation, in the order of the opening ones. */
	public static final List<ETokenType> MACRO_CLOSING_DELIMITERS = List.of(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);
}
