package eu.galriro.check.python;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the Python checks. */
class PythonChecksTest extends CheckTestBase {

	/** A docstring in single quotes is reported; one in triple quotes is not. */
	@Test
	void encloseDocStringsInTripleQuotes() throws CheckException {
		assertEquals(List.of("2: Documentation strings should be enclosed in triple quotes"),
				findings(EncloseDocStringsInTripleQuotesCheck.class, ELanguage.PYTHON, "src/a.py", """
						def f(x):
						    'Returns x.'
						    return x

						class A:
						    \"""An A.\"""
						    x = 1
						"""));
	}
}
