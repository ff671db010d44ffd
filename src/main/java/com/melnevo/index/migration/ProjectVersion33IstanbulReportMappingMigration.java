package com.melnevo.index.migration;

import org.conqat.engine.commons.util.JsonSerializationException;
import org.conqat.engine.commons.util.JsonUtils;
import org.conqat.lib.commons.collections.Pair;
import org.conqat.lib.commons.collections.PairList;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.StringValuePairListOptionDescriptor;

/**
 * Migrates project configurations to version 33, in which the report format of Istanbul's JSON coverage is named
 * {@value #NEW_FORMAT} instead of {@value #OLD_FORMAT}: the report mappings of the connectors (path pattern to report
 * format) that map to the old name map to the new one.
 */
public final class ProjectVersion33IstanbulReportMappingMigration {

	/** The connector option that maps path patterns to report formats. */
	private static final String REPORT_MAPPING_OPTION = "Report mapping";

	/** The old name of the format. */
	private static final String OLD_FORMAT = "ISTANBUL";

	/** The new name of the format. */
	private static final String NEW_FORMAT = "ISTANBUL_JSON";

	private ProjectVersion33IstanbulReportMappingMigration() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the migrated JSON text of the project configuration. Fails with a {@link ProjectConfigurationException}
	 * if a report mapping cannot be parsed.
	 */
	public static String migrate(String json) throws JsonSerializationException, ProjectConfigurationException {
		ObjectNode project = ProjectConfigurationMigrationUtils.parseProject(json);
		// Connectors of every type are checked, since any of them may hold a report mapping.
		for (ObjectNode connector : ProjectConfigurationMigrationUtils.getConnectors(project)) {
			// Connectors without options gain an empty options object here, even if they have no
			// mapping.
			ObjectNode options = ProjectConfigurationMigrationUtils.getOptions(connector);
			if (!options.has(REPORT_MAPPING_OPTION)) {
				continue;
			}
			// A mapping that cannot be parsed aborts the whole migration, and no text is returned.
			PairList<String, String> mappings = StringValuePairListOptionDescriptor
					.parseFromString(options.get(REPORT_MAPPING_OPTION).asText());
			PairList<String, String> migrated = new PairList<>();
			for (Pair<String, String> mapping : mappings) {
				// Only the exact format "ISTANBUL" is renamed, while patterns, other formats and
				// their order stay. "ISTANBUL_JSON" does not match, so a second run changes
				// nothing.
				migrated.add(mapping.getFirst(), OLD_FORMAT.equals(mapping.getSecond()) ? NEW_FORMAT : mapping.getSecond());
			}
			// The mapping is rewritten even when no format changed, so its text takes the form
			// that getValueAsString produces.
			options.put(REPORT_MAPPING_OPTION, StringValuePairListOptionDescriptor.getValueAsString(migrated));
		}
		return JsonUtils.serializeToJSON(project);
	}
}
