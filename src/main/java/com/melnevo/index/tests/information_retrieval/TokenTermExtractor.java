package com.melnevo.index.tests.information_retrieval;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.conqat.lib.commons.collections.CounterSet;
import org.conqat.lib.commons.region.OffsetBasedRegion;

/**
 * Extracts search terms from tokens: the words of their texts (identifiers split at camel case, underscores and other
 * non-letters, numbers as words), in lower case; single characters are left out.
 */
public class TokenTermExtractor {

	/** A word: a run of upper-case letters not followed by lower-case, a capitalised or lower-case word, a number. */
	private static final Pattern WORD = Pattern.compile("[A-Z]+(?![a-z])|[A-Z]?[a-z]+|\\d+");

	/** Returns the words of the identifiers, literals and comments (the content) of the tokens. */
	public static List<String> extractContentAsList(List<IToken> tokens) {
		return extractWords(tokens, Set.of(ETokenClass.IDENTIFIER, ETokenClass.LITERAL, ETokenClass.COMMENT));
	}

	/** Returns the words of the words, names, keywords and literals of the tokens (e.g. of a scanned text). */
	public static List<String> extractFromKeywords(List<IToken> tokens) {
		return extractWords(tokens, Set.of(ETokenClass.IDENTIFIER, ETokenClass.KEYWORD, ETokenClass.LITERAL));
	}

	/**
	 * Returns the words of the names in the context of the region of the file: the identifiers before the region
	 * (package, imports, enclosing types, fields) that are not within a method.
	 */
	public static CounterSet<String> getContextBagOfWords(TokenElementInfo element, OffsetBasedRegion region) {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listMethodsNonRecursive(element.getShallowEntitiesWithoutPreprocessorTokens());
		// Only tokens that start before the region and lie outside every method's [start, end)
		// offsets; tokens after the region are ignored.
		List<IToken> context = element.getRawTokens().stream()
				.filter(token -> token.getOffset() < region.getStart() && methods.stream().noneMatch(
						method -> method.getStartOffset() <= token.getOffset()
								&& token.getOffset() < method.getEndOffset()))
				.toList();
		// Context counts identifiers only, not literals or comments.
		return new CounterSet<>(extractWords(context, Set.of(ETokenClass.IDENTIFIER)));
	}

	/** Returns the words of the tokens of the classes. */
	private static List<String> extractWords(List<IToken> tokens, Set<ETokenClass> tokenClasses) {
		List<String> words = new ArrayList<>();
		for (IToken token : tokens) {
			if (tokenClasses.contains(token.getType().getTokenClass())) {
				// Example: "parseHTTPResponse2" gives "parse", "HTTP" (the upper-case run stops
				// before "R", which is followed by lower case), "Response" and "2".
				Matcher matcher = WORD.matcher(token.getText());
				while (matcher.find()) {
					// Single-character matches such as "i" or "2" are dropped.
					if (matcher.group().length() > 1) {
						// Locale.ROOT keeps lower-casing independent of the default locale.
						words.add(matcher.group().toLowerCase(Locale.ROOT));
					}
				}
			}
		}
		return words;
	}
}
