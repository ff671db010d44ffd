package eu.galriro.check.java;

import com.fasterxml.jackson.annotation.JsonProperty;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.java.JavaImportSensitiveTypeResolver;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;
import eu.galriro.check.framework.util.JavaMethodCallMatcher;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.clike.HardcodedParameterEvaluator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.collections.SetMap;
import org.conqat.lib.commons.collections.UnmodifiableList;
import org.conqat.lib.commons.resources.Resource;
import org.conqat.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * S6437: Hard-coded credentials are security-sensitive
 *
 * @see eu.galriro.check.framework.util.clike.HardcodedParameterEvaluator
 */
@Check(id = "java:S6437", languages = ELanguage.JAVA, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE,
		ECheckParameter.TYPE_RESOLUTION })
public class HardCodedCredentialsShouldNotBeUsedCheck extends CheckImplementationBase {
	// This check works with a list of "sensitive" methods read from the TSV file "sensitive-methods-signatures.tsv".
	// For each file that is currently processed, this list is filtered down to contain only methods for types that
	// are used by the file.
	// When such a method is found, a more in-depth check on the parameters is conducted, by inspecting the parameter
	// expressions for hardcoded values. If any is found, the finding is reported; else not.

	/** Contains sensitive methods, with type names as keys. */
	private static final SetMap<String, SensitiveMethodInfo> METHODS_TO_CHECK_BY_TYPE = new SetMap<>();

	static {
		// Runs once on class load; a missing or malformed TSV resource makes class initialization
		// fail and the check unusable.
		List<SensitiveMethodInfo> sensitiveMethodInfos = readMethodsTsv();
		for (SensitiveMethodInfo m : sensitiveMethodInfos) {
			// SetMap groups entries by class name; entries treated as equal by
			// SensitiveMethodInfo.equals collapse into one.
			METHODS_TO_CHECK_BY_TYPE.add(m.cls, m);
		}
	}

	/**
	 * Reads the TSV file 'HardCodedCredentialsShouldNotBeUsedCheck/sensitive-methods-signatures.tsv' and returns its
	 * entries. The first line is a header and is skipped, as are blank lines.
	 *
	 * <p>
	 * The TSV columns are
	 *
	 * <ol> <li>Fully qualified class name (with inner classes separated by a $)</li> <li>Method name</li> <li>List of
	 * parameter types, e.g. <code>[java.lang.String,java.lang.String]</code></li> <li>List of indices referring to the
	 * parameters which are checked for hard-coded values, e.g. <code>[1,2]</code></li> </ol>
	 */
	private static @NonNull List<SensitiveMethodInfo> readMethodsTsv() {
		String methodsTsvContent = Resource.of(HardCodedCredentialsShouldNotBeUsedCheck.class,
				"HardCodedCredentialsShouldNotBeUsedCheck/sensitive-methods-signatures.tsv").getContent();

		List<SensitiveMethodInfo> result = new ArrayList<>();

		String[] tsvLines = StringUtils.splitLines(methodsTsvContent);
		for (int i = 0; i < tsvLines.length; i++) {
			String tsvLineContent = tsvLines[i];
			// Line 0 is the header; blank lines anywhere are ignored.
			if (i == 0 || tsvLineContent.trim().isEmpty()) {
				continue;
			}
			// A line with fewer than four tab separated columns throws
			// ArrayIndexOutOfBoundsException here.
			String[] columns = tsvLineContent.split("\t");
			List<String> args = readTsvArray(columns[2]);
			// A non-numeric index entry throws NumberFormatException, and so does an empty "[]"
			// column, since splitting "" yields one empty string.
			List<Integer> indices = readTsvArray(columns[3]).stream().map(Integer::parseInt).toList();

			// Inner class separators "$" become "." to match how types appear in source, e.g.
			// "a.B$C" becomes "a.B.C".
			SensitiveMethodInfo info = new SensitiveMethodInfo(columns[0].replace('$', '.'), columns[1], args, indices);
			result.add(info);
		}
		return result;
	}

	private static List<String> readTsvArray(String columnContent) {
		// Example: "[java.lang.String, int]" gives ["java.lang.String", "int"]; brackets are
		// removed only when present.
		return Arrays.stream(StringUtils.stripSuffix(StringUtils.stripPrefix(columnContent, "["), "]").split(","))
				.map(String::trim).toList();
	}

