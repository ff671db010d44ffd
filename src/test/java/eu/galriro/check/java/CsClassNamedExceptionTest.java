package eu.galriro.check.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the checks of this package that also run on C# code. */
class CsClassNamedExceptionTest extends CheckTestBase {

	/** A class named like an exception that has no exception base class is reported. */
	@Test
	void classNamedExceptionShouldExtendException() throws CheckException {
		// Only a class with no base type is reported. MyException, whose base is
		// ArgumentException, is accepted, so the base need not be Exception itself.
		assertEquals(List.of("1: `ParseException` should inherit from `Exception` or subclass"),
				findings(ClassNamedExceptionShouldExtendExceptionCheck.class, ELanguage.CS, "A.cs", """
						public class ParseException { }
						public class IoException : System.Exception { }
						public class MyException : ArgumentException { }
						"""));
	}
}
