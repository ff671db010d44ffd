package org.conqat.engine.core.configuration;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

/**
 * Feature toggles of the server. Each toggle is switched by the Java system property named by its {@link #getId()
 * id} (e.g. {@code -Dcom.melnevo.feature.enable-test-mode=true}); all toggles are off by default.
 */
public enum EFeatureToggle {

	/** Skips the check for disappeared repository connectors that would block scheduling. */
	DISABLE_DEAD_CONNECTOR_CHECK,

	/** Forbids configuring external storage backends through the API. */
	DISABLE_EXTERNAL_STORAGE_CONFIGURATION,

	/** Skips the retrieval of related test implementations during test suggestion. */
	DISABLE_INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION,

	/** Deletes partitions of external storage that received no new uploads. */
	ENABLE_DELETE_PARTITIONS_WITHOUT_UPLOADS_FOR_EXTERNAL_STORAGE,

	/** Development mode (relaxed content security policy). */
	ENABLE_DEV_MODE,

	/** Logs notifications about merge request analyses in progress. */
	ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION,

	/** Stores merge request data from webhook payloads so it need not be pulled from the platform. */
	ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS,

	/** Test mode (e.g. shorter scheduling periods). */
	ENABLE_TEST_MODE,

	/** Enables the related-test search service based on indexed test implementations. */
	INDEX_TEST_IMPLEMENTATIONS_FOR_TEST_SELECTION,

	/** Shows the portfolio overview and its options. */
	PORTFOLIO_OVERVIEW,

	/** Switches the pre-commit 3 service off. */
	PRECOMMIT3_DISABLED;

	/** Prefix of the ids (system property names) of the toggles. */
	private static final String ID_PREFIX = "com.melnevo.feature.";

	/** System property that puts the server into UI dev server mode (UI served by a local dev server). */
	private static final String UI_DEV_SERVER_MODE_PROPERTY = ID_PREFIX + "ui-dev-server-mode";

	/** System property that puts the server into UI test server mode (UI tests connect via websockets). */
	private static final String UI_TEST_SERVER_MODE_PROPERTY = ID_PREFIX + "ui-test-server-mode";

	/** Returns the id of the toggle, which is also the name of the system property that switches it. */
	public String getId() {
		// Locale.ROOT keeps the id independent of the default locale; under Turkish rules "I"
		// would lower to a dotless i. For example, ENABLE_TEST_MODE becomes the prefix plus
		// "enable-test-mode". Renaming a constant therefore renames its system property.
		return ID_PREFIX + name().toLowerCase(Locale.ROOT).replace('_', '-');
	}

	/** Returns whether the toggle is switched on (its system property is {@code true}). */
	public boolean isEnabled() {
		// True only if the property equals "true", ignoring case. The property is read on every
		// call, so a change at runtime takes effect.
		return Boolean.getBoolean(getId());
	}

	/** Returns the toggle with the given id, if any. */
	public static Optional<EFeatureToggle> findById(String id) {
		// Unknown ids give an empty result.
		return Arrays.stream(values()).filter(toggle -> toggle.getId().equals(id)).findFirst();
	}

	/** Returns whether the UI is served by a UI dev server on localhost:9090. */
	public static boolean isInUiDevServerMode() {
		// This mode is not a toggle, so findById never returns it.
		return Boolean.getBoolean(UI_DEV_SERVER_MODE_PROPERTY);
	}

	/** Returns whether the server runs for UI tests. */
	public static boolean isInUiTestServerMode() {
		return Boolean.getBoolean(UI_TEST_SERVER_MODE_PROPERTY);
	}
}
