package eu.galriro.check.framework.scanner;

import eu.galriro.check.framework.matcher.ITokenMatcher;

/**
 * The types of the tokens the scanners produce, shared by all languages. Each type belongs to one
 * {@link ETokenClass}. As an {@link ITokenMatcher}, a type matches the tokens of that type.
 */
public enum ETokenType implements ITokenMatcher {

	/**
	 * The constants are kept in alphabetical order. Each one names its class, which the is*
	 * queries and ETokenClass.matches read.
	 */
	ABAPDOC_TAG(ETokenClass.KEYWORD),
	ABSTRACT(ETokenClass.KEYWORD),
	ALIAS(ETokenClass.KEYWORD),
	ALIASES(ETokenClass.KEYWORD),
	AND(ETokenClass.OPERATOR),
	ANDAND(ETokenClass.OPERATOR),
	ANDEQ(ETokenClass.OPERATOR),
	ARROW(ETokenClass.OPERATOR),
	AS(ETokenClass.KEYWORD),
	ASSERT(ETokenClass.KEYWORD),
	ASSIGNMENT(ETokenClass.OPERATOR),
	ASSOCIATION(ETokenClass.KEYWORD),
	ASYNC(ETokenClass.KEYWORD),
	ATEQ(ETokenClass.OPERATOR),
	ATTRIBUTE_INDICATOR(ETokenClass.OPERATOR),
	AT_OPERATOR(ETokenClass.OPERATOR),
	AUTHORITY_CHECK(ETokenClass.KEYWORD),
	AUTHORIZATION(ETokenClass.KEYWORD),
	AUTO(ETokenClass.KEYWORD),
	AVG(ETokenClass.KEYWORD),
	AWAIT(ETokenClass.KEYWORD),
	BACKTICK(ETokenClass.OPERATOR),
	BETWEEN(ETokenClass.KEYWORD),
	BOOL(ETokenClass.KEYWORD),
	BOOLEAN(ETokenClass.KEYWORD),
	/**
	 * BOOLEAN_LITERAL is the value "true" or "false", while BOOLEAN is the type keyword.
	 */
	BOOLEAN_LITERAL(ETokenClass.LITERAL),
	BREAK(ETokenClass.KEYWORD),
	BYTE(ETokenClass.KEYWORD),
	CASE(ETokenClass.KEYWORD),
	CATCH(ETokenClass.KEYWORD),
	CHANGING(ETokenClass.KEYWORD),
	CHAR(ETokenClass.KEYWORD),
	CHARACTER_LITERAL(ETokenClass.LITERAL),
	CLASS(ETokenClass.KEYWORD),
	CLASS_LITERAL(ETokenClass.LITERAL),
	CLASS_METHODS(ETokenClass.KEYWORD),
	CLEAR(ETokenClass.KEYWORD),
	COLLECT(ETokenClass.KEYWORD),
	COLON(ETokenClass.DELIMITER),
	COMMA(ETokenClass.DELIMITER),
	COMMENT(ETokenClass.COMMENT),
	COMP(ETokenClass.OPERATOR),
	CONCATENATION(ETokenClass.OPERATOR),
	CONST(ETokenClass.KEYWORD),
	CONTINUE(ETokenClass.KEYWORD),
	COUNT(ETokenClass.KEYWORD),
	CROSS_JOIN(ETokenClass.KEYWORD),
	DEF(ETokenClass.KEYWORD),
	DEFAULT(ETokenClass.KEYWORD),
	DEL(ETokenClass.KEYWORD),
	DELETE(ETokenClass.KEYWORD),
	DIV(ETokenClass.OPERATOR),
	DIVEQ(ETokenClass.OPERATOR),
	DO(ETokenClass.KEYWORD),
	DOCUMENTATION_COMMENT(ETokenClass.COMMENT),
	DOCUMENTATION_COMMENT_MARKDOWN(ETokenClass.COMMENT),
	DOLLAR(ETokenClass.OPERATOR),
	DOT(ETokenClass.DELIMITER),
	DOUBLE(ETokenClass.KEYWORD),
	DOUBLE_COLON(ETokenClass.OPERATOR),
	DOUBLE_EXCLAMATION(ETokenClass.OPERATOR),
	DOUBLE_QUESTION(ETokenClass.OPERATOR),
	DYNAMIC(ETokenClass.KEYWORD),
	ELEMENT(ETokenClass.KEYWORD),
	ELIF(ETokenClass.KEYWORD),
	ELLIPSIS(ETokenClass.DELIMITER),
	ELSE(ETokenClass.KEYWORD),
	ELSEIF(ETokenClass.KEYWORD),
	ELVIS(ETokenClass.OPERATOR),
	END(ETokenClass.KEYWORD),
	END_OF_LINE_COMMENT(ETokenClass.COMMENT),
	ENTITY(ETokenClass.KEYWORD),
	ENUM(ETokenClass.KEYWORD),
	/**
	 * EOF stands for no source text, so it is the only SYNTHETIC type and no class query other
	 * than SYNTHETIC matches it.
	 */
	EOF(ETokenClass.SYNTHETIC),
	/**
	 * EOL appears only where a scanner emits line breaks, as the Go, Fortran and doc comment
	 * scanners do; the Gosu scanner skips them.
	 */
	EOL(ETokenClass.WHITESPACE),
	EQ(ETokenClass.OPERATOR),
	EQEQ(ETokenClass.OPERATOR),
	EQEQEQ(ETokenClass.OPERATOR),
	EQGT(ETokenClass.OPERATOR),
	EQUIV(ETokenClass.OPERATOR),
	EXCEPT(ETokenClass.KEYWORD),
	EXCLAMATION(ETokenClass.OPERATOR),
	EXPLICIT(ETokenClass.KEYWORD),
	EXPORTING(ETokenClass.KEYWORD),
	EXPOSE(ETokenClass.KEYWORD),
	EXTENDS(ETokenClass.KEYWORD),
	EXTENSION(ETokenClass.KEYWORD),
	EXTERN(ETokenClass.KEYWORD),
	FILEPRIVATE(ETokenClass.KEYWORD),
	FINAL(ETokenClass.KEYWORD),
	FINALLY(ETokenClass.KEYWORD),
	FLOAT(ETokenClass.KEYWORD),
	FLOATING_POINT_LITERAL(ETokenClass.LITERAL),
	FLOORDIV(ETokenClass.OPERATOR),
	FLOORDIVEQ(ETokenClass.OPERATOR),
	FOR(ETokenClass.KEYWORD),
	FROM(ETokenClass.KEYWORD),
	GE(ETokenClass.OPERATOR),
	GLOBAL(ETokenClass.KEYWORD),
	GOTO(ETokenClass.KEYWORD),
	GRANT(ETokenClass.KEYWORD),
	GT(ETokenClass.OPERATOR),
	GUARD(ETokenClass.KEYWORD),
	IDENTIFIER(ETokenClass.IDENTIFIER),
	IF(ETokenClass.KEYWORD),
	/**
	 * ILLEGAL_CHARACTER is the only ERROR type, so matching ERROR finds exactly the characters a
	 * scanner could not place.
	 */
	ILLEGAL_CHARACTER(ETokenClass.ERROR),
	IMPLEMENTATION(ETokenClass.KEYWORD),
	IMPLEMENTS(ETokenClass.KEYWORD),
	IMPORT(ETokenClass.KEYWORD),
	IMPORTING(ETokenClass.KEYWORD),
	IN(ETokenClass.KEYWORD),
	INLINE(ETokenClass.KEYWORD),
	INOUT(ETokenClass.KEYWORD),
	INSTANCEOF(ETokenClass.KEYWORD),
	INT(ETokenClass.KEYWORD),
	INTEGER_LITERAL(ETokenClass.LITERAL),
	INTERFACE(ETokenClass.KEYWORD),
	INTERNAL(ETokenClass.KEYWORD),
	INTO(ETokenClass.KEYWORD),
	IS(ETokenClass.KEYWORD),
	/**
	 * Doc comment tags are in the keyword class, so isKeyword is true for them.
	 */
	JAVADOC_INLINE_TAG(ETokenClass.KEYWORD),
	JAVADOC_TAG(ETokenClass.KEYWORD),
	/**
	 * JSX counts as a literal, not as markup or an operator.
	 */
	JSX(ETokenClass.LITERAL),
	LAMBDA(ETokenClass.KEYWORD),
	LBRACE(ETokenClass.DELIMITER),
	LBRACK(ETokenClass.DELIMITER),
	LE(ETokenClass.OPERATOR),
	LEFT_ANGLE_BRACKET(ETokenClass.DELIMITER),
	LET(ETokenClass.KEYWORD),
	LIKE(ETokenClass.KEYWORD),
	LONG(ETokenClass.KEYWORD),
	LPAREN(ETokenClass.DELIMITER),
	LSHIFT(ETokenClass.OPERATOR),
	LSHIFTEQ(ETokenClass.OPERATOR),
	LT(ETokenClass.OPERATOR),
	MACRO_RULES(ETokenClass.KEYWORD),
	MAX(ETokenClass.KEYWORD),
	METHODS(ETokenClass.KEYWORD),
	MIN(ETokenClass.KEYWORD),
	MINUS(ETokenClass.OPERATOR),
	MINUSEQ(ETokenClass.OPERATOR),
	MINUSMINUS(ETokenClass.OPERATOR),
	MOD(ETokenClass.OPERATOR),
	MODEQ(ETokenClass.OPERATOR),
	MULT(ETokenClass.OPERATOR),
	MULTEQ(ETokenClass.OPERATOR),
	/**
	 * MULTIPLE_EOL is whitespace like EOL, so matching WHITESPACE catches both.
	 */
	MULTIPLE_EOL(ETokenClass.WHITESPACE),
	NATIVE(ETokenClass.KEYWORD),
	NEW(ETokenClass.KEYWORD),
	NONLOCAL(ETokenClass.KEYWORD),
	NOT(ETokenClass.OPERATOR),
	NOTEQ(ETokenClass.OPERATOR),
	NOTEQEQ(ETokenClass.OPERATOR),
	NULLPTR(ETokenClass.LITERAL),
	NULL_LITERAL(ETokenClass.LITERAL),
	ON(ETokenClass.KEYWORD),
	OPEN(ETokenClass.KEYWORD),
	OPTIONAL(ETokenClass.KEYWORD),
	OR(ETokenClass.OPERATOR),
	OREQ(ETokenClass.OPERATOR),
	OROR(ETokenClass.OPERATOR),
	OUT(ETokenClass.KEYWORD),
	OVERRIDE(ETokenClass.KEYWORD),
	PACKAGE(ETokenClass.KEYWORD),
	PARTIAL(ETokenClass.KEYWORD),
	PASS(ETokenClass.KEYWORD),
	PERFORM(ETokenClass.KEYWORD),
	PLUS(ETokenClass.OPERATOR),
	PLUSEQ(ETokenClass.OPERATOR),
	PLUSPLUS(ETokenClass.OPERATOR),
	POINTERTO(ETokenClass.OPERATOR),
	POWER(ETokenClass.OPERATOR),
	POWEREQ(ETokenClass.OPERATOR),
	PRAGMA_DIRECTIVE(ETokenClass.KEYWORD),
	PREPROCESSOR_DIRECTIVE(ETokenClass.KEYWORD),
	PRIVATE(ETokenClass.KEYWORD),
	PROGRAM(ETokenClass.KEYWORD),
	PROTECTED(ETokenClass.KEYWORD),
	PUBLIC(ETokenClass.KEYWORD),
	QUESTION(ETokenClass.OPERATOR),
	RAISE(ETokenClass.KEYWORD),
	RBRACE(ETokenClass.DELIMITER),
	RBRACK(ETokenClass.DELIMITER),
	READ(ETokenClass.KEYWORD),
	RESULT(ETokenClass.KEYWORD),
	RETURN(ETokenClass.KEYWORD),
	RETURNING(ETokenClass.KEYWORD),
	RIGHT_ANGLE_BRACKET(ETokenClass.DELIMITER),
	ROWTYPE(ETokenClass.KEYWORD),
	RPAREN(ETokenClass.DELIMITER),
	RSHIFT(ETokenClass.OPERATOR),
	RSHIFTEQ(ETokenClass.OPERATOR),
	SAFECALL_OPERATOR(ETokenClass.OPERATOR),
	SCOPE(ETokenClass.OPERATOR),
	SELECT(ETokenClass.KEYWORD),
	SELF(ETokenClass.KEYWORD),
	SEMICOLON(ETokenClass.DELIMITER),
	SET(ETokenClass.KEYWORD),
	SHORT(ETokenClass.KEYWORD),
	SIZEOF(ETokenClass.KEYWORD),
	/**
	 * SLASH is a delimiter while DIV is an operator, so isOperator is false for SLASH.
	 */
	SLASH(ETokenClass.DELIMITER),
	STATIC(ETokenClass.KEYWORD),
	STDDEV(ETokenClass.KEYWORD),
	STRICTFP(ETokenClass.KEYWORD),
	STRING(ETokenClass.KEYWORD),
	STRING_LITERAL(ETokenClass.LITERAL),
	STRUCT(ETokenClass.KEYWORD),
	SUM(ETokenClass.KEYWORD),
	SUPER(ETokenClass.KEYWORD),
	SWITCH(ETokenClass.KEYWORD),
	SYNCHRONIZED(ETokenClass.KEYWORD),
	TABLE(ETokenClass.KEYWORD),
	TEMPLATE_LITERAL(ETokenClass.LITERAL),
	THEN(ETokenClass.KEYWORD),
	THIS(ETokenClass.KEYWORD),
	THROW(ETokenClass.KEYWORD),
	THROWS(ETokenClass.KEYWORD),
	TILDE(ETokenClass.OPERATOR),
	TRADITIONAL_COMMENT(ETokenClass.COMMENT),
	TRANSACTION(ETokenClass.KEYWORD),
	TRANSIENT(ETokenClass.KEYWORD),
	TRY(ETokenClass.KEYWORD),
	TYPE(ETokenClass.KEYWORD),
	/**
	 * Unterminated literals stay in the literal class, so isLiteral is also true for them.
	 */
	UNTERMINATED_CHARACTER_LITERAL(ETokenClass.LITERAL),
	UNTERMINATED_STRING_LITERAL(ETokenClass.LITERAL),
	UNTERMINATED_TEMPLATE_LITERAL(ETokenClass.LITERAL),
	URSHIFTEQ(ETokenClass.OPERATOR),
	USING(ETokenClass.KEYWORD),
	VAL(ETokenClass.KEYWORD),
	VALUE(ETokenClass.KEYWORD),
	VAR(ETokenClass.KEYWORD),
	VARIANCE(ETokenClass.KEYWORD),
	VOID(ETokenClass.KEYWORD),
	VOLATILE(ETokenClass.KEYWORD),
	WHEN(ETokenClass.KEYWORD),
	WHERE(ETokenClass.KEYWORD),
	WHILE(ETokenClass.KEYWORD),
	WITH(ETokenClass.KEYWORD),
	/**
	 * Words of text and doc comments share the identifier class, so isIdentifier holds for both
	 * WORD and IDENTIFIER.
	 */
	WORD(ETokenClass.IDENTIFIER),
	XOR(ETokenClass.OPERATOR),
	XOREQ(ETokenClass.OPERATOR),
	YIELD(ETokenClass.KEYWORD);

