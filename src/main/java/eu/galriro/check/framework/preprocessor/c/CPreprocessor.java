package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.IfDirectivePreprocessor.ConditionalRegionStack;
import eu.galriro.check.framework.preprocessor.c.MacroInvocationPreprocessor.TokenDisablingContext;
import eu.galriro.check.framework.scanner.ArtificialTokenOriginIds;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.engine.resource.util.UniformPathUtils;

/**
 * The C preprocessor of the C family. {@link #preprocess(String, ELanguage, List)} runs over the tokens of a file in
 * order and computes the replacements that make up its preprocessed tokens:
 * <ul>
 * <li>#if, #ifdef, #ifndef, #elif, #else and #endif are removed, and so are the regions whose condition fails;</li>
 * <li>#define and #undef change the macros in effect from there on;</li>
 * <li>#include, #include_next and #import are removed; the included file, if it is found among the files given to
 * the preprocessor, is preprocessed for its macros (its tokens are not inserted);</li>
 * <li>invocations of macros are replaced by their expansion; the tokens that stem from a replacement list have the
 * origin {@link ArtificialTokenOriginIds#MACRO} (see {@link #IS_MACRO_TOKEN});</li>
 * <li>pragma directives and comments stay, all other directives (#error, #line, ...) are removed.</li>
 * </ul>
 * Besides the file's own definitions, the macros of a {@link IMacroProvider} (e.g. configured defines) and the
 * compiler-defined macros are known. Errors in the code (e.g. a macro invoked with too many arguments) leave the
 * affected tokens as they are.
 */
public class CPreprocessor {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Matches the tokens that stem from the replacement list of a macro. */
	public static final Predicate<IToken> IS_MACRO_TOKEN = token -> ArtificialTokenOriginIds.MACRO
			.equals(token.getOriginId());

	/** Matches the start of a directive; group 1 is its name. */
	private static final Pattern DIRECTIVE_PATTERN = Pattern.compile("#\\s*(\\w+)");

	/** Matches the start of a "#pragma once" directive. */
	private static final Pattern PRAGMA_ONCE_PATTERN = Pattern.compile("#\\s*pragma\\s+once\\b");

	/** Matches the macro name of an #undef directive (group 1). */
	private static final Pattern UNDEF_NAME_PATTERN = Pattern.compile("\\s*(\\w+)");

	/** The maximal nesting depth of includes (as in GCC). */
	private static final int MAX_INCLUDE_DEPTH = 200;

	/** The compiler-defined macros by name. */
	private static final Map<String, CompilerDefinedMacroNames> COMPILER_DEFINED_MACROS = Arrays
			.stream(CompilerDefinedMacroNames.values())
			.collect(Collectors.toMap(macro -> macro.macroName, Function.identity()));

	/** The parsed definitions of compiler-defined macros without fixed text, by language and definition text. */
	private static final Map<String, MacroDefinition> COMPILER_DEFINED_MACRO_DEFINITIONS = new ConcurrentHashMap<>();

	/** The content of the files that may be included, by uniform path. */
	private final Map<String, String> includableFiles;

	/** The uniform paths of the includable files by their lower case file name. */
	private final Map<String, List<String>> includablePathsByFileName = new HashMap<>();

	/** The macros defined outside the code. */
	private final IMacroProvider macroProvider;

	/** Logs the steps of macro expansion. */
	private final MacroExpansionStepsLogger expansionStepsLogger = new MacroExpansionStepsLogger();

	/** Expands macro invocations. */
	private final MacroInvocationPreprocessor macroInvocationPreprocessor = new MacroInvocationPreprocessor(
			expansionStepsLogger);

	/**
	 * Constructor.
	 *
	 * @param includableFiles
	 *            the content of the files that #include directives can refer to, by uniform path
	 * @param macroProvider
	 *            the macros defined outside the code
	 */
	public CPreprocessor(Map<String, String> includableFiles, IMacroProvider macroProvider) {
		// The map is kept as given, but the file-name index below is built only once. Paths added
		// to the map later are never resolved by resolveInclude.
		this.includableFiles = includableFiles;
		this.macroProvider = macroProvider;
		for (String uniformPath : includableFiles.keySet()) {
			// The key is the lower-case file name, so lookup ignores case. One key can hold
			// several paths, e.g. "a/X.h" and "b/x.h" both under "x.h".
			includablePathsByFileName.computeIfAbsent(fileNameInLowerCase(uniformPath), name -> new ArrayList<>())
					.add(uniformPath);
		}
	}

