/*
 * Reports IN OUT parameters according to how a subclass judges their use in the method body. For
 * each method entity, the parameter tokens carrying INOUT are matched by exact text against every
 * identifier in the method's body tokens. Each match marks the parameter as written when it sits
 * in an assignment position, and as read otherwise. The per-parameter flags then go one by one to
 * checkParameterUsage, which decides whether to call createFinding.
 */
package eu.galriro.check.sql_like;

import eu.galriro.check.cs.NoParameterModifierBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AvoidUsingInOutParameterBase extends NoParameterModifierBase {
    protected AvoidUsingInOutParameterBase() {
        super(ETokenType.INOUT);
    }

    @Override
    protected void processEntity(ShallowEntity method) throws CheckException {
        List<IToken> inOutParameters = getModifiedTokens(method);
        List<ShallowEntity> methodBody = method.getChildren();
        processInOutParameter(inOutParameters, methodBody);
    }

    private void processInOutParameter(List<IToken> inOutParameters, List<ShallowEntity> methodBody) {
        // Joins the tokens of all child entities, in order, into one list, because the assignment
        // tests below inspect neighbouring tokens by index.
        List<IToken> methodBodyTokens = methodBody
                .stream()
                .map(ShallowEntity::includedTokens)
                .flatMap(Collection::stream)
                .toList();
        Map<String, ParameterWithReadWriteInfo> parametersWithReadWriteInfo = getReadWriteInfoForParameters(inOutParameters, methodBodyTokens);
        for (ParameterWithReadWriteInfo inOutParameter : parametersWithReadWriteInfo.values()) {
            checkParameterUsage(inOutParameter);
        }
    }

    protected abstract void checkParameterUsage(ParameterWithReadWriteInfo parameter);

    private Map<String, ParameterWithReadWriteInfo> getReadWriteInfoForParameters(List<IToken> parameters, List<IToken> methodBody) {
        // The map is keyed by parameter text, so two parameter tokens with the same text collapse
        // into one entry that keeps the later token.
        Map<String, IToken> parameterNames = new HashMap<>();
        parameters.forEach(parameter -> parameterNames.put(parameter.getText(), parameter));
        Map<String, ParameterWithReadWriteInfo> parameterInfo = new HashMap<>();
        // Both flags start false, so a parameter that never appears in the body reaches
        // checkParameterUsage unread and unwritten.
        parameterNames.forEach((parameterName, parameterNameToken) -> parameterInfo.put(parameterName, new ParameterWithReadWriteInfo(parameterNameToken)));

        // Holds the index of every identifier in the body, not only parameter occurrences;
        // setReadWriteInfo filters them by name.
        List<Integer> parameterIndexes = TokenStreamUtils.findAll(methodBody, ETokenType.IDENTIFIER);
        for (Integer parameterIndex : parameterIndexes) {
            setReadWriteInfo(methodBody, parameterIndex, parameterNames, parameterInfo);
        }
        return parameterInfo;
    }

    private void setReadWriteInfo(List<IToken> methodBody, Integer parameterIndex, Map<String, IToken> parameterNames, Map<String, ParameterWithReadWriteInfo> parameterInfo) {
        IToken identifier = methodBody.get(parameterIndex);
        // Flags are only ever set to true, so one assignment plus one other use anywhere in the
        // body leaves a parameter both read and written.
        if (parameterNames.containsKey(identifier.getText())) {
            if (isAssignment(methodBody, parameterIndex)) {
                parameterInfo.get(identifier.getText()).setWritten(true);
            } else {
                parameterInfo.get(identifier.getText()).setRead(true);
            }
        }
    }

    private boolean isAssignment(List<IToken> tokens, Integer index) {
        // An identifier that is the last body token cannot be followed by an operator; this guard
        // also keeps every index + 1 lookup in both language helpers in range.
        if (tokens.size() <= index + 1) {
            return false;
        }
        boolean plsqlAssigment;
        switch (language) {
            case PLSQL -> plsqlAssigment = isPlsqlAssigment(tokens, index);
            case ESQL -> plsqlAssigment = isEsqlAssigment(tokens, index);
            // Any other language never reports a write, so every occurrence counts as a read.
            default -> plsqlAssigment = false;
        }
        return plsqlAssigment;
    }

    private static boolean isPlsqlAssigment(List<IToken> tokens, Integer index) {
        // Recognises three PL/SQL write forms: p := ..., p.field := ... (ASSIGNMENT two tokens
        // after the DOT), and INTO p. Only the identifier directly after INTO counts, so in INTO
        // a, p the p is a read.
        if (tokens.get(index + 1).getType() == ETokenType.ASSIGNMENT) {
            return true;
        }
        if (tokens.size() > index + 3 && tokens.get(index + 1).getType() == ETokenType.DOT && tokens.get(index + 3).getType() == ETokenType.ASSIGNMENT) {
            return true;
        }
        if (index == 0) {
            return false;
        }
        return tokens.get(index - 1).getType() == ETokenType.INTO;
    }

    private static boolean isEsqlAssigment(List<IToken> tokens, Integer index) {
        if (index == 0) {
            return false;
        }
        // ESQL write form SET p = ...: the identifier needs SET before it and EQ right after it,
        // so SET p.x = ... is counted as a read.
        return tokens.get(index - 1).getType() == ETokenType.SET && tokens.get(index + 1).getType() == ETokenType.EQ;
    }

    protected void createFinding(IToken parameter, String tokenType) {
        // tokenType is inserted verbatim, e.g. "IN" yields "`IN OUT` parameter `p` only used as
        // `IN` parameter".
        String message = String.format("`IN OUT` parameter `%s` only used as `%s` parameter", parameter.getText(), tokenType);
        buildFinding(message, buildLocation().forToken(parameter)).createAndStore();
    }

    /**
     * A mutable per-parameter record, filled during the body scan and read by subclasses in
     * checkParameterUsage.
     */
    protected static class ParameterWithReadWriteInfo {
        private final IToken parameterToken;
        private boolean read = false;
        private boolean written = false;

        ParameterWithReadWriteInfo(IToken parameterToken) {
            this.parameterToken = parameterToken;
        }

        public void setRead(boolean read) {
            this.read = read;
        }

        public void setWritten(boolean written) {
            this.written = written;
        }

        public IToken getParameterToken() {
            return parameterToken;
        }

        public boolean isRead() {
            return read;
        }

        public boolean isWritten() {
            return written;
        }
    }
}
