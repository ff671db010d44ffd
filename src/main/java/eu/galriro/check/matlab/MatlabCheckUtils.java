package eu.galriro.check.matlab;

import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.conqat.lib.commons.regex.Patterns;
import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Util methods for Matlab checks
 */
public final class MatlabCheckUtils {

    /** Returns a list of tokens that describes only the function declaration without comments. */
    public static List<IToken> getFunctionDeclarationTokens(List<IToken> tokens, Integer functionTokenIndex) {
        // The search starts at the function token itself and stops at the first closing
        // parenthesis or end of line, so a declaration without parameters ends at its line break.
        int functionDeclarationEndIndex = TokenStreamUtils.firstTokenMatching(tokens, functionTokenIndex,
                ITokenMatcher.anyOfType(ETokenType.RPAREN, ETokenType.EOL));
        // The end index is inclusive, hence the plus one; subList shares storage with the token
        // list, and only the filtered copy returned below is independent.
        List<IToken> declarationTokens = tokens.subList(functionTokenIndex, functionDeclarationEndIndex + 1);
        return filterDeclarationTokens(declarationTokens);
    }

    /** Returns only the DECLARATION_RELEVANT_TOKEN_TYPES which are part of the function declaration. */
    public static List<IToken> filterDeclarationTokens(List<IToken> declarationTokens) {
        return declarationTokens.stream()
                .filter(t -> MatlabFunctionDeclaration.DECLARATION_RELEVANT_TOKEN_TYPES.contains(t.getType()))
                .collect(Collectors.toList());
    }

    /** Returns true if the given {@link ETokenType#LINE_COMMENT} is empty. */
    public static boolean isEmptyCommentLine(IToken commentToken) {
        // Matches a percent sign followed only by whitespace, so "%" and "%   " count as empty
        // while "%%" does not.
        return commentToken.getText().matches("%\\s*");
    }

    /** Returns true if the given comment contains words (ignoring special characters). */
    public static boolean hasWords(IToken commentToken) {
        return Patterns.SINGLE_WORD_CHARACTER.matcher(commentToken.getText()).find();
    }

    /** Returns the content of the comment without leading % and without 'trailing' traditional comments tokens. */
    public static String getCommentContent(IToken commentToken) {
        String content = commentToken.getText();
        if (commentToken.getType() == ETokenType.TRADITIONAL_COMMENT) {
            // Block comments lose both markers; a line comment only loses one leading percent
            // sign, so "%% Title" keeps one "%".
            content = StringUtils.stripPrefix(content, "%{");
            content = StringUtils.stripSuffix(content, "%}");
        } else {
            content = StringUtils.stripPrefix(content, "%");
        }
        return content;
    }

    /** Returns all the methods of the class. If there is no method list, or class is not a class, an empty list is returned. */
    public static List<ShallowEntity> getClassMethods(ShallowEntity classEntity) {
        List<ShallowEntity> methods = new ArrayList<>();
        for (ShallowEntity child : classEntity.getChildren()) {
            if (child.getSubtype().equals("methods")) {
                methods.addAll(child.getChildren());
            }
        }
        return methods;
    }

    /**
     * Returns the content of a comment. No prefix or suffix comment signs, leading or tailing white spaces are
     * included in the result.
     */
    public static String getTrimmedCommentContent(IToken commentToken) {
        return getCommentContent(commentToken).trim();
    }

    /** Returns an array of the words in the given comment.*/
    public static String[] getWordsSeperatedByWhiteSpace(IToken commentToken) {
        // Content is trimmed first so the split yields no leading empty word; an empty comment
        // still yields one empty string.
        return getTrimmedCommentContent(commentToken).split("\\s+");
    }

    /** Returns true if the given method is a constructor of a matlab class or false otherwise */
    public static boolean isConstructor(ShallowEntity methodEntity) {

        if (methodEntity.getType() != EShallowEntityType.METHOD) {
            return false;
        }
        // A method counts as a constructor only when it shares the name of its enclosing class
        // entity.
        Optional<ShallowEntity> parentEntity = ShallowEntityTraversalUtils.findParentEntity(methodEntity,
                entity -> entity.getType() == EShallowEntityType.TYPE && Objects.equals(entity.getSubtype(), "class"));
        if (parentEntity.isPresent()) {
            String className = parentEntity.get().getName();
            return className != null && className.equals(methodEntity.getName());
        }
        return false;
    }

    /** Private constructor to prevent instantiation */
    private MatlabCheckUtils() {
        // Throwing here keeps reflection from creating an instance as well.
        throw new UtilsInstantiationNotSupportedException();
    }
}