	/**
	 * Preprocesses the tokens of a file (as scanned, with comments).
	 *
	 * @return the preprocessed tokens and the replacements that lead to them (in order, with indices into the given
	 *         tokens)
	 */
	public PreprocessingResult preprocess(String uniformPath, ELanguage language, List<IToken> tokens) {
		// Each call starts with fresh macros and include state, so definitions from one file never
		// reach the next preprocess call.
		IncludedFilesContext includedFiles = new IncludedFilesContext(new ParsedMacroProvider(macroProvider));
		// The main file is on the stack, so a file that includes itself is not entered again, and
		// the include depth counts from 1.
		includedFiles.includeStack.push(uniformPath);
		List<PreprocessorTokenReplacement> replacements = processTokens(tokens,
				new FilePreprocessorContext(uniformPath, language, 0), includedFiles);
		List<IToken> result = new ArrayList<>();
		int index = 0;
		// Replacements are in order and do not overlap, so the tokens between them are copied
		// unchanged. Example: with 10 tokens and [2,4) replaced by X, the result is tokens 0-1, X,
		// tokens 4-9.
		for (PreprocessorTokenReplacement replacement : replacements) {
			result.addAll(tokens.subList(index, replacement.originalTokensStartIndex));
			result.addAll(replacement.replacementTokens);
			index = replacement.originalTokensEndIndex;
		}
		result.addAll(tokens.subList(index, tokens.size()));
		return new PreprocessingResult(result, replacements);
	}

	/** Returns the logger of the macro expansion steps. */
	public MacroExpansionStepsLogger getExpansionStepsLogger() {
		return expansionStepsLogger;
	}

	/** Returns whether the token is a pragma directive. */
	public static boolean isPragmaDirectiveToken(IToken token) {
		return token.getType() == ETokenType.PRAGMA_DIRECTIVE;
	}

	/**
	 * Returns the name of an included file as given by the tokens, either a single string literal or tokens in angle
	 * brackets, with its quotes or angle brackets; empty for other tokens.
	 */
	public static Optional<String> extractIncludedNameWithoutMacroExpansion(List<IToken> tokens) {
		// The name keeps its quotes, e.g. "\"a.h\"".
		if (tokens.size() == 1 && tokens.get(0).getType() == ETokenType.STRING_LITERAL) {
			return Optional.of(tokens.get(0).getText());
		}
		// More than two tokens are needed, so "<>" with nothing between the brackets yields no
		// name.
		if (tokens.size() > 2 && tokens.get(0).getType() == ETokenType.LT
				&& tokens.get(tokens.size() - 1).getType() == ETokenType.GT) {
			return Optional.of("<" + TokenStreamTextUtils.concatTokenTexts(tokens.subList(1, tokens.size() - 1)) + ">");
		}
		return Optional.empty();
	}

	/**
	 * Finds the file that an include directive in the given file refers to. Candidates are the includable files whose
	 * path ends with the included path (ignoring case and leading "../"; an #include_next never finds the including
	 * file). For a quoted include, the file relative to the including file's folder comes first; then files whose
	 * path matches in case, then those closest to the including file.
	 *
	 * @return the uniform path of the included file, or empty if it is not among the includable files
	 */
	public Optional<String> resolveInclude(String includingUniformPath, IncludeDirective directive) {
		// Leading "../" is stripped, so "../inc/a.h" matches any includable path ending in
		// "inc/a.h".
		String includedPath = UniformPathUtils.cleanPath(directive.getIncludedFilePath()).replaceFirst("^(\\.\\./)+",
				"");
		// This is the folder of the including file up to and including its last '/'. For a path
		// without '/', it is empty, and the relative path is just the included path.
		String relativePath = UniformPathUtils.cleanPath(
				includingUniformPath.substring(0, includingUniformPath.lastIndexOf('/') + 1)
						+ directive.getIncludedFilePath());
		// Angle-bracket includes and #include_next do not prefer the file next to the including
		// one.
		boolean relativeFirst = !directive.isSystemInclude() && !directive.isIncludeNext();
		// The "/" prefix makes endsWith compare whole path segments, so "foobar.h" does not match
		// "bar.h". In min(), false sorts before true, so each negated test puts matching paths
		// first. The negated prefix length puts the longest shared prefix first, and natural order
		// breaks ties, so the result does not depend on map order.
		return includablePathsByFileName.getOrDefault(fileNameInLowerCase(includedPath), List.of()).stream()
				.filter(path -> ("/" + path).toLowerCase(Locale.ROOT)
						.endsWith(("/" + includedPath).toLowerCase(Locale.ROOT)))
				.filter(path -> !directive.isIncludeNext() || !path.equals(includingUniformPath))
				.min(Comparator.comparing((String path) -> !(relativeFirst && path.equalsIgnoreCase(relativePath)))
						.thenComparing(path -> !("/" + path).endsWith("/" + includedPath))
						.thenComparing(path -> -commonPrefixLength(path, includingUniformPath))
						.thenComparing(Comparator.naturalOrder()));
	}

