package com.melnevo.index.repository.sap.abapsystem.importer;

import java.util.Arrays;

/**
 * A version of the Melnevo Connector for SAP, the add-on on an SAP system that the server talks to: dot-separated
 * numbers (e.g. {@code 2023.1.0}), compared number by number, a missing number counting as 0. A part that is no number
 * counts as 0 as well.
 */
public class SapConnectorVersion {

	/** The first connector release that serves the ATC check documentation endpoint. */
	public static final SapConnectorVersion FIRST_CONNECTOR_RELEASE_WITH_DOCUMENTATION_ENDPOINT =
			new SapConnectorVersion("2023.1.0");

	/** The numbers of the version. */
	private final int[] numbers;

	/** Constructor. */
	public SapConnectorVersion(String version) {
		// Splits on literal dots: "2023.1.0" gives [2023, 1, 0]. Split drops trailing empty parts,
		// an empty string gives [0], and a null version throws.
		numbers = Arrays.stream(version.trim().split("\\.")).mapToInt(SapConnectorVersion::parseNumber).toArray();
	}

	/** Parses one number of the version; 0 for a part that is no number. */
	private static int parseNumber(String part) {
		try {
			return Integer.parseInt(part);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Returns whether this version comes before the other one. */
	public boolean isOlderThan(SapConnectorVersion other) {
		// Runs to the longer length with missing numbers counted as 0, so "2023.1" and "2023.1.0"
		// are equal.
		for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
			int difference = Integer.compare(numberAt(i), other.numberAt(i));
			if (difference != 0) {
				return difference < 0;
			}
		}
		// Equal versions are not older.
		return false;
	}

	/** Returns the number at the position, 0 beyond the end. */
	private int numberAt(int index) {
		return index < numbers.length ? numbers[index] : 0;
	}
}
