package eu.galriro.check.python;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.List;
import java.util.Map;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Static helpers for detecting code guarded by the module main check.
 */
public final class PythonMainMethodUtils {

    private static final String MODULE_NAME_PATTERN = "^__name__$";

    /**
     * The anchors require the token to be exactly the double-quoted literal; a single-quoted
     * "__main__" string does not match.
     */
    private static final String MAIN_MODULE_NAME_PATTERN = "^\"__main__\"$";

    // Matches "if __name__ == "__main__"" in either operand order
    @SuppressWarnings("unchecked")
    private static final TokenPattern MAIN_METHOD_PATTERN = new TokenPattern()
            .sequence(ETokenType.IF)
            .alternative(
                    new TokenPattern().regex(MODULE_NAME_PATTERN)
                            .sequence(ETokenType.EQEQ)
                            .regex(MAIN_MODULE_NAME_PATTERN),
                    new TokenPattern().regex(MAIN_MODULE_NAME_PATTERN)
                            .sequence(ETokenType.EQEQ)
                            .regex(MODULE_NAME_PATTERN)
            );

    /**
     * Recursively checks if a method is called within a __main__ method of a python module and stores the information
     * in the map.
     *
     * @param entity       supplied python method to check.
     * @param entityInMainCache map to store if a method is called within a __main__ method.
     * @return returns true if the entity is contained within a python __main__ method, else false
     */
    public static boolean isInMainMethod(ShallowEntity entity, Map<Integer, Boolean> entityInMainCache) {
        if (entity.getParent() == null) {
            // If we reach this point, the entity is not contained within a MAIN method (specifically no __main__ method at all)
            entityInMainCache.put(entity.getStartTokenIndex(), isMainMethod(entity));
            return false;
        }

        ShallowEntity parent = entity.getParent();
        int key = parent.getStartTokenIndex();
        if (entityInMainCache.containsKey(key)) {
            // A cached ancestor answers for the whole subtree below it.
            return entityInMainCache.get(key);
        }

        if (isMainMethod(parent)) {
            // When we reach this point, we found that the entity is called within the __main__ method
            entityInMainCache.put(key, true);
            return true;
        }
        return isInMainMethod(parent, entityInMainCache);
    }

    /**
     * Checks whether a given Python method is a __main__ method.
     *
     * @param entity provided method {@literal <META>} element.
     * @return {@code true} if the method is part of the __main__ method and {@code false} otherwise.
     */
    public static boolean isMainMethod(ShallowEntity entity) {
        List<IToken> tokens = entity.includedTokens();
        // The pattern must match at the very start, so the condition must be the first thing in
        // the entity's tokens.
        return (MAIN_METHOD_PATTERN.matchAtStartOf(tokens) != null);
    }

    private PythonMainMethodUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }
}
