/*
 * Supplies the C# side of the shared equals/hash-code check: the exact names `Equals` and
 * `GetHashCode`, the rule for which methods of a type count as the relevant ones, and whether a
 * missing `Equals` is reported. Methods normally count only when they carry `override`, but
 * `Equals` in a record counts without it.
 */
package eu.galriro.check.cs;

import eu.galriro.check.clike.HashCodeAndEqualsCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Checks if overridden Equals methods have a GetHashCode method. <br>
 * <br>
 * Supports the following language: <br>
 * - CS <br>
 * <br>
 * Limitations: CS only 
 */
@Check(id = "cqse-override-get-hash-code-on-overriding-equals", languages = {
		ELanguage.CS }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class OverrideGetHashCodeOnOverridingEqualsCheck extends HashCodeAndEqualsCheckBase {

	@Override
	protected String getEqualsName() {
		return "Equals";
	}

	@Override
	protected String getHashCodeName() {
		return "GetHashCode";
	}

	@Override
	protected List<ShallowEntity> selectRelevantMethods(ShallowEntity type,
			String methodName) {
		// Only direct children of `type` are searched, so methods of nested types are not
		// considered here; a match needs the METHOD type, subtype "method", the exact name and an
		// `override` token among its own start tokens.
		List<ShallowEntity> relevantMethods = type.getChildren().stream()
				.filter(child -> EShallowEntityType.METHOD == child.getType())
				.filter(child -> "method".equals(child.getSubtype()))
				.filter(child -> methodName.equals(child.getName()))
				.filter(child -> TokenStreamUtils.contains(
						child.ownStartTokens(), ETokenType.OVERRIDE))
				.collect(Collectors.toList());

		// in records, Equals methods are relevant even without the
		// "override" keyword
		if (methodName.equals(getEqualsName())) {
			// These record methods are appended whether or not they carry `override`.
			relevantMethods.addAll(type.getChildren().stream()
					.filter(child -> EShallowEntityType.METHOD == child
							.getType())
					.filter(child -> "method".equals(child.getSubtype()))
					.filter(child -> methodName.equals(child.getName()))
					.filter(child -> parentIsRecord(child)).toList());
		}

		return relevantMethods;
	}

	/** Returns whether the parent of the given entity is a record type. */
	private static boolean parentIsRecord(ShallowEntity nestedEntity) {
		// The null check covers entities without a parent; the parent must be both a TYPE entity
		// and of subtype "record".
		return nestedEntity.getParent() != null
				&& nestedEntity
						.getParent().getType() == EShallowEntityType.TYPE
				&& "record".equals(nestedEntity.getParent().getSubtype());
	}

	@Override
	protected boolean createFindingForMissingEquals(ShallowEntity entity) {
		// Returns false only for records, so a record is never reported for lacking `Equals`.
		return !"record".equals(entity.getSubtype());
	}

}