	/** The class of this token type. */
	private final ETokenClass tokenClass;

	ETokenType(ETokenClass tokenClass) {
		this.tokenClass = tokenClass;
	}

	/** Returns the class of this token type. */
	public ETokenClass getTokenClass() {
		return tokenClass;
	}

	/** Returns whether this is a keyword type. */
	public boolean isKeyword() {
		return tokenClass == ETokenClass.KEYWORD;
	}

	/** Returns whether this is a literal type. */
	public boolean isLiteral() {
		return tokenClass == ETokenClass.LITERAL;
	}

	/** Returns whether this is an identifier type (identifiers and words of text). */
	public boolean isIdentifier() {
		return tokenClass == ETokenClass.IDENTIFIER;
	}

	/** Returns whether this is an operator type. */
	public boolean isOperator() {
		return tokenClass == ETokenClass.OPERATOR;
	}

	/** Returns whether this is a delimiter type (brackets, separators). */
	public boolean isDelimiter() {
		// This is true for brackets, separators, SLASH and ELLIPSIS, but not for DIV or DOT-like
		// operators such as SCOPE.
		return tokenClass == ETokenClass.DELIMITER;
	}

	/** Matches tokens of this type. */
	@Override
	public boolean matches(IToken token) {
		// The check compares the type by identity only; the language of the token is not checked,
		// so one type matches tokens of every language.
		return token.getType() == this;
	}

	/** The classes of token types. As an {@link ITokenMatcher}, a class matches tokens whose type is of the class. */
	public enum ETokenClass implements ITokenMatcher {

		/** Reserved words of a language, including doc comment tags and preprocessor directives. */
		KEYWORD,

		/** Names, and words of text. */
		IDENTIFIER,

		/** Literal values such as numbers, strings, characters, booleans and null. */
		LITERAL,

		/** Operators. */
		OPERATOR,

		/** Brackets and separators. */
		DELIMITER,

		/** Comments of all kinds. */
		COMMENT,

		/** Line breaks that a language treats as tokens. */
		WHITESPACE,

		/** Tokens that do not stand for source text, such as the end of file. */
		SYNTHETIC,

		/** Characters the scanner of the language cannot place. */
		ERROR;

		/** Matches tokens whose type is of this class. */
		@Override
		public boolean matches(IToken token) {
			// A class matches every type in it; for example, LITERAL matches STRING_LITERAL and
			// UNTERMINATED_STRING_LITERAL tokens alike.
			return token.getType().getTokenClass() == this;
		}
	}
}
