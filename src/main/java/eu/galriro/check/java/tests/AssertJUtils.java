package eu.galriro.check.java.tests;

import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for working with AssertJ / Fluent Java. */
final class AssertJUtils {
    private static final Set<String> ASSERTION_DESCRIPTION_METHODS = Set.of("as", "describedAs",
            "overridingErrorMessage", "withFailMessage", "withRepresentation", "withThreadDumpOnError");
    private static final Set<String> ASSERTION_TRANSFORMATION_METHODS = Set.of("extracting", "filteredOn",
            "filteredOnAssertions", "filteredOnNull", "atIndex", "first", "last", "element", "asInstanceOf", "map",
            "flatMap", "returns");
    private static final Set<String> FLUENT_ASSERTION_PREDICATES = Set.of("is", "has", "contains", "does", "starts",
            "ends", "satisfies", "assignableFrom");

    /** Returns whether the given method name is the start of an AssertJ assertion */
    static boolean isStartAssertionMethodName(String methodName) {
        // Prefix match, so assertThatThrownBy and similar variants also count as starts.
        return methodName.startsWith("assertThat") || methodName.equals("then") || methodName.equals("given");
    }

    /** Returns whether the given method name matches a Fluent Interface method */
    static boolean isFluentAssertionMethodName(String methodName) {
        // Prefix match on verb stems, so isEqualTo, hasSize and containsExactly all count as
        // assertions.
        return FLUENT_ASSERTION_PREDICATES.stream().anyMatch(methodName::startsWith);
    }

    /** Returns whether the given method name matches one of the method that only describe an assertion */
    static boolean isAssertionDescriptionMethod(String methodName) {
        return ASSERTION_DESCRIPTION_METHODS.contains(methodName);
    }
    
    /** Returns whether the given method name matches one of the methods that perform an assertion transformation */
    static boolean isAssertionTransformationMethod(String methodName) {
        // Methods starting with using, for example usingComparator, also count as transformations.
        return ASSERTION_TRANSFORMATION_METHODS.contains(methodName) || methodName.startsWith("using");
    }
    
    private AssertJUtils() {
        throw new UtilsInstantiationNotSupportedException();
        
    }
}