	@Override
	public void execute() throws CheckException {
		UnmodifiableList<ShallowEntity> topLevel = context.getAbstractSyntaxTree(getCodeViewOption());
		JavaLanguageFeatureParser.JavaImportInfo importIndex = LanguageFeatureParser.JAVA.computeImportIndex(topLevel);

		// Only types the file imports are considered, so calls to a sensitive type referenced
		// without an import are not inspected.
		List<String> relevantTypesInFile = HardCodedCredentialsShouldNotBeUsedCheck.METHODS_TO_CHECK_BY_TYPE.getKeys()
				.stream()
				.filter(importIndex::usesImportedType)
				.toList();

		// Skips building the type resolver when no sensitive type is used in the file.
		if (relevantTypesInFile.isEmpty()) {
			return;
		}

		JavaImportSensitiveTypeResolver typeResolver = new JavaImportSensitiveTypeResolver(
				context.getRootEntity(getCodeViewOption()));

		// We now only iterate over the methods that are defined in classes which are imported in the current file.
		for (String relevantImport : relevantTypesInFile) {
			for (SensitiveMethodInfo sensitiveMethodInfo : Objects
					.requireNonNull(METHODS_TO_CHECK_BY_TYPE.getCollection(relevantImport))) {
				List<JavaMethodCallMatcher.MethodCall> potentiallyMatchedSensitiveCalls = getMethodCallMatcher(
						sensitiveMethodInfo)
								.find(context, typeResolver);
				for (JavaMethodCallMatcher.MethodCall sensitiveCall : potentiallyMatchedSensitiveCalls) {
					checkMethodCall(sensitiveCall, sensitiveMethodInfo);
				}
			}
		}
	}

	private static JavaMethodCallMatcher getMethodCallMatcher(SensitiveMethodInfo sensitiveMethodInfo) {
		JavaMethodCallMatcher methodCallMatcher = JavaMethodCallMatcher.create()
				.onTypes(sensitiveMethodInfo.cls)
				.withParameterCount(sensitiveMethodInfo.args.size())
				.withChainingAllowed(true);
		// Heuristic to decide whether to use constructorsAndGetInstanceCalls() or withTargetMethodNames(name)
		if (sensitiveMethodInfo.cls.endsWith("." + sensitiveMethodInfo.name)) {
			return methodCallMatcher.constructorsAndGetInstanceCalls();
		} else {
			return methodCallMatcher.withTargetMethodNames(sensitiveMethodInfo.name);
		}
	}

	/**
	 * Checks if the list specified by sensitiveMethodInfo.indices contains a hard-coded credential, which produces a
	 * finding, if so.
	 */
	private void checkMethodCall(JavaMethodCallMatcher.MethodCall methodCall, SensitiveMethodInfo methodInfo)
			throws CheckException {
		for (int index : methodInfo.indices) {
			// Indices are zero-based; an index at or past the argument count is skipped.
			if (index > methodCall.parameters().size() - 1) {
				// This is filtered out by the method call matcher, but let's be defensive.
				continue;
			}
			HardcodedParameterEvaluator parameterEvaluator = new HardcodedParameterEvaluator(methodCall.entity(),
					methodCall.parameters().get(index), context.getTypeResolution(getCodeViewOption()));

			if (parameterEvaluator.isHardcodedExpression()) {
				buildFinding("Revoke and change this password, as it is compromised",
						buildLocation().forToken(methodCall.token())).createAndStore();
				// At most one finding per call, even if several checked parameters are hard-coded.
				return;
			}
		}
	}

	/**
	 * Represents an entry of the {@link #readMethodsTsv() TSV file}
	 */
	record SensitiveMethodInfo(@JsonProperty("cls") String cls, @JsonProperty("name") String name,
			@JsonProperty("args") List<String> args, @JsonProperty("indices") List<Integer> indices) {

		@Override
		public int hashCode() {
			// Only the argument count, not the argument types, is part of hashCode and equals, so
			// overloads with the same class, name, argument count and indices count as equal.
			return Objects.hash(this.cls, this.name, this.args.size(), this.indices);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof SensitiveMethodInfo other) {
				// Equal sizes plus a full intersection make the indices compare as sets, so [1,2]
				// equals [2,1]; duplicate indices can make this test asymmetric.
				return Objects.equals(this.cls, other.cls) && Objects.equals(this.name, other.name)
						&& this.args.size() == other.args.size()
						&& this.indices.size() == other.indices.size()
						&& CollectionUtils.intersectionSet(this.indices, other.indices).size() == other.indices.size();
			}
			return false;
		}
	}

}
