package com.melnevo.index.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/**
 * Migrates analysis profiles to version 195: Cppcheck checks that covered several kinds of findings are separated into
 * one check per kind. Each new check starts with the setting of the check it was separated from, which stays; checks
 * for C++ only are added only to profiles that analyse C++.
 */
public final class MigrateVersion195CppcheckSeparateChecks {

	/** The null pointer check, from which the checks for null pointer arithmetic and redundant checks separate. */
	private static final String NULL_POINTER = "nullPointer";

	/** The uninitialized variable check, from which the checks for uninitialized data and members separate. */
	private static final String UNINITIALIZED_VARIABLE = "uninitvar";

	private MigrateVersion195CppcheckSeparateChecks() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrations for a profile of the given languages (names of {@code ELanguage}s). */
	public static List<IJsonMigration> getMigrations(Set<String> languages) {
		// The source checks stay and are never targets, so these copies can run in any order.
		List<IJsonMigration> migrations = new ArrayList<>();
		// Each new check starts from the setting of the check it was separated from.
		migrations.add(AnalysisProfileMigrationUtils.copyOptionInAllGroups(NULL_POINTER, "nullPointerArithmetic"));
		migrations.add(AnalysisProfileMigrationUtils.copyOptionInAllGroups(NULL_POINTER, "nullPointerRedundantCheck"));
		migrations.add(AnalysisProfileMigrationUtils.copyOptionInAllGroups(UNINITIALIZED_VARIABLE, "uninitdata"));
		migrations.add(AnalysisProfileMigrationUtils.copyOptionInAllGroups(UNINITIALIZED_VARIABLE, "uninitStructMember"));
		// Matched against the exact ELanguage name "CPP". Profiles without C++ never get
		// uninitMemberVar.
		if (languages.contains("CPP")) {
			migrations.add(AnalysisProfileMigrationUtils.copyOptionInAllGroups(UNINITIALIZED_VARIABLE, "uninitMemberVar"));
		}
		// A fresh mutable list is built on each call.
		return migrations;
	}
}
