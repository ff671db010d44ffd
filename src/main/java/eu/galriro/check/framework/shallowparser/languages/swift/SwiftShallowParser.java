package eu.galriro.check.framework.shallowparser.languages.swift;

import static eu.galriro.check.framework.scanner.ETokenType.AND;
import static eu.galriro.check.framework.scanner.ETokenType.ANDAND;
import static eu.galriro.check.framework.scanner.ETokenType.ARROW;
import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.DIV;
import static eu.galriro.check.framework.scanner.ETokenType.DOT;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.EQEQ;
import static eu.galriro.check.framework.scanner.ETokenType.GT;
import static eu.galriro.check.framework.scanner.ETokenType.LT;
import static eu.galriro.check.framework.scanner.ETokenType.MINUS;
import static eu.galriro.check.framework.scanner.ETokenType.MULT;
import static eu.galriro.check.framework.scanner.ETokenType.NOTEQ;
import static eu.galriro.check.framework.scanner.ETokenType.OR;
import static eu.galriro.check.framework.scanner.ETokenType.OROR;
import static eu.galriro.check.framework.scanner.ETokenType.PLUS;
import static eu.galriro.check.framework.scanner.ETokenType.QUESTION;
import static eu.galriro.check.framework.scanner.ETokenType.XOR;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;

/**
 * Shallow parser for Swift. Swift ends a simple statement at a line break unless the next line goes on with the
 * expression, as it does when it starts with a member access or a binary operator.
 */
public class SwiftShallowParser {

	/** The types of tokens that, at the start of a line, continue the simple statement of the line before. */
	public static final Set<ETokenType> CONTINUES_SIMPLE_STATEMENTS = Collections.unmodifiableSet(EnumSet.of(DOT,
			QUESTION, COLON, ARROW, EQ, EQEQ, NOTEQ, LT, GT, PLUS, MINUS, MULT, DIV, AND, ANDAND, OR, OROR, XOR));
}
