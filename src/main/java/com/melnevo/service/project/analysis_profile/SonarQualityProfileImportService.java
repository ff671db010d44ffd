package com.melnevo.service.project.analysis_profile;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ConfigurationTemplate;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.AnalysisGroup;
import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.tools.message.SonarLintMessageManager;
import com.melnevo.index.findings.sonarlint.SonarLintProcess;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import eu.galriro.check.framework.core.CheckInfo;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.registry.CheckMapping;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.enums.EnumUtils;
import org.conqat.lib.commons.xml.XMLUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Imports a SonarQube quality profile and creates an appropriate {@link AnalysisProfile}. */
@Path("api/import-sonar-profile")
public class SonarQualityProfileImportService extends ApiBase {

	/**
	 * This summary is an instance field that is filled in during the import and then returned. It
	 * holds the results of a single request, so the service instance must not be shared across
	 * concurrent imports.
	 */
	private final SonarQualityProfileImportSummary summary = new SonarQualityProfileImportSummary();

	/**
	 * Main entry point. Parses the XML-based quality profile, stores the resulting
	 * {@link AnalysisProfile} and returns a summary of the import.
	 */
	@POST
	@Operation(summary = "Upload Sonar profile", description = "Uploads Sonar Quality Profiles which are then converted to Melnevo analysis profiles. Returns a textual summary of the import process", tags = {
			"Analysis profiles" })
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public SonarQualityProfileImportSummary importSonarProfile(
			@Parameter(required = true, schema = @Schema(type = "string", format = "binary")) @FormDataParam("profile") FormDataBodyPart profile,
			@BeanParam SonarQualityProfileImportParameters parameters)
			throws IOException, SAXException, ProjectConfigurationException, ConQATException {

		Map<String, String> groupToQualityIndicatorMapping = SonarLintMessageManager.getInstance()
				.getGroupToQualityIndicatorMapping();

		Map<String, EFindingEnablement> enablementMapping = parameters.getEnablementMapping();

		// The whole upload is parsed as one XML document, and its root is expected to be the
		// quality profile element.
		Document document = XMLUtils.parse(new InputSource((InputStream) profile.getEntityAs(InputStream.class)));

		Element documentElement = document.getDocumentElement();

		importSonarProfile(enablementMapping, documentElement, parameters.enableMelnevoDefaults,
				groupToQualityIndicatorMapping);

		return summary;
	}

	/**
	 * Imports a single profile from a given XML document and stores the resulting
	 * analysis profile. Details about the conversion process are recorded in the
	 * summary.
	 *
	 * @param enablementMapping              Mapping from Sonar rule severity to
	 *                                       finding enablement.
	 * @param documentElement                XML document containing a Sonar quality
	 *                                       profile
	 * @param enableMelnevoDefaults        If set to false, Melnevo default
	 *                                       checks not activated by the imported
	 *                                       profile are disabled
	 * @param groupToQualityIndicatorMapping Mapping from analysis group names to
	 *                                       quality indicators
	 */
	private void importSonarProfile(Map<String, EFindingEnablement> enablementMapping, Element documentElement,
			boolean enableMelnevoDefaults, Map<String, String> groupToQualityIndicatorMapping) throws ProjectConfigurationException, ConQATException {

		ELanguage language = determineLanguage(documentElement);
		Set<ELanguage> languages = Set.of(language);
		// The language is validated before any profile is built, so an unsupported language writes
		// nothing.
		if (!EAnalysisTool.SONAR_LINT.isAvailableAndSupportsOneOf(languages)) {
			throw new BadRequestException("Language " + language.getReadableName() + " not supported by Melnevo's "
					+ "SonarLint integration");
		}
		ConfigurationTemplate template = AnalysisProfileImportUtils.createConfigurationTemplate(EAnalysisTool.SONAR_LINT,
				languages, enableMelnevoDefaults, groupToQualityIndicatorMapping, getGlobalStorageSystem());

		String profileName = getTextContentOfNamedChild(documentElement, "name");
		AnalysisProfile analysisProfile = new AnalysisProfile(profileName, languages,
				Set.of(EAnalysisTool.SONAR_LINT));
		AnalysisProfileUtils.createQualityIndicators(analysisProfile, template);
		AnalysisProfileUtils.createGlobalOptions(analysisProfile, template);

		Element rulesElement = XMLUtils.getNamedChild(documentElement, "rules");
		Map<String, EFindingEnablement> enablementByRuleId = getEnablementMapping(enablementMapping,
				Objects.requireNonNull(rulesElement));
		// Counts the distinct rule keys after normalization, including rules whose severity maps
		// to no enablement.
		summary.overallChecks = enablementByRuleId.size();

		enableRules(enablementByRuleId, language, analysisProfile, enableMelnevoDefaults, template);
		// The profile is persisted only after all rules have been applied. The profile name is set
		// in the summary only on success.
		AnalysisProfileImportServiceUtils.writeProfile(analysisProfile, getGlobalStorageSystem(), getPermissions());
		summary.profileName = profileName;
	}

