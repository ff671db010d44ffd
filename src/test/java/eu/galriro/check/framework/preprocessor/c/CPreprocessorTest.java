package eu.galriro.check.framework.preprocessor.c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

/** Tests the {@link CPreprocessor} on small C files. */
class CPreprocessorTest {

	/** Preprocesses the file "src/main.c" with the given text, which may include the given headers. */
	private static List<IToken> preprocess(String text, Map<String, String> headers) {
		List<IToken> tokens = ScannerUtils.getTokens(text, ELanguage.C, "src/main.c");
		// Header paths are keys of the map; "config.h" resolves to "include/config.h" in the test
		// below.
		return new CPreprocessor(headers, new EmptyMacroProvider()).preprocess("src/main.c", ELanguage.C, tokens)
				.tokens();
	}

	/** Returns the texts of the tokens, separated by blanks. */
	private static String texts(List<IToken> tokens) {
		return String.join(" ", tokens.stream().map(IToken::getText).toList());
	}

	/** Object- and function-like macros with stringification and concatenation are expanded. */
	@Test
	void macroExpansion() {
		List<IToken> tokens = preprocess("""
				#define MAX(a, b) ((a) > (b) ? (a) : (b))
				#define NAME(prefix, n) prefix ## n
				#define STR(x) #x
				#define LIMIT 10
				int NAME(value, 2) = MAX(LIMIT, 3);
				const char *s = STR(a + 1);
				""", Map.of());
		// NAME(value, 2) pastes to "value2", LIMIT inside MAX becomes 10, and STR keeps "a + 1"
		// with its blanks.
		assertEquals("int value2 = ( ( 10 ) > ( 3 ) ? ( 10 ) : ( 3 ) ) ; const char * s = \"a + 1\" ;", texts(tokens));
		// Token 3 is the first "(" of the MAX expansion, marked as produced by a macro.
		assertTrue(CPreprocessor.IS_MACRO_TOKEN.test(tokens.get(3)));
		// Expanded tokens keep the origin of the file that was scanned.
		assertEquals("src/main.c", tokens.get(0).getOriginId());
	}

	/**
	 * Conditional blocks are selected by #if/#ifdef/#elif/#else with defined(), shifts and macros of included files.
	 */
	@Test
	void conditionalBlocks() {
		List<IToken> tokens = preprocess("""
				#include "config.h"
				#if VERSION >= 2 && defined(FEATURE)
				int v2;
				#elif VERSION == 1
				int v1;
				#else
				int old;
				#endif
				#ifndef FEATURE
				int noFeature;
				#endif
				#undef FEATURE
				#ifdef FEATURE
				int feature;
				#endif
				#if (VERSION << 1 >> 2) & 1
				int shifted;
				#endif
				""", Map.of("include/config.h", "#define VERSION 2\n#define FEATURE\n"));
		// VERSION is 2 and FEATURE is defined, so the #if branch wins. The #ifndef block and the
		// #ifdef after #undef are dropped. (2 << 1 >> 2) & 1 = (4 >> 2) & 1 = 1, which keeps
		// "shifted".
		assertEquals("int v2 ; int shifted ;", texts(tokens));
	}
}
