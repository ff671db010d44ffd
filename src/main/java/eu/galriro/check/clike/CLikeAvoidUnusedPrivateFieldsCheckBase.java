package eu.galriro.check.clike;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;

import org.conqat.lib.commons.assertion.CCSMAssert;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

/**
 * Base class for checks that report private fields that are never read. The fields are the entities that
 * {@link #getFieldSelectionXPath()} selects from the file's root; a field is used if
 * {@link #analyzeTokens(List, String, EShallowEntityType, boolean)} finds a use in the tokens of an entity that
 * {@link #getProcessedEntitiesXPath()} selects relative to the type declaring the field.
 * <p>
 * The XPath expressions are evaluated over the shallow entities: element names are entity types, the axes "/" (child),
 * "//" and "descendant::" are supported, "|" unites paths, and predicates may combine with "and", "or" and "not(...)"
 * the functions subtype('s', ...), tokens('t', ...) (a start token has one of the texts) and anymodifier('m', ...) (a
 * token of the declaration before its initializer or body has one of the texts).
 */
public abstract class CLikeAvoidUnusedPrivateFieldsCheckBase extends CheckImplementationBase {

	/** Token types that end the modifiers and type of a declaration. */
	private static final ITokenMatcher DECLARATION_HEADER_ENDS = ITokenMatcher.anyOfType(ETokenType.EQ,
			ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.ARROW);

	/** The feature parser of the language. */
	protected CLikeLanguageFeatureParserBase languageFeatureParser;

	/** Constructor. */
	protected CLikeAvoidUnusedPrivateFieldsCheckBase(CLikeLanguageFeatureParserBase languageFeatureParser) {
		// Fails at construction on a null parser rather than later during execution.
		CCSMAssert.isNotNull(languageFeatureParser);
		this.languageFeatureParser = languageFeatureParser;
	}

	/** Returns the XPath expression that selects the field declarations to check from the root of the file. */
	protected abstract String getFieldSelectionXPath();

	/**
	 * Returns the XPath expression that selects, relative to the type declaring a field, the entities whose tokens are
	 * searched for uses of the field.
	 */
	protected abstract String getProcessedEntitiesXPath();

	/**
	 * Returns whether the tokens (of an entity of the given type) use the field.
	 *
	 * @param isShadowed
	 *            whether a local variable or parameter of the same name hides the field in the entity
	 */
	protected abstract boolean analyzeTokens(List<IToken> tokens, String fieldName, EShallowEntityType entityType,
			boolean isShadowed);

	@Override
	public void execute() throws CheckException {
		ShallowEntity root = context.getRootEntity(getCodeViewOption());
		for (ShallowEntity field : select(root, getFieldSelectionXPath())) {
			// Evaluated per field relative to its parent, which the XPath takes as the declaring
			// type.
			List<ShallowEntity> processedEntities = select(field.getParent(), getProcessedEntitiesXPath());
			// A declaration such as "int a, b;" is checked per name. Every finding of it is placed
			// on the declaration's first line.
			for (IToken name : languageFeatureParser.getVariableNamesFromTokens(field.ownStartTokens())) {
				if (!isUsed(field, name, processedEntities)) {
					buildFinding("Unused private field `" + name.getText() + "`",
							buildLocation().forEntityFirstLine(field)).createAndStore();
				}
			}
		}
	}