	/** Determine the language of the profile based on the given XML document. */
	private static ELanguage determineLanguage(Element documentElement) {
		String languageName = getTextContentOfNamedChild(documentElement, "language");

		// Sonar uses "js" as its language key, and that name does not match the ELanguage
		// constant, so it is mapped explicitly.
		if (languageName.equalsIgnoreCase("js")) {
			return ELanguage.JAVASCRIPT;
		}

		// Any other language key must equal an ELanguage name, ignoring case, or the request is
		// rejected.
		ELanguage language = EnumUtils.valueOfIgnoreCase(ELanguage.class, languageName);
		if (language == null) {
			throw new BadRequestException("Language " + languageName + " not supported");
		}
		return language;
	}

	/** Activate all rules mentioned in the given XML. */
	private void enableRules(Map<String, EFindingEnablement> enablementByRuleId, ELanguage language,
			AnalysisProfile analysisProfile, boolean enableMelnevoDefaults, ConfigurationTemplate configurationTemplate) throws ProjectConfigurationException {
		Map<String, AnalysisGroup> analysisGroupsByName = AnalysisProfileImportUtils
				.getAnalysisGroupsByName(analysisProfile);
		Set<String> usedRuleIds = new HashSet<>();
		Set<String> activatedRules = new HashSet<>();

		// SonarLint rules run before Melnevo checks. If an id appears in both, the Melnevo
		// value is written last.
		activateSonarLintRules(language, enablementByRuleId, usedRuleIds, activatedRules, analysisGroupsByName);
		activateMelnevoChecks(language, enablementByRuleId, usedRuleIds, activatedRules, analysisGroupsByName);

		// Runs after activation so that checks activated by the profile are kept, while every
		// other default check is turned off.
		if (!enableMelnevoDefaults) {
			AnalysisProfileImportServiceUtils.disableMelnevoDefaultChecks(analysisGroupsByName.values(), configurationTemplate,
					activatedRules);
		}

		summary.importedChecks = activatedRules.size();
		// A rule is unsupported only if no SonarLint rule or Melnevo check for this language has
		// its id. Known rules that stayed inactive because their severity mapped to null are not
		// listed.
		summary.unsupportedChecks = new ArrayList<>(CollectionUtils.subtract(enablementByRuleId.keySet(),
				usedRuleIds));
	}

	private static void activateSonarLintRules(ELanguage language,
			Map<String, EFindingEnablement> enablementByRuleId, Set<String> usedRuleIds,
			Set<String> activatedRules, Map<String, AnalysisGroup> analysisGroupsByName) throws ProjectConfigurationException {
		for (CheckMapping rule : SonarLintMessageManager.getInstance().getRules()) {
			if (SonarLintMessageManager.getRuleLanguage(rule.checkId) != language
					|| rule.defaultEnablement == null) {
				continue;
			}
			// The id is marked as used before the enablement check, so a known rule never appears
			// as unsupported even when it is not activated.
			usedRuleIds.add(rule.checkId);
			EFindingEnablement enablement = enablementByRuleId.get(rule.checkId);
			if (enablement != null) {
				activatedRules.add(rule.checkId);
				// Assumes every rule's findings group exists in the profile built from the
				// template. A missing group would cause a NullPointerException here.
				analysisGroupsByName.get(SonarLintMessageManager.getInstance().getFindingsGroupNameFor(rule.checkId))
						.setOptionValue(rule.checkId, enablement.toString());
			}
		}
	}

	private static void activateMelnevoChecks(ELanguage language,
			Map<String, EFindingEnablement> enablementByRuleId, Set<String> usedRuleIds,
			Set<String> activatedRules, Map<String, AnalysisGroup> analysisGroupsByName) {
		for (CheckInfo rule : CheckRegistry.getInstance().getChecksInfos()) {
			if (!rule.getSupportedLanguages().contains(language) || rule.getDefaultEnablement() == null) {
				continue;
			}
			usedRuleIds.add(rule.getId());
			EFindingEnablement enablement = enablementByRuleId.get(rule.getId());
			if (enablement != null) {
				activatedRules.add(rule.getId());
				// The group name is looked up through the SonarLint message manager even for
				// Melnevo checks.
				analysisGroupsByName.get(SonarLintMessageManager.getInstance().getFindingsGroupNameFor(rule.getId()))
						.setOptionValue(rule.getId(), enablement.toString());
			}
		}
	}

