package eu.galriro.check.objc;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * Conditional Bitwise Check
 *
 * No OR, AND or XOR in Conditional Statements.
 *
 */
@Check(id = "cqse-objc-conditional-bitwise", languages = { ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP }, parameters = {
        ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ObjcConditionalBitwiseCheck extends CheckImplementationBase {

    /** Statements capsuled by a conditional */
    private static final Set<String> CAPSULED_CONDITIONALS = Set.of("while", "if", "do", "else if");

    /** Statements that allow for ternary operators */
    private static final Set<String> TERNARY_OPERATOR_USE = Set.of("simple statement", "local variable");

    /** Bitwise operators */
    private static final ITokenMatcher BIT_OPERATOR = ITokenMatcher.anyOfType(ETokenType.XOR, ETokenType.OR,
            ETokenType.AND);

    /** Tokens that end the backward search for the condition of a ternary operator */
    private static final Set<ETokenType> ALLOCATIONS = Set.of(ETokenType.RETURN, ETokenType.COMMA, ETokenType.EQ,
            ETokenType.PLUSEQ, ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ,
            ETokenType.ANDEQ, ETokenType.XOREQ, ETokenType.OREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ);

    /** Operators that can appear before address operator */
    private static final Set<ETokenType> VALID_ADDRESS_OPERATOR_PREFIXES = Set.of(ETokenType.RETURN, ETokenType.COMMA,
            ETokenType.EQ, ETokenType.PLUSEQ, ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ,
            ETokenType.ANDEQ, ETokenType.XOREQ, ETokenType.OREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ,
            ETokenType.AUTO, ETokenType.LBRACK, ETokenType.LBRACE, ETokenType.LPAREN, ETokenType.ANDAND,
            ETokenType.OROR, ETokenType.GT, ETokenType.LT, ETokenType.GE, ETokenType.LE, ETokenType.EQEQ,
            ETokenType.NOTEQ, ETokenType.MULT, ETokenType.DIV, ETokenType.MOD, ETokenType.PLUS, ETokenType.MINUS,
            ETokenType.SEMICOLON, ETokenType.COLON);

    /**
     * Code view option
     */
    @Override
    protected ECodeViewOption getCodeViewOption() {
        // Bitwise operators are searched in the preprocessed view, and macro-expanded tokens are
        // skipped separately below.
        return ECodeViewOption.FILTERED_PREPROCESSED;
    }

    @Override
    public void execute() throws CheckException {

        List<ShallowEntity> entities = context.getAbstractSyntaxTree(this.getCodeViewOption());

        for (ShallowEntity entity : ShallowEntityTraversalUtils.selectEntities(entities,
                statement -> statement.getType() == EShallowEntityType.STATEMENT
                        && CAPSULED_CONDITIONALS.contains(statement.getSubtype()))) {

            // Lambda and block bodies at the edges of the condition are removed so operators
            // inside them are not reported against the enclosing condition.
            UnmodifiableList<IToken> tokens = removeLambdaTokens(entity);

            // At most one finding is created per conditional statement, for its first qualifying
            // operator.
            Optional<IToken> operatorToken = findFirstOperatorToken(tokens, 0);
            operatorToken.ifPresent(iToken -> buildFinding("Bitwise Operator in Conditional",
                    buildLocation().forToken(iToken)).createAndStore());
        }

        for (ShallowEntity entity : ShallowEntityTraversalUtils.selectEntities(entities,
                statement -> statement.getType() == EShallowEntityType.STATEMENT
                        && TERNARY_OPERATOR_USE.contains(statement.getSubtype()))) {

            // Collect the own tokens of the statement
            List<IToken> statementTokens = entity.ownTokens().stream().flatMap(Collection::stream)
                    .collect(Collectors.toList());

            // Find all ternary operators
            for (int questionTokenIndex : TokenStreamUtils.findAll(statementTokens, ETokenType.QUESTION)) {

                // Condition tokens are collected walking backwards from the question mark, so the
                // list is reversed before scanning.
                List<IToken> ternaryTokens = new ArrayList<>();
                // Find all tokens of the condition
                findStartOfTernaryOperatorCondition(statementTokens, questionTokenIndex, ternaryTokens);

                Collections.reverse(ternaryTokens);

                // Find bitwise operator
                Optional<IToken> operatorToken = findFirstOperatorToken(ternaryTokens, 0);
                operatorToken.ifPresent(iToken -> buildFinding("Bitwise Operator in Conditional",
                        buildLocation().forToken(iToken)).createAndStore());
            }
        }
    }

    /**
     * Recursively iterates over a list of tokens.
     *
     * @param startTokenIndex the index of the token to start the search from
     *
     * @return the first bitwise operator found that is neither an address operator nor macro generated, otherwise
     *         an empty optional
     */
    private static Optional<IToken> findFirstOperatorToken(List<IToken> tokens, int startTokenIndex) {

        int operatorTokenIndex = TokenStreamUtils.firstTokenMatching(tokens, startTokenIndex, tokens.size(),
                BIT_OPERATOR);

        // A negative index means no bitwise operator remains from the start index on.
        if (operatorTokenIndex == - 1) {
            return Optional.empty();
        }

        // address operator can be used, if it is preceded by a certain operator
        if (tokens.get(operatorTokenIndex).getType() == ETokenType.AND
                && VALID_ADDRESS_OPERATOR_PREFIXES.stream()
                        .anyMatch(x -> x == tokens.get(operatorTokenIndex - 1).getType())) {
            // An ampersand after one of these prefixes is read as taking an address, not as a
            // bitwise and; the search resumes after it. An ampersand at index zero would read
            // index minus one.
            return findFirstOperatorToken(tokens, operatorTokenIndex + 1);
        }

        // do not count operators, that are part of a macro
        if (TokenUtils.isMacroGenerated(tokens.get(operatorTokenIndex))) {
            return findFirstOperatorToken(tokens, operatorTokenIndex + 1);
        }

        return Optional.of(tokens.get(operatorTokenIndex));
    }

    /**
     * Removes the tokens of lambda and block expressions that are direct children at the start or end of the entity.
     *
     * @return a fresh list of the filtered tokens
     */
    private static UnmodifiableList<IToken> removeLambdaTokens(ShallowEntity entity) {

        // add all tokens that are lambda or block tokens
        Set<IToken> lambdaTokens = new HashSet<>();

        // Get lambda tokens at start of entity
        for (ShallowEntity child : entity.getChildren()) {
            // Only children ending before the last own start token are treated as leading lambdas.
            if ((child.getSubtype().equals("lambda expression") || child.getSubtype().equals("block expression"))
                    && child.getRelativeEndTokenIndex() < entity.ownStartTokens().size() - 1) {
                lambdaTokens.addAll(child.includedTokens());
            }
        }

        // Get lambda tokens at end of entity
        for (ShallowEntity child : CollectionUtils.reverse(entity.getChildren())) {
            // Only children starting inside the range of the own end tokens are treated as
            // trailing lambdas.
            if ((child.getSubtype().equals("lambda expression") || child.getSubtype().equals("block expression"))
                    && child.getRelativeStartTokenIndex() > entity.includedTokens().size()
                            - entity.ownEndTokens().size()) {
                lambdaTokens.addAll(child.includedTokens());
            }
        }

        // remove all collected lambda tokens
        return CollectionUtils.asUnmodifiable(entity.ownTokens().stream().flatMap(Collection::stream)
                .filter(x -> !lambdaTokens.contains(x)).collect(Collectors.toList()));
    }

    /**
     * Finds the beginning of the condition of a ternary operator. Adds the tokens which are part of the condition to
     * the given list and returns the index where the search stopped.
     */
    private static int findStartOfTernaryOperatorCondition(List<IToken> tokens, int questionTokenIndex,
            List<IToken> included) {
        int openParentheses = 0;
        int currentTokenIndex = questionTokenIndex;
        // The walk stops at the start of the statement or once an unmatched opening parenthesis
        // has been passed, so "(a | b ? x : y)" takes "a | b" and the bracket.
        while (currentTokenIndex > 0 && openParentheses >= 0) {

            currentTokenIndex -= 1;

            if (tokens.get(currentTokenIndex).getType() == ETokenType.QUESTION) {
                // A nested ternary earlier in the statement is skipped as a whole; its condition
                // tokens go into a discarded list and are not added here.
                currentTokenIndex = findStartOfTernaryOperatorCondition(tokens, currentTokenIndex, new ArrayList<>());
            }
            if (tokens.get(currentTokenIndex).getType() == ETokenType.LPAREN) {
                openParentheses -= 1;
            } else if (tokens.get(currentTokenIndex).getType() == ETokenType.RPAREN) {
                openParentheses += 1;
            } else if (ALLOCATIONS.contains(tokens.get(currentTokenIndex).getType()) && openParentheses == 0) {
                included.add(tokens.get(currentTokenIndex));
                return currentTokenIndex;
            }

            included.add(tokens.get(currentTokenIndex));
        }
        return currentTokenIndex;
    }

}
