/*
 * Runs the JavaDoc tag check on one class with three documented methods and compares its findings
 * with the expected list. Each finding is reported at the line where its JavaDoc opens, and
 * several problems in one JavaDoc form a single finding joined by a newline.
 */
package eu.galriro.check.java.comment;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;

/** Tests the Java comment checks. */
class JavaCommentChecksTest extends CheckTestBase {

	/** Missing descriptions, undeclared parameters, needless returns and broken inline tags are reported. */
	@Test
	void javaDocTagCompleteness() throws CheckException {
		assertEquals(List.of("2: Incorrect JavaDoc Tags: `@return` - Pattern expected but not observed: @return TEXT\n"
				+ "`@param` - Parameter missing is not declared",
				"10: Incorrect JavaDoc Tags: `@return` - Unnecessary @return JavaDoc tag for the methods that has a "
						+ "signature 'void'\n`@link` - Unterminated inline tag"),
				findings(JavaDocTagCompletenessCheck.class, """
						class A {
							/**
							 * @param value the input
							 * @param missing not a parameter
							 * @return
							 */
							int compute(int value) {
								return value;
							}
							/**
							 * Runs {@link Foo.
							 *
							 * @return nothing
							 */
							void run() {
							}
							/**
							 * Doubles, see {@link #run()}.
							 *
							 * @param value the input
							 * @return the doubled value
							 */
							int twice(int value) {
								return 2 * value;
							}
						}
						"""));
	}
}