	private static String fileNameInLowerCase(String path) {
		// Without '/', lastIndexOf gives -1 and the whole path is the name.
		return path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
	}

	private static int commonPrefixLength(String first, String second) {
		// Counts characters, not segments: "src/ab" and "src/ac" share 5.
		int length = 0;
		while (length < first.length() && length < second.length()
				&& first.charAt(length) == second.charAt(length)) {
			length++;
		}
		return length;
	}

	/** Computes the replacements for the tokens of a file, in order. */
	private List<PreprocessorTokenReplacement> processTokens(List<IToken> tokens, FilePreprocessorContext context,
			IncludedFilesContext includedFiles) {
		// macros are expanded on the tokens without comments, so that comments cannot split an invocation
		List<IToken> codeTokens = new ArrayList<>();
		List<Integer> originalIndices = new ArrayList<>();
		int[] codeIndices = new int[tokens.size()];
		for (int i = 0; i < tokens.size(); i++) {
			codeIndices[i] = codeTokens.size();
			if (!TokenUtils.isCommentToken(tokens.get(i))) {
				codeTokens.add(tokens.get(i));
				originalIndices.add(i);
			}
		}

		ConditionalRegionStack conditionalRegions = new ConditionalRegionStack();
		List<PreprocessorTokenReplacement> replacements = new ArrayList<>();
		int index = 0;
		while (index < tokens.size()) {
			IToken token = tokens.get(index);
			// Set before processing, so the context reports the line of the token being processed.
			context.setLineNumber(token.getLineNumber());
			PreprocessorTokenReplacement replacement = null;
			try {
				if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE) {
					replacement = processDirective(tokens, index, conditionalRegions, context, includedFiles);
				} else if (isPragmaDirectiveToken(token)) {
					if (PRAGMA_ONCE_PATTERN.matcher(token.getText()).lookingAt()) {
						includedFiles.onceIncludedFiles.add(context.uniformPath);
					}
				} else if (!TokenUtils.isCommentToken(token)) {
					replacement = expandMacroInvocation(codeTokens, codeIndices[index], originalIndices, context,
							includedFiles);
				}
			} catch (PreprocessorException | AssertionError e) {
				// assertions fail on malformed macro definitions
				if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE) {
					// Only a failing directive is removed. A failing macro invocation gets no
					// replacement, so its tokens stay as they are.
					replacement = PreprocessorTokenReplacement.createSingleTokenRemovalWithError(e.getMessage(), index,
							new PreprocessorUsageInformation());
				}
				// Lines are 0-based internally and 1-based in the log.
				LOGGER.debug("Preprocessing error in {}:{}: {}", context.uniformPath, token.getLineNumber() + 1,
						e.getMessage());
			}
			// A replacement that covers no tokens would not move the index and would loop forever,
			// so it is dropped and the loop steps on by one.
			if (replacement == null || replacement.countReplacedTokens() == 0) {
				index++;
			} else {
				replacements.add(replacement);
				// Jumps past the replaced tokens. Since the loop only moves forward, the
				// replacements come out in order and do not overlap.
				index = replacement.originalTokensEndIndex;
			}
		}
		return replacements;
	}

	/**
	 * Expands the macro invocation starting at the code token with the given index, if there is one.
	 *
	 * @param originalIndices
	 *            the index in the file's tokens for each code token
	 * @return the replacement in indices of the file's tokens, or null
	 */
	private PreprocessorTokenReplacement expandMacroInvocation(List<IToken> codeTokens, int codeIndex,
			List<Integer> originalIndices, FilePreprocessorContext context, IncludedFilesContext includedFiles)
			throws PreprocessorException {
		Optional<MacroDefinition> macro = context.findMacroDefinition(codeTokens.get(codeIndex), includedFiles);
		if (macro.isEmpty()) {
			return null;
		}
		PreprocessorTokenReplacement expansion = macroInvocationPreprocessor.expandTopLevelMacroInvocation(codeIndex,
				codeTokens, macro.get(), context, includedFiles);
		if (expansion == null || expansion.countReplacedTokens() == 0) {
			return null;
		}
		// The expansion's end is exclusive and counted in code tokens, clamped to their number.
		// Mapping the last replaced code token back and adding 1 keeps comments after the
		// invocation outside the replacement, while comments inside it are replaced. Example: code
		// end 2 gives code token 1; if that is file token 3, the end is 4.
		int lastCodeIndex = Math.min(expansion.originalTokensEndIndex, codeTokens.size()) - 1;
		return new PreprocessorMacroExpansionTokenReplacement(expansion.replacementTokens,
				originalIndices.get(codeIndex), originalIndices.get(lastCodeIndex) + 1,
				expansion.preprocessorUsageInformation, macro.get().macroDeclarationLocation);
	}

	/** Processes the directive at the index and returns its replacement. */
	private PreprocessorTokenReplacement processDirective(List<IToken> tokens, int index,
			ConditionalRegionStack conditionalRegions, FilePreprocessorContext context,
			IncludedFilesContext includedFiles) throws PreprocessorException {
		IToken directive = tokens.get(index);
		// Conditional directives are handled apart, because they use the region stack and can
		// remove whole regions.
		if (IfDirectivePreprocessor.isConditionalDirective(directive)) {
			return IfDirectivePreprocessor.processIfDirective(tokens, index, conditionalRegions, context, this,
					includedFiles);
		}
		PreprocessorUsageInformation usageInformation = new PreprocessorUsageInformation();
		Matcher matcher = DIRECTIVE_PATTERN.matcher(directive.getText());
		if (matcher.lookingAt()) {
			// The argument is the text after the name, e.g. " X 1" for "#define X 1".
			String argument = directive.getText().substring(matcher.end());
			switch (matcher.group(1)) {
			case "define" -> includedFiles.macros.define(argument, createLocation(directive, context.uniformPath),
					context.language);
			case "undef" -> {
				Matcher nameMatcher = UNDEF_NAME_PATTERN.matcher(argument);
				// An #undef without a name changes nothing but is still removed.
				if (nameMatcher.lookingAt()) {
					includedFiles.macros.undefine(nameMatcher.group(1));
				}
			}
			case "include", "include_next", "import" -> {
				return processInclude(directive, matcher.group(1).equals("include_next"), argument, index, context,
						includedFiles, usageInformation);
			}
			default -> {
				// other directives (#error, #warning, #line, #ident, ...) are only removed
			}
			}
		}
		// #define, #undef and all other directives end here: the single directive token is
		// removed, with no tokens in its place.
		return new PreprocessorTokenReplacement(Collections.emptyList(), index, index + 1, usageInformation);
	}

	private static TextRegionLocation createLocation(IToken token, String uniformPath) {
		// TextRegionLocation takes 1-based lines, while tokens count from 0.
		return new TextRegionLocation(uniformPath, token.getOffset(), token.getEndOffset(), token.getLineNumber() + 1,
				TokenUtils.calculateEndLineByCountingLines(token) + 1);
	}

	/**
	 * Processes an include directive: the included name is taken from the directive or, if it is given by macros,
	 * from their expansion. The included file, if found, is preprocessed for its macros.
	 */
	private PreprocessorTokenReplacement processInclude(IToken directive, boolean includeNext, String argument,
			int index, FilePreprocessorContext context, IncludedFilesContext includedFiles,
			PreprocessorUsageInformation usageInformation) throws PreprocessorException {
		// When the directive gives no name directly, as with "#include NAME", the argument is
		// macro-expanded and the name is taken from the result.
		Optional<IncludeDirective> include = IncludeDirective.createFromToken(directive);
		if (include.isEmpty()) {
			// Blocker tokens and comments are filtered out, so only the name tokens reach
			// extractIncludedNameWithoutMacroExpansion.
			List<IToken> expandedTokens = macroInvocationPreprocessor
					.expandMacrosInTokenList(ScannerUtils.getTokens(argument, context.language, context.uniformPath),
							Collections.emptyList(), context, new TokenDisablingContext(), usageInformation,
							includedFiles)
					.getFirst().stream().filter(token -> !MacroInvocationPreprocessor.isBlockerToken(token)
							&& !TokenUtils.isCommentToken(token))
					.toList();
			include = extractIncludedNameWithoutMacroExpansion(expandedTokens)
					.map(name -> includeNext ? IncludeDirective.createIncludeNextDirective(name)
							: IncludeDirective.createIncludeDirective(name));
		}
		String includedPath = null;
		if (include.isPresent()) {
			includedPath = resolveInclude(context.uniformPath, include.get()).orElse(null);
		}
		// An include that cannot be resolved still removes the directive, and the replacement
		// records a null path.
		if (includedPath != null) {
			includeFile(includedPath, context.language, includedFiles);
			// The mark is set after including, so the first #import is processed and later ones
			// are skipped.
			if (include.get().isImport()) {
				includedFiles.onceIncludedFiles.add(includedPath);
			}
		}
		return new PreprocessorIncludeTokenReplacement(index, usageInformation, includedPath);
	}

	/**
	 * Preprocesses an included file for its macros, unless it is included only once and was already, it is being
	 * included already (recursion), or the includes are nested too deeply.
	 */
	private void includeFile(String uniformPath, ELanguage language, IncludedFilesContext includedFiles) {
		// Skipped when the file is once-only and already marked, when it is already on the stack
		// (recursion), or when 200 files, counting the main file, are open.
		if (includedFiles.onceIncludedFiles.contains(uniformPath) || includedFiles.includeStack.contains(uniformPath)
				|| includedFiles.includeStack.size() >= MAX_INCLUDE_DEPTH) {
			return;
		}
		// resolveInclude only returns keys of includableFiles, so get() finds content here.
		List<IToken> tokens = ScannerUtils.getTokens(includableFiles.get(uniformPath), language, uniformPath);
		includedFiles.includeStack.push(uniformPath);
		// The level is the stack size minus 1: 0 for the main file, 1 for a file it includes
		// directly.
		processTokens(tokens, new FilePreprocessorContext(uniformPath, language, includedFiles.includeStack.size() - 1),
				includedFiles);
		includedFiles.includeStack.pop();
	}

	/**
	 * Returns the definition of a compiler-defined macro (or, for Objective-C, a known Apple Cocoa macro). The
	 * "__MELNEVO_IS_..." macros are defined (as 1) only in their language.
	 */
	private static Optional<MacroDefinition> findCompilerDefinedMacro(String name, ELanguage language) {
		CompilerDefinedMacroNames compilerDefinedMacro = COMPILER_DEFINED_MACROS.get(name);
		if (compilerDefinedMacro == null) {
			if (language == ELanguage.OBJECTIVE_C || language == ELanguage.OBJECTIVE_CPP) {
				return AppleCocoaMacroNames.getMacroForName(name, language);
			}
			return Optional.empty();
		}
		MacroDefinition definition = compilerDefinedMacro.getDefinition(language);
		if (definition != null) {
			return Optional.of(definition);
		}
		// Only the language-flag macros have a defining language; every other compiler-defined
		// macro without a fixed definition is defined as 0.
		ELanguage definingLanguage = switch (compilerDefinedMacro) {
		case MELNEVO_IS_C -> ELanguage.C;
		case MELNEVO_IS_CPP -> ELanguage.CPP;
		case MELNEVO_IS_OBJECTIVE_C -> ELanguage.OBJECTIVE_C;
		case MELNEVO_IS_OBJECTIVE_CPP -> ELanguage.OBJECTIVE_CPP;
		default -> null;
		};
		if (definingLanguage == null) {
			// the value (0) is replaced by NonStandardSemanticsMacroInvocationProcessor
			return Optional.of(parseCompilerDefinedMacro(name + " 0", language));
		}
		// OpenCL counts as C and C++/CLI as C++. In other languages the flag is undefined, not 0.
		if (definingLanguage == language || (definingLanguage == ELanguage.C && language == ELanguage.OPEN_CL)
				|| (definingLanguage == ELanguage.CPP && language == ELanguage.CPP_MS_CLI)) {
			return Optional.of(parseCompilerDefinedMacro(name + " 1", language));
		}
		return Optional.empty();
	}

	private static MacroDefinition parseCompilerDefinedMacro(String definitionText, ELanguage language) {
		// The key holds the language, because parsing depends on it, e.g. "C:" plus the text. The
		// map is static and shared across instances, hence concurrent; each key is parsed once.
		return COMPILER_DEFINED_MACRO_DEFINITIONS.computeIfAbsent(language + ":" + definitionText,
				key -> MacroDefinition.parseMacroDefinition(definitionText,
						CPreprocessingUtils.LOCATION_FOR_INTERNAL_DEFAULT_DEFINES, language));
	}

	/**
	 * The result of preprocessing a file.
	 *
	 * @param tokens
	 *            the preprocessed tokens
	 * @param replacements
	 *            the replacements that lead from the file's tokens to the preprocessed tokens, in order
	 */
	public record PreprocessingResult(List<IToken> tokens, List<PreprocessorTokenReplacement> replacements) {
	}

	/** The state of preprocessing one file (the main file or an included one). */
	public static class FilePreprocessorContext {

		/** The uniform path of the file. */
		public final String uniformPath;

		/** The language of the file. */
		final ELanguage language;

		/** The include nesting level of the file (0 for the main file). */
		final int includeLevel;

		/** The 0-based line at which the preprocessing currently is. */
		int lineNumber;

		private FilePreprocessorContext(String uniformPath, ELanguage language, int includeLevel) {
			this.uniformPath = uniformPath;
			this.language = language;
			this.includeLevel = includeLevel;
		}

		/**
		 * Returns the definition of the macro that the token names, if it is defined at this point of preprocessing:
		 * by the code or the macro provider, else as compiler-defined macro (unless explicitly undefined).
		 */
		public Optional<MacroDefinition> findMacroDefinition(IToken token, IncludedFilesContext includedFiles) {
			String name = token.getText();
			ETokenClass tokenClass = token.getType().getTokenClass();
			// Keywords are accepted too, because a macro can have the name of a keyword.
			if (!MacroDefinition.textCouldBeMacroName(name)
					|| (tokenClass != ETokenClass.IDENTIFIER && tokenClass != ETokenClass.KEYWORD)) {
				return Optional.empty();
			}
			// Definitions from code or the provider win over compiler-defined ones.
			if (includedFiles.macros.isDefined(name)) {
				return Optional.ofNullable(includedFiles.macros.getDefinition(name));
			}
			// An explicit #undef also hides a compiler-defined macro of that name.
			if (includedFiles.macros.isExplicitlyUndefined(name)) {
				return Optional.empty();
			}
			return findCompilerDefinedMacro(name, language);
		}

		/** Sets the 0-based line at which the preprocessing currently is. */
		public void setLineNumber(int lineNumber) {
			this.lineNumber = lineNumber;
		}
	}

	/** The state shared by a file and all files it includes (directly or not): the macros and the included files. */
	public static class IncludedFilesContext {

		/** The macros in effect. */
		private final ParsedMacroProvider macros;

		/** The files being included, innermost first (the main file last). */
		private final Deque<String> includeStack = new ArrayDeque<>();

		/** The files that may be included only once (#pragma once, #import). */
		private final Set<String> onceIncludedFiles = new HashSet<>();

		private IncludedFilesContext(ParsedMacroProvider macros) {
			this.macros = macros;
		}
	}

	/** An error in the code found during preprocessing. */
	public static class PreprocessorException extends Exception {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public PreprocessorException(String message) {
			super(message);
		}
	}

	/** The macros that a step of preprocessing depends on. */
	public static class PreprocessorUsageInformation {

		/** The macros whose replacement lists were used. */
		private final Set<MacroDefinition> macroContentDependencies = new LinkedHashSet<>();

		/** The macros whose being defined was tested. */
		private final Set<MacroDefinition> macroDefinitionDependencies = new LinkedHashSet<>();

		/** Records that the replacement list of the macro was used. */
		public void addMacroContentDependencyOn(MacroDefinition macro) {
			macroContentDependencies.add(macro);
		}

		/** Records that whether the macro is defined was tested. */
		public void addMacroDefinitionDependencyOn(MacroDefinition macro) {
			macroDefinitionDependencies.add(macro);
		}

		/** Adds the dependencies of the other usage information to this one. */
		public void addFrom(PreprocessorUsageInformation other) {
			// Duplicates already present are not added again, and the order of first use is kept.
			macroContentDependencies.addAll(other.macroContentDependencies);
			macroDefinitionDependencies.addAll(other.macroDefinitionDependencies);
		}
	}
}
