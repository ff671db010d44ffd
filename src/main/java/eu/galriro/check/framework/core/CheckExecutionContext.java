/*
 * Adapts one file's TokenElementContext to the ICheckContext a check sees. Most queries go
 * straight to the element, while phase lookups, location building and finding storage are handled
 * here. The runner creates one instance per check and file. All instances share the run's
 * phaseResults map and the run's findings list, so stored findings land in that list in execution
 * order. A check may read only the phases it declared.
 */
package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption.ETextViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.util.clang.ClangTranslationUnitWrapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.conqat.engine.commons.findings.location.ElementLocation;
import org.conqat.lib.commons.collections.ListMap;
import org.conqat.lib.commons.collections.UnmodifiableList;

/**
 * The context of one check on one file: the file's {@link TokenElementContext}, the results of the phases the check
 * declared (values of all files by value) and the list its findings go to.
 */
class CheckExecutionContext implements ICheckContext {

	/** The context of the file. */
	private final TokenElementContext element;

	/** The id of the check. */
	private final String checkId;

	/** The phases the check declared. */
	private final Set<Class<? extends IGlobalExtractionPhase<?, ?>>> declaredPhases;

	/** The extracted values of all files by value, per phase. */
	private final Map<Class<?>, ListMap<String, IExtractedValue<?>>> phaseResults;

	/** Where findings are stored. */
	private final List<CheckFinding> findings;

	/** The location builder, created on first use. */
	private CheckLocationBuilder locationBuilder;

	/** Constructor. */
	CheckExecutionContext(TokenElementContext element, CheckInfo checkInfo,
			Map<Class<?>, ListMap<String, IExtractedValue<?>>> phaseResults, List<CheckFinding> findings) {
		this.element = element;
		this.checkId = checkInfo.getId();
		// The runner builds phaseResults from the same getRequiredPhases sets, so every phase in
		// this set has a map there.
		this.declaredPhases = checkInfo.getRequiredPhases();
		this.phaseResults = phaseResults;
		this.findings = findings;
	}

	@Override
	public String getUniformPath() {
		return element.getUniformPath();
	}

	@Override
	public ELanguage getLanguage() {
		return element.getLanguage();
	}

	@Override
	public String getTextContent(ETextViewOption textViewOption) {
		return element.getTextContent(textViewOption);
	}

	@Override
	public List<IToken> getTokens(ECodeViewOption codeViewOption) throws CheckException {
		return element.getTokens(codeViewOption);
	}

	@Override
	public UnmodifiableList<ShallowEntity> getAbstractSyntaxTree(ECodeViewOption codeViewOption) throws CheckException {
		return element.getAbstractSyntaxTree(codeViewOption);
	}

	@Override
	public ShallowEntity getRootEntity(ECodeViewOption codeViewOption) throws CheckException {
		return element.getRootEntity(codeViewOption);
	}

	@Override
	public ITypeResolution getTypeResolution(ECodeViewOption codeViewOption) throws CheckException {
		return element.getTypeResolution(codeViewOption);
	}

	@Override
	public List<PreprocessorTokenReplacement> getPreprocessorExpansions() throws CheckException {
		return element.getPreprocessorExpansions();
	}

	/** Always fails: the runner has no native libclang binding, so it cannot create clang translation units. */
	@Override
	public ClangTranslationUnitWrapper getClangTranslationUnitWrapper() {
		throw new UnsupportedOperationException("Clang is not available: no translation unit can be created for "
				+ getUniformPath());
	}

	@Override
	public boolean isTestCode() {
		return element.isTestCode();
	}

	@Override
	public <T> Optional<T> getWorkItem(Class<T> workItemClass) {
		// A missing work item or one of another class gives an empty Optional instead of a
		// ClassCastException.
		return Optional.ofNullable(element.getWorkItem()).filter(workItemClass::isInstance).map(workItemClass::cast);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <V extends IExtractedValue<?>> Function<String, List<V>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<V, ?>> phaseClass) {
		// Besides enforcing the declaration, this guard ensures that the phaseResults lookup below
		// finds a map rather than null.
		if (!declaredPhases.contains(phaseClass)) {
			throw new IllegalArgumentException("Check " + checkId + " does not declare phase " + phaseClass.getName());
		}
		ListMap<String, IExtractedValue<?>> valuesByValue = phaseResults.get(phaseClass);
		// Each call returns an unmodifiable view of the entries extracted under that value, in
		// file order, or an empty list if there are none. For example, if two files both extracted
		// "foo", the list holds both entries. The cast is unchecked and relies on the phase
		// class's V type.
		return value -> Collections.unmodifiableList((List<V>) (List<?>) valuesByValue.getCollectionOrEmpty(value));
	}

	@Override
	public CheckLocationBuilder buildLocation() {
		// The builder scans the whole text for line starts, so it is built once, on the first
		// call, and reused by later calls.
		if (locationBuilder == null) {
			locationBuilder = new CheckLocationBuilder(getUniformPath(), element.getText());
		}
		return locationBuilder;
	}

	@Override
	public CheckFindingBuilderBase createFindingBuilder(String message, ElementLocation location) {
		return new CheckFindingBuilderBase(message, location) {
			@Override
			public void createAndStore() {
				// The properties are copied into an insertion-ordered map and wrapped as
				// unmodifiable, so later changes to the builder do not alter the stored finding.
				// If the check later fails, the runner removes this finding again by truncating
				// the shared list.
				findings.add(new CheckFinding(checkId, message, location,
						Collections.unmodifiableMap(new LinkedHashMap<>(properties.asMap()))));
			}
		};
	}
}
