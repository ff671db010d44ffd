package eu.galriro.check.python.compatibility.python3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the Python 3 compatibility checks. */
class Python3CompatibilityChecksTest extends CheckTestBase {

	/** A backtick repr is reported; a repr call is not. */
	@Test
	void backtickReprCompatibilityPython3() throws CheckException {
		assertEquals(List.of("1: Backtick repr is not supported in Python 3: ``x``"),
				findings(BacktickReprCompatibilityPython3Check.class, ELanguage.PYTHON, "src/a.py", """
						s = `x`
						t = repr(x)
						"""));
	}

	/** A call of xrange is reported, also in a loop header, but not when imported from past.builtins, nor range. */
	@Test
	void builtinMethodsCompatibilityPython3() throws CheckException {
		// Both assertions share this code, so the past.builtins import is the only difference
		// between them.
		String code = """
				a = xrange(10)
				b = range(10)
				for i in xrange(3):
				    pass
				""";
		assertEquals(List.of("1: `xrange` is not available in Python 3", "3: `xrange` is not available in Python 3"),
				findings(BuiltinMethodsCompatibilityPython3Check.class, ELanguage.PYTHON, "src/a.py", code));
		// The import removes every finding, including the one in the loop header.
		assertEquals(List.of(), findings(BuiltinMethodsCompatibilityPython3Check.class, ELanguage.PYTHON,
				"src/a.py", "from past.builtins import xrange\n" + code));
	}

	/** An exception bound with a comma is reported; one bound with "as" is not. */
	@Test
	void catchExceptionsCompatibilityPython3() throws CheckException {
		assertEquals(List.of("3: Catching exceptions is used in an incompatible way"),
				findings(CatchExceptionsCompatibilityPython3Check.class, ELanguage.PYTHON, "src/a.py", """
						try:
						    f()
						except ValueError, e:
						    pass
						try:
						    f()
						except (KeyError, IndexError) as e:
						    pass
						"""));
	}

	/** A call of iteritems is reported; a call of items is not. */
	@Test
	void dictIterationCompatibilityPython3() throws CheckException {
		assertEquals(List.of("1: Iterating through dictionary in an incompatible way"),
				findings(DictIterationCompatibilityPython3Check.class, ELanguage.PYTHON, "src/a.py", """
						for k, v in d.iteritems():
						    pass
						for k, v in d.items():
						    pass
						"""));
	}

	/** The exec statement is reported; the exec function is not. */
	@Test
	void execCompatibilityPython3() throws CheckException {
		assertEquals(List.of("1: Exec method is used in an incompatible way"),
				findings(ExecCompatibilityPython3Check.class, ELanguage.PYTHON, "src/a.py", """
						exec code
						exec(code)
						"""));
	}

	/** A long literal with "L" is reported; a plain integer is not. */
	@Test
	void longIntegersCompatibilityPython3() throws CheckException {
		assertEquals(List.of("1: Long suffix is not supported in Python 3"),
				findings(LongIntegersCompatibilityPython3Check.class, ELanguage.PYTHON, "src/a.py", """
						a = 10L
						b = 10
						"""));
	}

	/** An assignment to __metaclass__ in a class body is reported; other attributes are not. */
	@Test
	void metaclassesCompatibilityPython3() throws CheckException {
		assertEquals(List.of("2: Metaclasses are used in an incompatible way"),
				findings(MetaclassesCompatibilityPython3Check.class, ELanguage.PYTHON, "src/a.py", """
						class A:
						    __metaclass__ = Meta
						    x = 1
						"""));
	}

	/** A zero-prefixed octal constant is reported; the 0o form and zero are not. */
	@Test
	void octalConstantsCompatibilityPython3() throws CheckException {
		assertEquals(List.of("1: Zero as octal prefix is not allowed in Python 3"),
				findings(OctalConstantsCompatibilityPython3Check.class, ELanguage.PYTHON, "src/a.py", """
						a = 0777
						b = 0o777 + 0
						"""));
	}

	/** The print statement is reported; the print function is not. */
	@Test
	void printCompatibilityPython3() throws CheckException {
		assertEquals(List.of("1: Print method is used in an incompatible way"),
				findings(PrintCompatibilityPython3Check.class, ELanguage.PYTHON, "src/a.py", """
						print "Hello"
						print("Hello")
						"""));
	}

	/** Raising with a comma-separated value is reported; raising a constructed exception is not. */
	@Test
	void raisingExceptionsCompatibilityPython3() throws CheckException {
		assertEquals(List.of("2: Raising exceptions is used in an incompatible way"),
				findings(RaisingExceptionsCompatibilityPython3Check.class, ELanguage.PYTHON, "src/a.py", """
						def f():
						    raise ValueError, "x"
						    raise ValueError("x")
						"""));
	}
}
