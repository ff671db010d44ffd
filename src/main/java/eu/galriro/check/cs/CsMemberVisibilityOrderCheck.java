/*
 * Supplies the C# details for a member visibility order check: the expected order of access
 * modifiers, private as the modifier of members that declare none, and which children of a class
 * count as members.
 */
package eu.galriro.check.cs;

import eu.galriro.check.clike.MemberVisibilityOrderCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.List;

import org.conqat.lib.commons.collections.CollectionUtils;
import org.jspecify.annotations.NonNull;

@Check(id = "cqse-cs-member-visibility-order", languages = ELanguage.CS,
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CsMemberVisibilityOrderCheck extends MemberVisibilityOrderCheckBase {

	@Override
	protected List<ETokenType> getOrderedModifier() {
		// Expected order from first to last, so a public member after a private one is out of
		// order.
		return Arrays.asList(ETokenType.PUBLIC, ETokenType.PROTECTED, ETokenType.INTERNAL, ETokenType.PRIVATE);
	}

	@Override
	protected ETokenType getAccessModifierFromMember(ShallowEntity member) {
		ETokenType type = super.getAccessModifierFromMember(member);
		if (type == null) {
			// A member without an explicit access modifier is treated as private, the C# default
			// for class members.
			return ETokenType.PRIVATE;
		}
		return type;
	}

	@Override
	protected @NonNull List<ShallowEntity> selectMemberLevelEntities(ShallowEntity classEntity) {
		// Only ATTRIBUTE children are ordered; methods, nested types and other child entities are
		// left out.
		return CollectionUtils.filter(classEntity.getChildren(), child -> child.getType() == EShallowEntityType.ATTRIBUTE);
	}
}
