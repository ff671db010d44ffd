package eu.galriro.check.python;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests more Python checks. */
class PythonMoreChecksTest extends CheckTestBase {

	/**
	 * Plain strings whose braces hold only declared names, built-in calls or self attributes are reported; f-strings,
	 * format strings and unknown names are not.
	 */
	@Test
	void missingFStringPrefix() throws CheckException {
		assertEquals(List.of("4: Missing f-String prefix", "5: Missing f-String prefix",
				"11: Missing f-String prefix"),
				findings(MissingFStringPrefixCheck.class, ELanguage.PYTHON, "a.py", """
						def greet(name):
						    count = 3
						    ok = f"hello {name}"
						    bad = "hello {name}"
						    also = "{len(name)} and {count}"
						    fmt = "hello {}".format(name)
						    unknown = "{missing}"

						class A:
						    def show(self):
						        return "{self.value}"
						"""));
	}
}
