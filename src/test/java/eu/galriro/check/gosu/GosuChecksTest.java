/*
 * Runs two Gosu checks through the findings helper of CheckTestBase on small class files and
 * compares the findings, each given as line and message, with the expected list.
 */
package eu.galriro.check.gosu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the Gosu checks. */
class GosuChecksTest extends CheckTestBase {

	/** Calls of equals in statements are reported; == is not. */
	@Test
	void noJavaEquals() throws CheckException {
		assertEquals(List.of("5: The usage of `equals` is discouraged. Use the comparison operators `==` and `!=` instead",
				"9: The usage of `equals` is discouraged. Use the comparison operators `==` and `!=` instead"),
				findings(NoJavaEqualsCheck.class, ELanguage.GOSU, "src/A.gs", """
						package demo

						class A {
						  function f(a : String, b : String) : boolean {
						    if (a.equals(b)) {
						      print("equals")
						    }
						    var same = a
						        .equals(b)
						    return a == b
						  }
						}
						"""));
	}

	/** Public variables are reported unless exposed as a property with "as". */
	@Test
	void noPublicVariables() throws CheckException {
		assertEquals(List.of("4: `count` should not be public. Expose it as a property instead"),
				findings(NoPublicVariables.class, ELanguage.GOSU, "src/A.gs", """
						uses java.util.List

						class A {
						  public var count : int = 0
						  var _name : String as Name
						  public var _size : int as Size
						  private var hidden = 1
						  function f() {
						    var local = 2
						  }
						}
						"""));
	}
}
