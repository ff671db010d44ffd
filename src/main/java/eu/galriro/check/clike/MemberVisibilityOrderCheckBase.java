package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.markup.MarkupUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Checks a given order of the visibilities of member fields, properties and methods. e.g. first statics, then
 * methods ...
 * <p>
 * Internal:
 * <p>
 * We need to extract all members from a type definition. Afterwards, we need to group them by their token type.
 * Afterwards, we compare the indexes of the tokens with the given order.
 */
public abstract class MemberVisibilityOrderCheckBase extends CheckImplementationBase {
	/**
	 * Returns a list in which the member visibilities are ordered. The list determines from left to right in which order
	 * the methods are sorted in order.
	 */
	protected abstract List<ETokenType> getOrderedModifier();

	/**
	 * The expected order of member fields, properties and methods.
	 */
	protected final List<ETokenType> MODIFIER_ORDER = getOrderedModifier();
	
	
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity entity : selectTypeLevelEntities()) {
			PairList<ETokenType, ShallowEntity> members = getMembersVisibilityOrder(entity);
			
			// This holds the highest order index seen so far. An out-of-order member is reported
			// and does not lower it. With order [public, protected, private] and members public,
			// private, protected, protected (1) is reported against private (2).
			int currentModifierIndex = 0;
			for (Pair<ETokenType, ShallowEntity> member : members) {
				ETokenType modifier = member.getFirst();
				// `MODIFIER_ORDER` is built during base class construction, before subclass field
				// initializers run, so `getOrderedModifier` must not read subclass fields.
				int modifierIndex = MODIFIER_ORDER.indexOf(modifier);
			
				if(modifierIndex < currentModifierIndex) {
					Optional<String> findingMessage = getFindingsMessage(member, MODIFIER_ORDER.get(currentModifierIndex));					
					findingMessage.ifPresent(msg -> 
						buildFinding(
								msg,
								buildLocation().forEntity(member.getSecond()))
						.createAndStore());
				} else {
					currentModifierIndex = modifierIndex;
				}
			}
		}
	}
	
	/**
	 * Select all types for which member visibility order should be checked. The default implementation selects all
	 * entities of type {@link EShallowEntityType#TYPE} that have the subtype "class". Overwrite this method to change
	 * that behavior.
	 */
	protected List<ShallowEntity> selectTypeLevelEntities() throws CheckException {
		return ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				context.getAbstractSyntaxTree(getCodeViewOption()),
				Set.of(EShallowEntityType.TYPE), Set.of("class"));
	}

	protected Optional<String> getFindingsMessage(Pair<ETokenType, ShallowEntity> member, ETokenType precedingModifier) {
		// Members without a name produce no finding.
		if (member.getSecond().getName() == null) {
			return Optional.empty();			
		}
		String tokenType = MarkupUtils.escapeMarkdownRelevantSymbols(member.getFirst().toString().toLowerCase());
		String memberString = MarkupUtils.formatAsSourceCode(member.getSecond().getName());
		String precedingModifierString = MarkupUtils.escapeMarkdownRelevantSymbols(precedingModifier.toString().toLowerCase());
		// Example: "private member `x` should not occur after public member. Expected order:
		// public, protected, private".
		return Optional.of(tokenType + " member " + memberString + " should not occur after "
				+ precedingModifierString + " member. Expected order: " + getOrderString(MODIFIER_ORDER));
	}

	private PairList<ETokenType, ShallowEntity> getMembersVisibilityOrder(ShallowEntity classEntity) throws CheckException{
		List<ShallowEntity> members = selectMemberLevelEntities(classEntity);
		PairList<ETokenType, ShallowEntity> pairList = new PairList<>();
		
		for (ShallowEntity member : members) {
			pairList.add(getAccessModifierFromMember(member), member);
		}
		
		return pairList;
	}

	/**
	 * Select all entities whose order should be checked. The default implementation selects all entities of type
	 * ATTRIBUTE among the children of the given class. Overwrite this method to change that behavior.
	 */
	protected @NonNull List<ShallowEntity> selectMemberLevelEntities(ShallowEntity classEntity) throws CheckException {
		return ShallowEntityTraversalUtils.listEntitiesOfType(classEntity.getChildren(), EShallowEntityType.ATTRIBUTE);
	}

	/**
	 * Returns the access modifier of the given member entity. If the member does not starts with one of the given
	 * modifiers as first token return null.
	 */
	protected @Nullable ETokenType getAccessModifierFromMember(ShallowEntity member) {
		List<IToken> tokens = member.ownStartTokens();
		if (!tokens.isEmpty()) {
			// Only the first own start token counts. An annotation or another keyword placed
			// before the access modifier yields null.
			ETokenType firstType = tokens.get(0).getType();
			if (MODIFIER_ORDER.contains(firstType)) {
				return firstType;
			}
		}
		return null;
	}
	
	protected static String getOrderString(List<ETokenType> list) {
		return list.stream().map(x -> x.toString().toLowerCase()).collect(Collectors.joining(", "));
	}
}
