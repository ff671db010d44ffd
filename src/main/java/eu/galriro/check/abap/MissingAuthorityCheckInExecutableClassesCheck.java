package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.lib.commons.markup.MarkupUtils;

/**
 * Checks that methods implementing executable interfaces (for example the
 * interface if_apj_dt_exec_object) start with an AUTHORITY-CHECK statement.
 * By default, the methods if_apj_rt_exec_object~execute,
 * if_apj_dt_exec_object~execute and if_oo_adt_classrun~main are checked:
 * 
 * <pre>
 * CLASS zmycls DEFINITION PUBLIC FINAL CREATE PUBLIC .
 *   PUBLIC SECTION.
 *      INTERFACES if_apj_dt_exec_object .
 *      INTERFACES if_apj_rt_exec_object.
 *      INTERFACES if_oo_adt_classrun.
 * ENDCLASS.
 * 
 * ...
 * 
 *   METHOD  if_apj_dt_exec_object~execute.
 *     AUTHORITY-CHECK OBJECT 'ZAUTH_OBJ' 
 *                 ID 'ACTVT' FIELD '16'
 *                 ID 'TCD' FIELD 'ZMY_TCODE'.
 *     ...
 * 	</pre>
 * 
 */
@Check(id = "cqse-missing-authority-check-in-executable-classes", languages = {
		ELanguage.ABAP }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MissingAuthorityCheckInExecutableClassesCheck extends MissingAuthorityCheckInObjectBase {

	@CheckOption(name = CHECK_NAME
			+ " - Names of methods to be checked", description = "Comma separated list of method names for which"
					+ " it should be checked that they start with an authority check.")
	private Set<String> relevantMethodNames = Set.of("if_apj_rt_exec_object~execute", "if_apj_dt_exec_object~execute",
			"if_oo_adt_classrun~main");

	@CheckOption(name = CHECK_NAME
			+ " - Alternative authority check statements", description = "Comma separated list (regular expressions)"
					+ " for alternative authority check statements, e.g. call to custom methods which encapsulate AUTHORITY-CHECK.")
	private Set<String> alternativeAuthorityChecks = Collections.emptySet();

	/** Name of the check, used as prefix of the option names. */
	private static final String CHECK_NAME = "Missing AUTHORITY-CHECK in executable classes";
	/** Index of the group in {@link #ALIAS_PATTERN} that contains the name of the alias. */
	private static final int ALIAS_GROUP_INDEX = 1;
	/**
	 * Index of the group in {@link #ALIAS_PATTERN} that contains the name of the method that is referenced by this alias.
	 */
	private static final int ALIASED_INTERFACE_COMPONENT_GROUP_INDEX = 2;
	/** Pattern that finds statements of the form <code>alias FOR rel_class~method</code> */
	private static final TokenPattern ALIAS_PATTERN = new TokenPattern()
			.sequence(ETokenType.IDENTIFIER).group(ALIAS_GROUP_INDEX)
			.sequence(ETokenType.FOR)
					.sequence(ETokenType.IDENTIFIER, ETokenType.TILDE, ETokenType.IDENTIFIER).group(ALIASED_INTERFACE_COMPONENT_GROUP_INDEX);
	/** Static logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// The tree is taken once and reused for the alias lookup below, because the class
		// declaration may sit in a different root entity than the implementation.
		List<ShallowEntity> rootEntities = context.getAbstractSyntaxTree(getCodeViewOption());
		List<ShallowEntity> classImplementations = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(rootEntities,
				EnumSet.of(EShallowEntityType.TYPE), Set.of("class implementation"));
		for (ShallowEntity classImplementation : classImplementations) {
			// The set is built fresh for each class, so aliases found in one class never make a
			// same-named method of another class relevant.
			Set<String> allRelevantMethodNames = new HashSet<>();
			allRelevantMethodNames.addAll(relevantMethodNames);
			// Aliases are added alongside the configured names. A method implemented under its
			// alias name is then checked just like the interface method it stands for.
			allRelevantMethodNames.addAll(getAliasesOfRelevantMethods(rootEntities, classImplementation));
			checkMethodsOfClass(classImplementation, allRelevantMethodNames);
		}
	}

	/**
	 * Find all aliases of {@code classImplementationEntity} that belong to methods contained
	 * in {@link #relevantMethodNames}.
	 * 
	 * For example, if classImplementationEntity contains a method <code>relevant_method</code> and the class declaration
	 * of classImplementationEntity contains a <code>ALIASES</code> statement like
	 * 
	 * <pre>
	 * relevant_alias FOR if_some_interface~relevant_method.
	 * </pre>
	 * 
	 * , then this method would return <code>relevant_alias</code>.
	 * 
	 * @param rootEntities           The root entities of the whole corpus.
	 * @param classImplementationEntity The class implementation whose class declaration is searched for the required ALIASES
	 *                               statements.
	 * @return A set containing alias names of methods that belong to classImplementationEntity.
	 */
	private Set<String> getAliasesOfRelevantMethods(List<ShallowEntity> rootEntities, ShallowEntity classImplementationEntity) {
		// Without a declaration no ALIASES statements can be read. The class is then still checked
		// against the configured names only, not skipped.
		ShallowEntity classDeclarationEntity = LanguageFeatureParser.ABAP.getClassDeclaration(rootEntities, classImplementationEntity);
		if (classDeclarationEntity == null) {
			LOGGER.warn("Could not find class declaration for class {}. Continuing without considering aliases for relevant methods.",
					classImplementationEntity.getName());
			return Collections.emptySet();
		}
		Set<String> relevantAliases = new HashSet<>();
		// Only META children whose own tokens begin with ALIASES are scanned. Other declaration
		// statements cannot contribute aliases.
		List<ShallowEntity> aliasesEntities = ShallowEntityTraversalUtils.selectEntities(classDeclarationEntity.getChildren(), entity -> {
			return entity.getType() == EShallowEntityType.META &&
					TokenStreamUtils.startsWithToken(entity.ownStartTokens(), ETokenType.ALIASES);
		});
		for (ShallowEntity aliasesEntity : aliasesEntities) {
			// An ALIASES statement may hold several "alias FOR intf~method" pairs, so every match
			// is collected, not just the first.
			List<TokenPatternMatch> aliases = ALIAS_PATTERN.findAll(aliasesEntity.includedTokens());
			for (TokenPatternMatch alias : aliases) {
				// The group spans three tokens, so the text is compared in the "intf~method" form
				// that the option values use.
				String aliased = alias.groupString(ALIASED_INTERFACE_COMPONENT_GROUP_INDEX);
				// ABAP names are case-insensitive, so the comparison ignores case. For example,
				// IF_OO_ADT_CLASSRUN~MAIN matches if_oo_adt_classrun~main.
				if (relevantMethodNames.stream().noneMatch(aliased::equalsIgnoreCase)) {
					continue;
				}
				relevantAliases.add(alias.groupString(ALIAS_GROUP_INDEX));
			}
		}
		return relevantAliases;
	}

	/**
	 * Checks the methods of <code>classImplementationEntity</code> and reports all methods in
	 * <code>allRelevantMethodNames</code> that do not start with an AUTHORITY-CHECK statement.
	 */
	private void checkMethodsOfClass(ShallowEntity classImplementationEntity, Set<String> allRelevantMethodNames)
			throws CheckException {
		// Only methods directly inside this implementation are listed; methods of nested entities
		// are not visited here.
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listMethodsNonRecursive(List.of(classImplementationEntity));
		for (ShallowEntity method : methods) {
			String methodName = method.getName();
			// Unnamed methods cannot match any relevant name and are skipped rather than reported.
			if (methodName == null ||
					allRelevantMethodNames.stream().noneMatch(methodName::equalsIgnoreCase)) {
				continue;
			}
			// Whether the first statement counts as a check, including the configured alternative
			// patterns, is decided by the base class.
			if (!isStartingWithAuthorityCheck(method)) {
				createFinding(method);
			}
		}
	}

	/**
	 * Create finding for missing authority check.
	 */
	private void createFinding(ShallowEntity method) {
		// The finding covers only the method's first line, so it stays stable when the method body
		// changes.
		buildFinding("Missing authority check for method "
				+ MarkupUtils.formatAsSourceCode(method.getName()), buildLocation().forEntityFirstLine(method))
						.createAndStore();
	}

	/** {@inheritDoc} */
	@Override
	protected Set<String> getAlternativeAuthorityChecksOption() {
		// Defaults to an empty set, so only a literal AUTHORITY-CHECK is accepted unless
		// alternatives are configured.
		return alternativeAuthorityChecks;
	}

}