	private static Map<String, EFindingEnablement> getEnablementMapping(
			Map<String, EFindingEnablement> enablementMapping, Element rulesElement) throws ConQATException {
		Map<String, String> deprecatedRuleKeysMapping = SonarLintProcess.getDeprecatedRuleKeysMapping();
		Map<String, EFindingEnablement> enablementByRuleId = new HashMap<>();
		// Each child element of "rules" must have "repositoryKey", "key" and "priority" children,
		// otherwise a NullPointerException is thrown. A rule appearing twice keeps the priority of
		// its last occurrence. Keys are built as "repositoryKey:key".
		for (Element ruleElement : XMLUtils.elementNodes(rulesElement.getChildNodes())) {

			String repositoryKey = Objects.requireNonNull(XMLUtils.getNamedChild(ruleElement, "repositoryKey"))
					.getTextContent();
			String ruleKey = repositoryKey + ":"
					+ Objects.requireNonNull(XMLUtils.getNamedChild(ruleElement, "key")).getTextContent();
			// Deprecated keys are mapped to their current form, so rules exported from older Sonar
			// versions still match SonarLint rule ids.
			if (deprecatedRuleKeysMapping.containsKey(ruleKey)) {
				ruleKey = deprecatedRuleKeysMapping.get(ruleKey);
			}
			// Sonar rule keys such as "S00117" become "S117" here. This runs after the
			// deprecated-key lookup, so the deprecated mapping is matched against the keys as they
			// appear in the profile.
			ruleKey = ruleKey.replace("S00", "S");
			Element priorityElement = XMLUtils.getNamedChild(ruleElement, "priority");
			String priority = Objects.requireNonNull(priorityElement).getTextContent();
			// The XML priority is lowercased to match the keys "info", "minor", "major",
			// "critical" and "blocker". An unknown priority, or a severity whose form field was
			// not sent, stores null, and the activation steps then skip that rule.
			enablementByRuleId.put(ruleKey, enablementMapping.get(priority.toLowerCase()));
		}
		return enablementByRuleId;
	}

	private static String getTextContentOfNamedChild(Element element, String childName) {
		return Objects.requireNonNull(XMLUtils.getNamedChild(element, childName)).getTextContent();
	}

	/**
	 * Parameter bean for the parameters get passed in the request-body of the
	 * Sonar-Quality-Profile import
	 */
	private static class SonarQualityProfileImportParameters {

		/** The form parameter representing the info-enablement */
		@FormDataParam("info-enablement")
		private EFindingEnablement infoEnablement;

		/** The form parameter representing the minor-enablement */
		@FormDataParam("minor-enablement")
		private EFindingEnablement minorEnablement;

		/** The form parameter representing the major-enablement */
		@FormDataParam("major-enablement")
		private EFindingEnablement majorEnablement;

		/** The form parameter representing the critical-enablement */
		@FormDataParam("critical-enablement")
		private EFindingEnablement criticalEnablement;

		/** The form parameter representing the blocker-enablement */
		@FormDataParam("blocker-enablement")
		private EFindingEnablement blockerEnablement;

		/**
		 * The form parameter representing whether to use the Melnevo defaults
		 * overlapping with the sonar profile
		 */
		@FormDataParam("enable-melnevo-defaults")
		private boolean enableMelnevoDefaults;

		/**
		 * A public no-arg constructor is required so the framework can instantiate this bean.
		 */
		public SonarQualityProfileImportParameters() {}

		/** Get the enablement for findings regarding their Sonar severity */
		private Map<String, EFindingEnablement> getEnablementMapping() {
			Map<String, EFindingEnablement> enablementMapping = new HashMap<>();
			enablementMapping.put("info", infoEnablement);
			enablementMapping.put("minor", minorEnablement);
			enablementMapping.put("major", majorEnablement);
			enablementMapping.put("critical", criticalEnablement);
			enablementMapping.put("blocker", blockerEnablement);
			return enablementMapping;
		}
	}

	/** Summary of the analysis profile import of the sonar-quality-profile */
	public static class SonarQualityProfileImportSummary {

		/** The number of the profile's imported checks */
		@JsonProperty("importedChecks")
		private int importedChecks;

		/** The number of the profile's checks in total */
		@JsonProperty("overallChecks")
		private int overallChecks;

		/** The list of unsupported checks from the profile */
		@JsonProperty("unsupportedChecks")
		private List<String> unsupportedChecks;

		/** The name of the profile */
		@JsonProperty("profileName")
		private String profileName;
	}
}
