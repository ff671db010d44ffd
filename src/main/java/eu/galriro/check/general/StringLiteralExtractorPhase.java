/*
 * Collects the string literals of a file so they can be looked up by their value. extract walks
 * the file's unfiltered tokens and keeps each STRING_LITERAL whose text, once its delimiters and
 * optional one-character prefix are stripped, is non-empty and not in IGNORED_STRINGS. Each kept
 * literal becomes a StringLiteral holding the stripped value and a TextRegionLocation built from
 * the token's offsets and line. createValue rebuilds a StringLiteral from a stored value and its
 * location, and it requires both to name the same uniform path. Two StringLiterals are equal only
 * when both value and location match.
 */
package eu.galriro.check.general;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.test.IndexValueClass;

/**
 * Extracts string literals from code.
 */
public class StringLiteralExtractorPhase
		implements IGlobalExtractionPhase<StringLiteralExtractorPhase.StringLiteral, TextRegionLocation> {

	/** String literals to ignore. */
	private static final Set<String> IGNORED_STRINGS = CollectionUtils.asHashSet("all", "allDeprecation", "allJavadoc",
			"assertIdentifier", "boxing", "cast", "charConcat", "conditionAssign", "constructorName",
			"dep", "deprecation", "discouraged", "divzero", "empty", "emptyBlock", "enumSwitch",
			"fallthrough", "fieldHiding", "finalBound", "finally", "forbidden",
			"hiding", "incomplete", "indirectStatic", "intfAnnotation", "intfNonInherited", "javadoc",
			"localHiding", "maskedCatchBlocks", "nls", "noEffectAssign", "none", "null", "nullDereference",
			"over", "overrides", "paramAssign", "path", "pkgDefaultMethod", "raw", "rawtypes", "restriction",
			"semicolon", "serial", "specialParamHiding", "static", "staticReceiver", "super", "suppress",
			"synthetic", "syntheticAccess", "tasks", "typeHiding", "unchecked", "unnecessaryElse", "unqualified",
			"unused", "unusedArgument", "unusedImport", "unusedLabel", "unusedLocal", "unusedPrivate",
			"unusedThrown", "uselessTypeCheck", "varargsCast", "warningToken");

	/** {@inheritDoc} */
	public List<StringLiteral> extract(ITokenElementContext fileContext) throws CheckException {

		List<StringLiteral> result = new ArrayList<>();

		for (IToken token : fileContext.getTokens(ECodeViewOption.UNFILTERED)) {
			if (token.getType() == ETokenType.STRING_LITERAL) {
				Optional<String> value = extractStringValue(token.getText());
				if (value.isPresent()) {
					result.add(new StringLiteral(fileContext.getUniformPath(), value.get(), token.getOffset(),
							token.getEndOffset(), token.getLineNumber() + 1));
				}
			}
		}

		return result;
	}

	/**
	 * Removes quotes (and a single prefix character, if present) from the start and
	 * end of the string. Returns an empty optional for too short, empty or ignored
	 * values.
	 */
	private static Optional<String> extractStringValue(String text) {

		// A text of length 1 has no room for two delimiters, and substring(1, 0) below would
		// throw, so such tokens are dropped here.
		if (text.length() < 2) {
			return Optional.empty();
		}

		// The first character counts as a prefix whenever it is neither a double nor a single
		// quote. For example, "abc" in quotes gives start 1 and the value abc, while L"abc" gives
		// start 2 and also abc.
		int start = 1;
		if ((text.charAt(0) != '"') && text.charAt(0) != '\'') {
			start++;
		}

		// The last character is always cut off, on the assumption that the token ends with its
		// closing quote.
		text = text.substring(start, text.length() - 1);

		// The ignored set is a hash set, so it only matches exact, case-sensitive text. For
		// example, a literal "unchecked" is skipped, but "Unchecked" is kept.
		if (StringUtils.isEmpty(text) || IGNORED_STRINGS.contains(text)) {
			return Optional.empty();
		}

		return Optional.of(text);
	}

	/** {@inheritDoc} */
	@Override
	public StringLiteral createValue(String uniformPath, String value, TextRegionLocation additionalInformation) {
		// A stored value must come with a location in the same file, because the rebuilt literal
		// takes its path only from the location.
		CCSMAssert.isTrue(uniformPath.equals(additionalInformation.getUniformPath()),
				"uniform paths must be equal: " + uniformPath + " vs. " + additionalInformation.getUniformPath());

		return new StringLiteral(value, additionalInformation);
	}

	/** {@inheritDoc} */
	public boolean needsAccessByValue() {
		return true;
	}

	/** {@inheritDoc} */
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.ESQL, ELanguage.GO);
	}

	/** {@inheritDoc} */
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	/** Represents a string literal with its content and location. */
	@IndexValueClass

	public static class StringLiteral implements IExtractedValue<TextRegionLocation> {

		/** Value of the literal (without quotes). */
		private final String literalValue;

		/** Location of the complete string literal including the quotes. */
		private final TextRegionLocation location;

		/** Constructor. */
		private StringLiteral(String uniformPath, String literalValue, int startOffset, int endOffset, int startLine) {
			this.literalValue = literalValue;

			int linesInLiteral = StringUtils.countLines(literalValue);
			this.location = new TextRegionLocation(uniformPath, startOffset, endOffset, startLine,
					startLine + (linesInLiteral - 1));
		}

		/** Constructor. */
		private StringLiteral(String literalValue, TextRegionLocation location) {
			this.literalValue = literalValue;
			this.location = location;
		}

		/** Returns the uniform path of the literal's location. */
		public String getUniformPath() {
			return location.getUniformPath();
		}

		/** Returns the {@link #literalValue}. */
		public String getValue() {
			return literalValue;
		}

		/** Returns the location of the complete string literal including the quotes. */
		public TextRegionLocation getLiteralLocation() {
			return location;
		}

		/** {@inheritDoc} */
		@Override
		public TextRegionLocation getAdditionalInformation() {
			return getLiteralLocation();
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			// Hashing uses both value and location, which matches equals, so equal texts at
			// different places are distinct values.
			return Objects.hash(literalValue, location);
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			StringLiteral other = (StringLiteral) obj;

			return Objects.equals(literalValue, other.literalValue) && Objects.equals(location, other.location);
		}
	}
}
