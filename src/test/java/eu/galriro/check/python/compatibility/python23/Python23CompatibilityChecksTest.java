package eu.galriro.check.python.compatibility.python23;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the Python 2/3 compatibility checks. */
class Python23CompatibilityChecksTest extends CheckTestBase {

	/**
	 * A string literal without u or b prefix is reported, prefixed ones are not, and none is reported with the
	 * unicode_literals future import.
	 */
	@Test
	void stringCompatibilityPython23() throws CheckException {
		// Both assertions share this code, so the future import is the only difference between
		// them.
		String code = """
				a = 'text'
				b = u'text' + b'data'
				""";
		assertEquals(List.of("1: String literal `'text'` should be prefixed with `u` for unicode text or `b` for binary data"),
				findings(StringCompatibilityPython23Check.class, ELanguage.PYTHON, "src/a.py", code));
		// With unicode_literals imported first, no literal is reported at all.
		assertEquals(List.of(), findings(StringCompatibilityPython23Check.class, ELanguage.PYTHON, "src/a.py",
				"from __future__ import unicode_literals\n" + code));
	}
}