	/**
	 * Returns whether one of the processed entities uses the field with the given name token. In the field
	 * declaration itself only the tokens after the name count (e.g. a later declarator's initializer).
	 */
	private boolean isUsed(ShallowEntity field, IToken name, List<ShallowEntity> processedEntities) {
		String fieldName = name.getText();
		for (ShallowEntity entity : processedEntities) {
			// Copied, so that appending the end tokens never changes the entity's own list.
			List<IToken> tokens = new ArrayList<>(entity.ownStartTokens());
			if (entity == field) {
				// The name token itself is no use. In "int a = 1, b = a;" the field "a" is used by
				// b's initializer. If the name is not found, indexOf gives -1 and all tokens are
				// searched.
				tokens = tokens.subList(tokens.indexOf(name) + 1, tokens.size());
			} else {
				tokens.addAll(entity.ownEndTokens());
			}
			if (analyzeTokens(tokens, fieldName, entity.getType(), isShadowed(entity, fieldName))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether a local variable declared before the entity (or by it) or a parameter of an enclosing method
	 * has the given name.
	 */
	private boolean isShadowed(ShallowEntity entity, String name) {
		// The walk stops at the nearest type, so parameters and locals outside of it do not shadow
		// the field.
		for (ShallowEntity current = entity; current != null
				&& current.getType() != EShallowEntityType.TYPE; current = current.getParent()) {
			if (current.getType() == EShallowEntityType.METHOD && declaresParameter(current, name)) {
				return true;
			}
			if (current.getParent() == null) {
				break;
			}
			List<ShallowEntity> siblings = current.getParent().getChildren();
			// Only locals declared before the current entity, or by it, shadow the field. The
			// sublist ends with the current entity itself.
			for (ShallowEntity sibling : siblings.subList(0, siblings.indexOf(current) + 1)) {
				if (sibling.getType() == EShallowEntityType.STATEMENT && "local variable".equals(sibling.getSubtype())
						&& languageFeatureParser.getVariableNamesFromTokens(sibling.ownStartTokens()).stream()
								.anyMatch(token -> token.getText().equals(name))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns whether the method (or lambda) has a parameter of the given name: the last identifier of a parameter
	 * before its default value, or the single parameter of a lambda without parentheses.
	 */
	private static boolean declaresParameter(ShallowEntity method, String name) {
		List<IToken> tokens = method.ownStartTokens();
		// The first "(" or "=>" decides between a parenthesized parameter list and a bare lambda
		// parameter.
		int opening = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.LPAREN.or(ETokenType.ARROW));
		if (opening == -1) {
			return false;
		}
		if (tokens.get(opening).getType() == ETokenType.ARROW) {
			// Matches the single parameter of "x => ...". The check opening > 0 guards against an
			// arrow at index 0.
			return opening > 0 && tokens.get(opening - 1).getText().equals(name);
		}
		int closing = TokenStreamUtils.findMatchingClosingToken(tokens, opening + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		// An unclosed list is read to the end of the start tokens.
		if (closing == -1) {
			closing = tokens.size();
		}
		// Splits only at commas outside nested parentheses.
		for (List<IToken> parameter : TokenStreamUtils.splitWithNesting(tokens.subList(opening + 1, closing),
				ETokenType.COMMA, ETokenType.LPAREN, ETokenType.RPAREN)) {
			// A default value is cut off, so "int count = 0" yields "count".
			int end = TokenStreamUtils.firstTokenMatching(parameter, ETokenType.EQ);
			List<IToken> declaration = parameter.subList(0, end == -1 ? parameter.size() : end);
			// Guards against an empty piece, e.g. from an empty parameter list.
			if (!declaration.isEmpty() && declaration.getLast().getText().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** Returns the entities that the XPath expression selects from the context entity, in document order. */
	private static List<ShallowEntity> select(ShallowEntity contextEntity, String xpath) {
		// The set drops entities that several alternatives select.
		Set<ShallowEntity> selected = new LinkedHashSet<>();
		for (String path : splitTopLevel(xpath, '|')) {
			selected.addAll(new XPathParser(path.trim()).selectPath(contextEntity));
		}
		// The union is put back into document order by filtering a full traversal.
		List<ShallowEntity> all = ShallowEntityTraversalUtils.listAllEntities(List.of(contextEntity));
		return all.stream().filter(selected::contains).toList();
	}

	/** Splits the text at the separator where it is outside of brackets, parentheses and quotes. */
	private static List<String> splitTopLevel(String text, char separator) {
		List<String> parts = new ArrayList<>();
		int depth = 0;
		boolean quoted = false;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Each apostrophe toggles quoting; there are no escapes. "METHOD | TYPE[tokens('|')]"
			// splits only at the first bar.
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && (c == '[' || c == '(')) {
				depth++;
			} else if (!quoted && (c == ']' || c == ')')) {
				depth--;
			} else if (!quoted && depth == 0 && c == separator) {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		// The remainder is always added, so text without a separator gives one part.
		parts.add(text.substring(start));
		return parts;
	}

	/** Recursive descent evaluator of one location path of the supported XPath subset. */
	private static class XPathParser {

		/** The path. */
		private final String path;

		/** The position of the next character to read. */
		private int position;

		/** Constructor. */
		private XPathParser(String path) {
			this.path = path;
		}

		/** Returns the entities the path selects from the context entity. */
		private Set<ShallowEntity> selectPath(ShallowEntity contextEntity) {
			Set<ShallowEntity> current = new LinkedHashSet<>(List.of(contextEntity));
			while (position < path.length()) {
				// "//" must be tried before "/", which is a prefix of it.
				boolean descendant = consume("//") || consume("descendant::");
				if (!descendant) {
					// Both prefixes are optional, so "METHOD", "/METHOD" and "child::METHOD" are
					// the same step.
					consume("/");
					consume("child::");
				}
				// Compared with the enum constant name. An empty name matches no entity.
				String typeName = readWhile(c -> Character.isLetter(c) || c == '_' || c == '*');
				List<String> predicates = new ArrayList<>();
				while (consume("[")) {
					int end = position;
					int depth = 1;
					boolean quoted = false;
					// end stops one past the matching "]"; brackets inside quotes are not counted.
					for (; end < path.length() && depth > 0; end++) {
						char c = path.charAt(end);
						if (c == '\'') {
							quoted = !quoted;
						} else if (!quoted && c == '[') {
							depth++;
						} else if (!quoted && c == ']') {
							depth--;
						}
					}
					// end - 1 is the closing bracket, so "[subtype('a')]" gives "subtype('a')".
					predicates.add(path.substring(position, end - 1));
					position = end;
				}
				current = step(current, descendant, typeName, predicates);
			}
			return current;
		}

		/** Applies one step to the entities. */
		private static Set<ShallowEntity> step(Set<ShallowEntity> entities, boolean descendant, String typeName,
				List<String> predicates) {
			Set<ShallowEntity> result = new LinkedHashSet<>();
			for (ShallowEntity entity : entities) {
				List<ShallowEntity> candidates = entity.getChildren();
				if (descendant) {
					candidates = ShallowEntityTraversalUtils.listAllEntities(entity.getChildren());
				}
				for (ShallowEntity candidate : candidates) {
					if ((typeName.equals("*") || candidate.getType().name().equals(typeName))
							&& predicates.stream().allMatch(predicate -> new XPathParser(predicate).test(candidate))) {
						result.add(candidate);
					}
				}
			}
			return result;
		}

		/** Evaluates the whole text as a predicate on the entity. */
		private boolean test(ShallowEntity entity) {
			return orExpression(entity);
		}

		/** Evaluates terms joined by "or" (of terms joined by "and"). */
		private boolean orExpression(ShallowEntity entity) {
			boolean result = andExpression(entity);
			while (consumeKeyword("or")) {
				// Non-short-circuit "|" is needed: the right side must always be parsed to move
				// the position past it.
				result |= andExpression(entity);
			}
			return result;
		}

		/** Evaluates terms joined by "and". */
		private boolean andExpression(ShallowEntity entity) {
			boolean result = term(entity);
			while (consumeKeyword("and")) {
				// Non-short-circuit "&" for the same reason as in orExpression.
				result &= term(entity);
			}
			return result;
		}

		/** Evaluates not(...), a parenthesized expression or a function call. */
		private boolean term(ShallowEntity entity) {
			skipWhitespace();
			if (consume("(")) {
				boolean result = orExpression(entity);
				consume(")");
				return result;
			}
			String function = readWhile(Character::isLetter);
			skipWhitespace();
			CCSMAssert.isTrue(consume("("), "Expected ( after " + function + " in " + path);
			if (function.equals("not")) {
				boolean result = !orExpression(entity);
				consume(")");
				return result;
			}
			Set<String> arguments = new LinkedHashSet<>();
			while (consume("'")) {
				// Without a closing quote indexOf gives -1 and substring throws.
				int end = path.indexOf('\'', position);
				arguments.add(path.substring(position, end));
				position = end + 1;
				// The comma between arguments is optional.
				consume(",");
			}
			consume(")");
			return switch (function) {
			case "subtype" -> arguments.contains(entity.getSubtype());
			case "tokens" -> entity.ownStartTokens().stream().anyMatch(token -> arguments.contains(token.getText()));
			case "anymodifier" -> declarationHeader(entity).stream()
					.anyMatch(token -> arguments.contains(token.getText()));
			default -> throw new IllegalArgumentException("Unsupported XPath function " + function + " in " + path);
			};
		}

		/** Returns the start tokens of the entity before its initializer, parameters or body. */
		private static List<IToken> declarationHeader(ShallowEntity entity) {
			List<IToken> tokens = entity.ownStartTokens();
			// The header stops at "=", "(", "{", ";" or an arrow: "private int x = 1" gives
			// "private int x".
			int end = TokenStreamUtils.firstTokenMatching(tokens, DECLARATION_HEADER_ENDS);
			return tokens.subList(0, end == -1 ? tokens.size() : end);
		}

		/** Consumes the keyword (surrounded by whitespace or parentheses) if it comes next. */
		private boolean consumeKeyword(String keyword) {
			skipWhitespace();
			int end = position + keyword.length();
			// The following character must not continue a word, so "order" is not read as "or".
			if (path.startsWith(keyword, position)
					&& (end == path.length() || !Character.isLetterOrDigit(path.charAt(end)))) {
				position = end;
				return true;
			}
			return false;
		}

		/** Consumes the text (after whitespace) if it comes next. */
		private boolean consume(String text) {
			skipWhitespace();
			if (path.startsWith(text, position)) {
				position += text.length();
				return true;
			}
			return false;
		}

		/** Reads the characters from the position that fulfil the condition. */
		private String readWhile(IntPredicate condition) {
			int start = position;
			while (position < path.length() && condition.test(path.charAt(position))) {
				position++;
			}
			return path.substring(start, position);
		}

		/** Moves the position behind whitespace. */
		private void skipWhitespace() {
			while (position < path.length() && Character.isWhitespace(path.charAt(position))) {
				position++;
			}
		}
	}
}
