package eu.galriro.check.cpp;

import java.util.Locale;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Parses C/C++ integer literals: decimal, hexadecimal ("0x"), binary ("0b") and octal (leading "0"), with digit
 * separators (') and suffixes (u, l, ll, z in any combination).
 */
public final class CppIntegerLiteralParser {

	private CppIntegerLiteralParser() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the value of the literal (truncated to int).
	 *
	 * @throws NumberFormatException
	 *             if the text is no integer literal
	 */
	public static int parse(String literal) {
		// Separators, case and suffixes are dropped first, e.g. "0X1'00uLL" becomes "0x100".
		String text = literal.replace("'", "").toLowerCase(Locale.ROOT).replaceAll("[ulz]+$", "");
		int radix = 10;
		if (text.startsWith("0x")) {
			radix = 16;
			text = text.substring(2);
		} else if (text.startsWith("0b")) {
			radix = 2;
			text = text.substring(2);
		} else if (text.length() > 1 && text.startsWith("0")) {
			radix = 8;
			text = text.substring(1);
		}
		// Values up to 2^64-1 are accepted, and the cast keeps the low 32 bits, so "0xFFFFFFFF"
		// gives -1. A sign or a bare "0x" throws NumberFormatException.
		return (int) Long.parseUnsignedLong(text, radix);
	}
}
