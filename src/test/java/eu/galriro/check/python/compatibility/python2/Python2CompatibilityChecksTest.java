package eu.galriro.check.python.compatibility.python2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the Python 2 compatibility checks. */
class Python2CompatibilityChecksTest extends CheckTestBase {

	/** A metaclass keyword argument in a class header is reported; a plain base class is not. */
	@Test
	void metaclassesCompatibilityPython2() throws CheckException {
		assertEquals(List.of("1: Metaclasses are used in an incompatible way"),
				findings(MetaclassesCompatibilityPython2Check.class, ELanguage.PYTHON, "src/a.py", """
						class A(Base, metaclass=Meta):
						    pass
						class B(Base):
						    pass
						"""));
	}

	/** Raising with "from" or "with_traceback" is reported; a plain raise is not. */
	@Test
	void raisingExceptionsCompatibilityPython2() throws CheckException {
		assertEquals(List.of("2: Raising exceptions is used in an incompatible way",
				"3: Raising exceptions is used in an incompatible way"),
				findings(RaisingExceptionsCompatibilityPython2Check.class, ELanguage.PYTHON, "src/a.py", """
						def f(e, tb):
						    raise ValueError("x") from e
						    raise ValueError("x").with_traceback(tb)
						    raise ValueError("x")
						"""));
	}
}
