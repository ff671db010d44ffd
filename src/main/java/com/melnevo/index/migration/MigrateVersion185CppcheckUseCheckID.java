package com.melnevo.index.migration;

import java.util.List;
import java.util.Map;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.index.configuration.AnalysisProfileMigrationUtils;

/**
 * Migrates analysis profiles to version 185: Cppcheck findings are configured by Cppcheck's check id instead of its
 * readable message.
 */
public final class MigrateVersion185CppcheckUseCheckID {

	/** The check ids by readable message. */
	private static final Map<String, String> CHECK_IDS_BY_NAME = Map.of(//
			"Null pointer dereference", "nullPointer", //
			"Uninitialized variable", "uninitvar", //
			"Memory leak", "memleak", //
			"Resource leak", "resourceLeak", //
			"Array index out of bounds", "arrayIndexOutOfBounds", //
			"Division by zero", "zerodiv", //
			"Mismatching allocation and deallocation", "mismatchAllocDealloc", //
			"Memory is deallocated twice", "doubleFree");

	private MigrateVersion185CppcheckUseCheckID() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the migrations that rename the findings, in whichever group they are. */
	public static List<IJsonMigration> getMigrations() {
		// The list follows Map.of's unspecified iteration order. Each entry renames a distinct
		// message, and no id equals another entry's message, so the order does not change the
		// result.
		return CHECK_IDS_BY_NAME.entrySet().stream()
				.map(entry -> AnalysisProfileMigrationUtils.replaceOptionInAllGroups(entry.getKey(), entry.getValue()))
				.toList();
	}
}
