/*
 * Supplies the C++ specifics to the shared member-visibility-order base class. It declares the
 * code view, the expected order public, protected, private, and how `class` and `struct` entities
 * and their access-specifier sections are selected. It also maps a section's subtype text to its
 * token type and builds the message for a section found after one it should precede.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.clike.MemberVisibilityOrderCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.enums.EnumUtils;
import org.jspecify.annotations.NonNull;

/** Checks that the access modifier sections of C++ classes and structs appear in the expected order. */
@Check(id = "cqse-cpp-member-visibility-order", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CppMemberVisibilityOrderCheck extends MemberVisibilityOrderCheckBase {

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	protected List<ETokenType> getOrderedModifier() {
		// The list position defines the expected order: a modifier with a lower index is expected
		// to come first.
		return Arrays.asList(ETokenType.PUBLIC, ETokenType.PROTECTED, ETokenType.PRIVATE);
	}

	@Override
	protected List<ShallowEntity> selectTypeLevelEntities() throws CheckException {
		// Only TYPE entities whose subtype is `class` or `struct` are selected; other type
		// subtypes are never checked.
		return ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				Set.of(EShallowEntityType.TYPE),
				Set.of("class", "struct"));
	}

	@Override
	protected @NonNull List<ShallowEntity> selectMemberLevelEntities(ShallowEntity classEntity) throws CheckException {
		// Access-specifier sections appear as META entities whose subtype is the keyword, searched
		// from the class's children.
		return ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(classEntity.getChildren(),
				Set.of(EShallowEntityType.META),
				Set.of("public", "protected", "private"));
	}

	@Override
	protected Optional<String> getFindingsMessage(Pair<ETokenType, ShallowEntity> member, ETokenType precedingModifier){
		// Token type names are lowercased for display, giving for example "`protected` access
		// modifier should not be after `private`", followed by the expected order.
		return Optional.of("`" + member.getFirst().toString().toLowerCase() +
				"` access modifier should not be after `" + precedingModifier.toString().toLowerCase() +
				"`. Expected order: " + getOrderString(MODIFIER_ORDER));
	}

	@Override
	protected ETokenType getAccessModifierFromMember(ShallowEntity member) {
		// A section subtype such as "public" maps case-insensitively to `ETokenType.PUBLIC`.
		return EnumUtils.valueOfIgnoreCase(ETokenType.class, member.getSubtype());
	}

}
