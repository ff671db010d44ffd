package eu.galriro.check.framework.util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

/**
 * Language features shared by the C-like languages with annotations (Java) or attributes (C#). Annotations are the
 * META entities that directly precede the annotated entity among its siblings.
 */
public abstract class CLikeLanguageFeatureParserBase extends LanguageFeatureParser {

	/** Subtypes of the META entities that are annotations (Java) or attributes (C#). */
	private static final Set<String> ANNOTATION_SUBTYPES = Set.of("annotation", "attribute annotation");

	/** Subtypes of the META entities that are imports. */
	private static final Set<String> IMPORT_SUBTYPES = Set.of("import", "static import");

	/** Keywords that may precede a declaration. */
	protected static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.PUBLIC, ETokenType.PROTECTED,
			ETokenType.PRIVATE, ETokenType.INTERNAL, ETokenType.STATIC, ETokenType.FINAL, ETokenType.ABSTRACT,
			ETokenType.NATIVE, ETokenType.SYNCHRONIZED, ETokenType.TRANSIENT, ETokenType.VOLATILE,
			ETokenType.STRICTFP, ETokenType.DEFAULT, ETokenType.OVERRIDE, ETokenType.PARTIAL, ETokenType.EXTERN,
			ETokenType.CONST, ETokenType.NEW);

	/** Operators that assign a new value to the variable on their left. */
	private static final Set<ETokenType> ASSIGNMENT_OPERATORS = EnumSet.of(ETokenType.EQ, ETokenType.PLUSEQ,
			ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.ANDEQ,
			ETokenType.OREQ, ETokenType.XOREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ, ETokenType.URSHIFTEQ);

	/** Operators that increment or decrement a variable. */
	private static final Set<ETokenType> INCREMENT_OPERATORS = EnumSet.of(ETokenType.PLUSPLUS,
			ETokenType.MINUSMINUS);

	/**
	 * Token types that end the type of a declaration if they precede the declared name (besides the ">" of type
	 * arguments).
	 */
	private static final Set<ETokenType> TYPE_END_TOKENS = EnumSet.of(ETokenType.IDENTIFIER, ETokenType.RBRACK,
			ETokenType.VAR, ETokenType.BOOLEAN, ETokenType.BOOL, ETokenType.BYTE, ETokenType.CHAR, ETokenType.SHORT,
			ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.STRING);

	/** Returns the annotations (attributes) of the entity in source order. */
	public static List<ShallowEntity> getAnnotations(ShallowEntity entity) {
		List<ShallowEntity> annotations = new ArrayList<>();
		if (entity.getParent() == null) {
			return annotations;
		}
		List<ShallowEntity> siblings = entity.getParent().getChildren();
		// Walks backwards and stops at the first sibling that is no annotation. addFirst restores
		// source order. If the entity is not among the siblings, indexOf gives -1 and nothing is
		// found.
		for (int i = siblings.indexOf(entity) - 1; i >= 0 && isAnnotation(siblings.get(i)); i--) {
			annotations.addFirst(siblings.get(i));
		}
		return annotations;
	}

	/**
	 * Returns whether the entity has one of the given annotations. A simple name given matches the annotation also
	 * when written qualified; a qualified name given matches the simple name only if the file imports the annotation
	 * (or its package by wildcard).
	 */
	public static boolean hasAnnotation(ShallowEntity entity, Set<String> annotationNames) {
		List<ShallowEntity> annotations = getAnnotations(entity);
		// Avoids walking up to the root for the imports when there is nothing to match.
		if (annotations.isEmpty()) {
			return false;
		}
		List<String> imports = getImportNames(entity);
		return annotations.stream().anyMatch(annotation -> annotationNames.stream()
				.anyMatch(name -> isAnnotationNamed(annotation.getName(), name, imports)));
	}

	/** Returns whether the entity is declared static. */
	public static boolean isStatic(ShallowEntity entity) {
		// Header tokens end at the first "(", "{", "=" or ";", so a "static" in an initializer or
		// body is not counted.
		return TokenStreamUtils.contains(getHeaderTokens(entity), ETokenType.STATIC);
	}

	/** Returns whether the entity is declared abstract. */
	public static boolean isAbstract(ShallowEntity entity) {
		return TokenStreamUtils.contains(getHeaderTokens(entity), ETokenType.ABSTRACT);
	}

	/**
	 * Returns the return type of the method as written, without modifiers and type parameters; empty for
	 * constructors and lambdas.
	 */
	public List<IToken> getMethodReturnType(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		int nameIndex = getMethodNameIndex(method);
		if (nameIndex == -1) {
			return new ArrayList<>();
		}
		// Type parameters are skipped too: "public static <T> List<T> of(" gives "List < T >". A
		// constructor yields an empty list because nothing lies between its modifiers and its
		// name.
		return new ArrayList<>(tokens.subList(skipModifiersAndAnnotations(tokens, 0, nameIndex), nameIndex));
	}

	/**
	 * Returns the base type of a variable declaration (e.g. of a field): its type without modifiers, type arguments,
	 * array brackets and nullability marks. Empty if the tokens declare no variable.
	 */
	public List<IToken> getBaseTypeTokens(List<IToken> declarationTokens) {
		List<IToken> names = getVariableNamesFromTokens(declarationTokens);
		List<IToken> baseType = new ArrayList<>();
		if (names.isEmpty()) {
			return baseType;
		}
		int nameIndex = declarationTokens.indexOf(names.getFirst());
		int nesting = 0;
		// Only top-level tokens are kept, e.g. "final Map<String, Integer>[] counts" gives "Map".
		for (IToken token : declarationTokens.subList(skipModifiersAndAnnotations(declarationTokens, 0, nameIndex),
				nameIndex)) {
			ETokenType type = token.getType();
			if (type == ETokenType.LT) {
				nesting++;
			} else if (type == ETokenType.GT) {
				nesting--;
			} else if (nesting == 0 && type != ETokenType.LBRACK && type != ETokenType.RBRACK
					&& type != ETokenType.QUESTION) {
				baseType.add(token);
			}
		}
		return baseType;
	}

	/** Returns the name tokens of the variables declared by the tokens, e.g. a and b for "int a = 1, b;". */
	public List<IToken> getVariableNamesFromTokens(List<IToken> tokens) {
		return ShallowParsingUtils.extractVariableNameTokens(tokens);
	}

	/**
	 * Returns the tokens where the tokens read the variable: each access to its name that neither declares it nor
	 * only assigns to it (with "=").
	 *
	 * @param isField
	 *            whether the variable is a field, which may also be accessed through "this."
	 * @param isShadowed
	 *            whether a local variable of the same name hides the field, so that only "this." accesses count
	 */
	public List<IToken> getVariableReadsFromTokens(List<IToken> tokens, String variableName, boolean isField,
			boolean isShadowed) {
		List<IToken> reads = new ArrayList<>();
		for (int i : getVariableAccessIndices(tokens, variableName, isField, isShadowed)) {
			// Only a plain "=" makes an access write-only. "x += 1" and "x++" count as reads and
			// also as writes.
			if (i + 1 == tokens.size() || tokens.get(i + 1).getType() != ETokenType.EQ) {
				reads.add(tokens.get(i));
			}
		}
		return reads;
	}

	/**
	 * Returns the tokens where the tokens write the variable: accesses followed by an assignment operator and
	 * increments or decrements. Parameters as in {@link #getVariableReadsFromTokens(List, String, boolean, boolean)}.
	 */
	public List<IToken> getVariableWritesFromTokens(List<IToken> tokens, String variableName, boolean isField,
			boolean isShadowed) {
		List<IToken> writes = new ArrayList<>();
		for (int i : getVariableAccessIndices(tokens, variableName, isField, isShadowed)) {
			boolean assigned = i + 1 < tokens.size() && (ASSIGNMENT_OPERATORS.contains(tokens.get(i + 1).getType())
					|| INCREMENT_OPERATORS.contains(tokens.get(i + 1).getType()));
			int qualifiedStart = i;
			// For "this.x" a prefix increment stands before "this", two tokens before the name.
			if (isThisQualified(tokens, i)) {
				qualifiedStart = i - 2;
			}
			// Covers prefix forms such as "++x" and "++this.x".
			boolean incremented = qualifiedStart > 0
					&& INCREMENT_OPERATORS.contains(tokens.get(qualifiedStart - 1).getType());
			if (assigned || incremented) {
				writes.add(tokens.get(i));
			}
		}
		return writes;
	}

	/**
	 * Returns the indices of the accesses to the variable: its name not followed by "(" (a call), not declared there
	 * and either unqualified (unless shadowed) or, for fields, qualified by "this.".
	 */
	private static List<Integer> getVariableAccessIndices(List<IToken> tokens, String variableName, boolean isField,
			boolean isShadowed) {
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			// A name followed by "(" is a call of a method with that name, not an access.
			if (token.getType() != ETokenType.IDENTIFIER || !token.getText().equals(variableName)
					|| (i + 1 < tokens.size() && tokens.get(i + 1).getType() == ETokenType.LPAREN)) {
				continue;
			}
			// A name after "." or "::" is a member of something else, unless it is "this." on a
			// field.
			boolean qualified = i > 0 && (tokens.get(i - 1).getType() == ETokenType.DOT
					|| tokens.get(i - 1).getType() == ETokenType.DOUBLE_COLON);
			boolean declared = i > 0 && isDeclaredAt(tokens, i);
			// && binds tighter than ||. Qualified accesses count only as "this." on fields;
			// unqualified ones count unless they declare the name or a local hides the field.
			if (qualified && isField && isThisQualified(tokens, i) || !qualified && !declared && !isShadowed) {
				indices.add(i);
			}
		}
		return indices;
	}

	/**
	 * Returns whether the name at the index is declared there, i.e. follows a type: a type name, a primitive type,
	 * array brackets or the closing bracket of balanced type arguments.
	 */
	private static boolean isDeclaredAt(List<IToken> tokens, int index) {
		ETokenType previousType = tokens.get(index - 1).getType();
		// Without ">", a declaration is recognized by a preceding type token, e.g. "String x" or
		// "int[] x".
		if (previousType != ETokenType.GT) {
			return TYPE_END_TOKENS.contains(previousType);
		}
		int depth = 0;
		// Walks back to the "<" matching the ">" and requires an identifier before it, as in
		// "List<String> x". For a comparison "a > x", the walk hits "=", ";", "(" or "{" and
		// yields false. i > 0 keeps i - 1 valid.
		for (int i = index - 1; i > 0; i--) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.GT) {
				depth++;
			} else if (type == ETokenType.LT && --depth == 0) {
				return tokens.get(i - 1).getType() == ETokenType.IDENTIFIER;
			} else if (type == ETokenType.RPAREN) {
				// Parenthesized groups are skipped as a whole.
				i = TokenStreamUtils.findMatchingOpeningToken(tokens, i - 1, ETokenType.LPAREN, ETokenType.RPAREN);
			} else if (type == ETokenType.SEMICOLON || type == ETokenType.LPAREN || type == ETokenType.LBRACE
					|| type == ETokenType.EQ) {
				return false;
			}
		}
		return false;
	}

	/** Returns whether the token at the index is preceded by "this.". */
	private static boolean isThisQualified(List<IToken> tokens, int index) {
		// index > 1 keeps index - 2 in range.
		return index > 1 && tokens.get(index - 1).getType() == ETokenType.DOT
				&& tokens.get(index - 2).getType() == ETokenType.THIS;
	}

	/**
	 * Returns the index of the method name in the own start tokens of the method (the identifier with the method's
	 * name directly before a "("), or -1 if there is none.
	 */
	protected static int getMethodNameIndex(ShallowEntity method) {
		List<IToken> tokens = method.ownStartTokens();
		// Only the first identifier with the method's name that is directly followed by "(" is
		// taken.
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() == ETokenType.IDENTIFIER && tokens.get(i).getText().equals(method.getName())
					&& tokens.get(i + 1).getType() == ETokenType.LPAREN) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first token at or after the start index (and before the end index) that is no
	 * modifier, annotation or list of type parameters.
	 */
	protected static int skipModifiersAndAnnotations(List<IToken> tokens, int startIndex, int endIndex) {
		int index = startIndex;
		while (index < endIndex) {
			ETokenType type = tokens.get(index).getType();
			if (MODIFIERS.contains(type)) {
				index++;
			} else if (type == ETokenType.AT_OPERATOR && index + 1 < endIndex) {
				index = skipAnnotation(tokens, index);
			} else if (type == ETokenType.LT) {
				index = skipAngleBrackets(tokens, index);
			} else {
				return index;
			}
		}
		return endIndex;
	}

	/** Returns the index after the annotation starting with "@" at the index. */
	protected static int skipAnnotation(List<IToken> tokens, int atIndex) {
		int index = atIndex + 1;
		while (index < tokens.size() && tokens.get(index).getType() == ETokenType.IDENTIFIER) {
			index++;
			// The qualified name continues only while a "." follows with another token after it,
			// so a trailing "." is not consumed.
			if (index + 1 >= tokens.size() || tokens.get(index).getType() != ETokenType.DOT) {
				break;
			}
			index++;
		}
		if (index < tokens.size() && tokens.get(index).getType() == ETokenType.LPAREN) {
			int closing = TokenStreamUtils.findMatchingClosingToken(tokens, index + 1, ETokenType.LPAREN,
					ETokenType.RPAREN);
			if (closing == -1) {
				// Unclosed arguments consume the rest of the tokens.
				return tokens.size();
			}
			index = closing + 1;
		}
		return index;
	}

	/** Returns the index after the angle brackets opening at the index. */
	protected static int skipAngleBrackets(List<IToken> tokens, int ltIndex) {
		int closing = TokenStreamUtils.findMatchingClosingToken(tokens, ltIndex + 1, ETokenType.LT, ETokenType.GT);
		if (closing == -1) {
			// Unclosed angle brackets consume the rest of the tokens.
			return tokens.size();
		}
		return closing + 1;
	}

	/**
	 * Returns the own start tokens of the entity up to (excluding) the first "(", "{", "=" or ";", i.e. the part of
	 * the declaration with the modifiers.
	 */
	protected static List<IToken> getHeaderTokens(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// E.g. "public static int x = 1;" gives "public static int x".
		int end = TokenStreamUtils.firstTokenMatching(tokens, ETokenType.LPAREN.or(ETokenType.LBRACE)
				.or(ETokenType.EQ).or(ETokenType.SEMICOLON));
		if (end == -1) {
			return tokens;
		}
		return tokens.subList(0, end);
	}

	/** Returns whether the entity is an annotation (attribute). */
	private static boolean isAnnotation(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.META && ANNOTATION_SUBTYPES.contains(entity.getSubtype());
	}

	/** Returns the names of the imports of the file of the entity. */
	private static List<String> getImportNames(ShallowEntity entity) {
		ShallowEntity root = entity;
		while (root.getParent() != null) {
			root = root.getParent();
		}
		// An entity without a parent has no file root of its own to take imports from.
		if (root == entity) {
			return List.of();
		}
		return root.getChildren().stream().filter(child -> child.getType() == EShallowEntityType.META
				&& IMPORT_SUBTYPES.contains(child.getSubtype())).map(ShallowEntity::getName).toList();
	}

	/**
	 * Returns whether an annotation written with the given name is the annotation with the expected name; see
	 * {@link #hasAnnotation(ShallowEntity, Set)}.
	 */
	private static boolean isAnnotationNamed(String writtenName, String expectedName, List<String> imports) {
		// E.g. expected "Test" matches written "Test" and "org.junit.Test".
		if (writtenName.equals(expectedName) || writtenName.endsWith("." + expectedName)) {
			return true;
		}
		// A qualified written name that does not match exactly never matches. The expected name
		// must end with ".writtenName".
		if (writtenName.contains(".") || !expectedName.endsWith("." + writtenName)) {
			return false;
		}
		// E.g. expected "org.junit.Test" written as "Test" needs an import of "org.junit.Test" or
		// "org.junit.*".
		String expectedPackage = expectedName.substring(0, expectedName.length() - writtenName.length() - 1);
		return imports.contains(expectedName) || imports.contains(expectedPackage + ".*");
	}

	/**
	 * Returns whether an annotation written with the given name is one of the given annotations, comparing simple
	 * names if one of the names is qualified (without knowing the imports).
	 */
	protected static boolean isAnnotationNamedIgnoringImports(String writtenName, Set<String> expectedNames) {
		String simpleName = writtenName.substring(writtenName.lastIndexOf('.') + 1);
		// && binds tighter than ||. Written "Test" matches "org.junit.Test", but written "a.Test"
		// does not match "b.Test".
		return expectedNames.stream().anyMatch(expectedName -> expectedName.equals(writtenName)
				|| expectedName.substring(expectedName.lastIndexOf('.') + 1).equals(simpleName)
						&& !(writtenName.contains(".") && expectedName.contains(".")));
	}
}
