package eu.galriro.check.cpp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.clike.SelectionAndIterationCompoundBodyCheck;
import eu.galriro.check.clike.SwitchMustHaveDefaultCheck;
import eu.galriro.check.cross_language.UnreachableCodeAfterExitStatementCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.SourceFile;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.objc.ObjcConditionalBitwiseCheck;

/**
 * Tests the C/C++ and Objective-C checks, and the C-family paths of checks of several languages, on C, C++ and
 * Objective-C code.
 */
class CppChecksTest extends CheckTestBase {

	/** An include that resolves to a file of the run whose name differs only in casing is reported. */
	@Test
	void includeFileNameCasing() throws CheckException {
		// "other.h" matches no file and passes. "Util.h" is matched to src/lib/util.h even though
		// that file is not beside main.c. "lib/util.h" has the right casing.
		assertEquals(List.of("src/main.c:2: Include of `Util.h` resolves to file with different casing: `util.h`"),
				findings(IncludeFileNameCasingCheck.class,
						List.of(new SourceFile("src/main.c", ELanguage.C, """
								#include "other.h"
								#include "Util.h"
								#include "lib/util.h"
								int x;
								""", false), new SourceFile("src/lib/util.h", ELanguage.C, "int util;\n", false))));
	}

	/** An access label after one that should come later is reported. */
	@Test
	void cppMemberVisibilityOrder() throws CheckException {
		assertEquals(List.of("6: `public` access modifier should not be after `private`. Expected order: public, "
				+ "protected, private"), findings(CppMemberVisibilityOrderCheck.class, ELanguage.CPP, "src/a.cpp", """
						class A {
						public:
							void f();
						private:
							int x;
						public:
							void g();
						};
						struct B {
						protected:
							int y;
						private:
							int z;
						};
						"""));
	}

	/** Array parameters are reported outside main, and sizeof on them everywhere. */
	@Test
	void arrayArgument() throws CheckException {
		assertEquals(List.of("1: Array in argument list", "2: Use of `sizeof` on array from argument list",
				"5: Use of `sizeof` on array from argument list"),
				findings(ArrayArgumentCheck.class, ELanguage.C, "src/a.c", """
						int sum(int values[], int n) {
							return sizeof(values) / n;
						}
						int main(int argc, char *argv[]) {
							return sizeof(argv);
						}
						int total(int *values, int n);
						"""));
	}

	/** Bitwise operators in conditions and ternary conditions are reported, address operators are not. */
	@Test
	void objcConditionalBitwise() throws CheckException {
		assertEquals(List.of("3: Bitwise Operator in Conditional", "9: Bitwise Operator in Conditional"),
				findings(ObjcConditionalBitwiseCheck.class, ELanguage.OBJECTIVE_C, "src/a.m", """
						@implementation Foo
						- (void)run {
							if (flags | 2) {
								x = 1;
							}
							while (flags && ready) {
								x = 2;
							}
							int y = (flags & 4) ? 1 : 2;
							int *p = &y;
						}
						@end
						"""));
	}

	/** Pragmas that disable GCC/Clang or Visual Studio warnings are reported. */
	@Test
	void cppDisabledCompilerWarnings() throws CheckException {
		assertEquals(List.of("1: Compiler warning disabled in code", "3: Compiler warning disabled in code"),
				findings(CppDisabledCompilerWarningsCheck.class, ELanguage.CPP, "src/a.cpp", """
						#pragma GCC diagnostic ignored "-Wunused"
						#pragma warning(push)
						#pragma warning(disable: 4996)
						void f() {
						#pragma GCC diagnostic warning "-Wunused"
						}
						"""));
	}

	/** An #elif condition that should come before an earlier one of its #if block is reported. */
	@Test
	void ifDirectiveConditionOrder() throws CheckException {
		// The option value "FOO < BAR" means FOO must come before BAR. The finding points at the
		// #elif line. The second block keeps that order.
		assertEquals(List.of("3: `FOO` needs to be used before `BAR`"),
				findings(IfDirectiveConditionOrderCheck.class, ELanguage.C, "src/a.c", """
						#if BAR
						int a;
						#elif FOO
						int b;
						#endif
						#if FOO
						int c;
						#elif BAR
						int d;
						#endif
						""", "Order of conditions", "FOO < BAR"));
	}

	/** A C switch without default case is reported. */
	@Test
	void switchMustHaveDefault() throws CheckException {
		assertEquals(List.of("2: `switch` statements should have a `default` case"),
				findings(SwitchMustHaveDefaultCheck.class, ELanguage.C, "src/a.c", """
						void f(int x) {
							switch (x) {
							case 1:
								break;
							}
							switch (x) {
							case 1:
								break;
							default:
								break;
							}
						}
						"""));
	}

	/** C if, else and loop bodies without braces are reported. */
	@Test
	void selectionAndIterationCompoundBody() throws CheckException {
		// The braced else passes. The same-line body "for (;;) x++;" is reported because no
		// allowed statements are configured.
		assertEquals(List.of("2: if statement without braces", "10: for statement without braces"),
				findings(SelectionAndIterationCompoundBodyCheck.class, ELanguage.C, "src/a.c", """
						void f(int x) {
							if (x)
								x++;
							else {
								x--;
							}
							while (x) {
								x--;
							}
							for (;;) x++;
						}
						"""));
	}

	/** C statements after a return or break are reported up to the next case label. */
	@Test
	void unreachableCodeAfterExitStatement() throws CheckException {
		assertEquals(List.of("7: Unreachable code after exit statement", "10: Unreachable code after exit statement"),
				findings(UnreachableCodeAfterExitStatementCheck.class, ELanguage.C, "src/a.c", """
						int f(int x) {
							switch (x) {
							case 1:
								return 1;
							case 2:
								break;
								x++;
							}
							return 0;
							x--;
						}
						"""));
	}
}
