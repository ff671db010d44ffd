package eu.galriro.check.java;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.java.streams.TerminalOperationAtEndOfStreamCheck;

/** Tests the Java checks. */
class JavaChecksTest extends CheckTestBase {

	/** A Lambda handler that invokes another lambda synchronously is reported; an asynchronous invocation is not. */
	@Test
	void awsLambdaSyncInvoke() throws CheckException {
		assertEquals(List.of("4: Avoid synchronous calls to other lambdas to prevent scalability issues."),
				findings(AwsLambdaSyncInvokeCheck.class, """
						class Handler implements RequestHandler<Map<String, Object>, String> {
							public String handleRequest(Map<String, Object> input, Context context) {
								InvokeRequest sync = new InvokeRequest().withFunctionName("f");
								client.invoke(sync);
								InvokeRequest async = new InvokeRequest().withInvocationType("Event");
								client.invoke(async);
								return "";
							}
						}
						"""));
	}

	/** A negated assertTrue condition is reported. */
	@Test
	void invertedJUnitAssert() throws CheckException {
		assertEquals(List.of("3: `assertTrue` with inverted condition should be `assertFalse`"),
				findings(InvertedJUnitAssertCheck.class, """
						class ATest {
							void t() {
								assertTrue(!list.isEmpty());
								assertFalse(list.isEmpty());
							}
						}
						"""));
	}

	/** Each var declaration is reported once, also in nested blocks and resources; allocations may be allowed. */
	@Test
	void javaAvoidVarKeyword() throws CheckException {
		assertEquals(List.of("5: The `var` keyword should not be used", "7: The `var` keyword should not be used"),
				findings(JavaAvoidVarKeywordCheck.class, """
						class A {
							void m() {
								var list = new ArrayList<String>();
								if (list.isEmpty()) {
									var n = list.size();
								}
								try (var in = open()) {
									String s = "x";
								}
							}
						}
						""", "Allow var keyword when an object is allocated", "true"));
	}

	/** The first method of a pair needs a call of the second one in the same class. */
	@Test
	void methodPairsAreCalled() throws CheckException {
		// The pair option is written "open : close". Class B calls close from another method and
		// is not reported, so the rule covers the whole class, not one method.
		assertEquals(List.of("3: `open` has been called, but `close` has not been called"),
				findings(MethodPairsAreCalledCheck.class, """
						class A {
							void m() {
								open();
							}
						}
						class B {
							void m() {
								open();
							}
							void n() {
								close();
							}
						}
						""", "List of method pairs that must be called in the same class", "open : close"));
	}

	/** Constructors are counted per type. */
	@Test
	void numberOfConstructors() throws CheckException {
		// B's constructor is not counted for A, so A has 2 against the limit of 1. B has 1 and
		// stays within it.
		assertEquals(List.of("1: Too many constructors (2/1)"), findings(NumberOfConstructorsCheck.class, """
				class A {
					A() {}
					A(int a) {}
					static class B {
						B() {}
					}
				}
				""", "Maximum number of constructors", "1"));
	}

	/** Imports (not static imports) are counted for the whole file. */
	@Test
	void numberOfImports() throws CheckException {
		// Three regular imports, one of them a wildcard, go against the limit of 2. The static
		// import is not counted, and the finding is on line -1, the whole file.
		assertEquals(List.of("-1: Too many imports (3/2)"), findings(NumberOfImportsCheck.class, """
				import java.util.List;
				import java.util.Map;
				import static java.util.Set.of;
				import java.io.*;
				class A {}
				""", "Maximum number of imports", "2"));
	}

	/** Modifiers out of the usual order are reported at the first misplaced one. */
	@Test
	void orderOfModifiers() throws CheckException {
		// "static public" and "abstract protected" are out of order, while "private static final"
		// is in order. The message names the member.
		assertEquals(List.of("2: Modifiers of `a` are in wrong order", "4: Modifiers of `m` are in wrong order"),
				findings(OrderOfModifiersCheck.class, """
						class A {
							static public int a = 1;
							private static final int B = 2;
							abstract protected void m();
						}
						"""));
	}

	/** Dereferencing the result of a method that (through another one) may return null is reported. */
	@Test
	void returnValueNullDereference() throws CheckException {
		assertEquals(List.of("9: Called method wrap can return null"),
				findings(ReturnValueNullDereferenceCheck.class, """
						class A {
							String find(String key) {
								return null;
							}
							String wrap(String key) {
								return find(key);
							}
							void use() {
								foo(wrap("a").length());
								foo(other().length());
							}
						}
						"""));
	}

	/** A try block that opens a resource needs a finally block. */
	@Test
	void unclosedResource() throws CheckException {
		// The try with only a catch is reported at its first line. The second try has a finally
		// block and is not reported.
		assertEquals(List.of("3: This try block opens a resource but has no finally block to ensure cleanup. "
				+ "Use try-with-resources or add a finally block."), findings(UnclosedResourceCheck.class, """
						class A {
							void m() {
								try {
									new FileReader(f).read();
								} catch (IOException e) {
								}
								try {
									new FileReader(f).read();
								} finally {
									cleanUp();
								}
							}
						}
						"""));
	}

	/** A test class must be in the package of the imported class it tests. */
	@Test
	void unitTestPackageMatch() throws CheckException {
		// A test class is matched by name to an import: ParserTest goes with com.foo.core.Parser.
		// Lexer is imported from com.foo.test, the file's own package, so LexerTest gives no
		// finding.
		assertEquals(List.of("6: `ParserTest` should be in package `com.foo.core`"),
				findings(UnitTestPackageMatchCheck.class, """
						package com.foo.test;

						import com.foo.core.Parser;
						import com.foo.test.Lexer;

						class ParserTest {
						}
						class LexerTest {
						}
						"""));
	}

	/** An explicit call of the parameterless super constructor is reported. */
	@Test
	void unnecessarySuperConstructorCall() throws CheckException {
		// super(x) passes an argument and is not reported.
		assertEquals(List.of("3: Unnecessary parameterless super constructor call"),
				findings(UnnecessarySuperConstructorCallCheck.class, """
						class A extends B {
							A() {
								super();
							}
							A(int x) {
								super(x);
							}
						}
						"""));
	}

	/**
	 * A stream without terminal operation is reported; a terminal call in a lambda in a control statement's header
	 * belongs to the lambda.
	 */
	@Test
	void terminalOperationAtEndOfStream() throws CheckException {
		assertEquals(List.of("3: A Java Stream should have exactly one terminal operation at the end"),
				findings(TerminalOperationAtEndOfStreamCheck.class, """
						class A {
							void m(List<String> list) {
								list.stream().filter(s -> s.isEmpty());
								long n = list.stream().filter(s -> s.isEmpty()).count();
								if (list.stream().anyMatch(s -> s.contains("a"))) {
									n++;
								}
							}
						}
						"""));
	}

	/** An assertion with the actual value first and a literal or constant as expected value is reported. */
	@Test
	void assertionArgumentOrder() throws CheckException {
		// The message starts with the colon that follows the line number.
		String message = ": Swap these 2 arguments so they are in the correct order: expected value, actual value.";
		assertEquals(List.of("6" + message, "7" + message), testCodeFindings(AssertionArgumentOrderCheck.class, """
				import static org.junit.Assert.assertEquals;
				class ATest {
					private static final int EXPECTED = 3;
					@Test
					public void test() {
						assertEquals(compute(), 42);
						assertEquals(compute(), EXPECTED);
						assertEquals(EXPECTED, compute());
					}
				}
				"""));
	}

	/** A SimpleDateFormat is to be created with a Locale. */
	@Test
	void avoidCreatingSimpleDateFormatWithoutLocale() throws CheckException {
		assertEquals(List.of("4: `SimpleDateFormat` constructor should specify `Locale`"),
				findings(AvoidCreatingSimpleDateFormatWithoutLocaleCheck.class, """
						import java.text.SimpleDateFormat;
						import java.util.Locale;
						class A {
							SimpleDateFormat format = new SimpleDateFormat("yyyy");
							SimpleDateFormat other = new SimpleDateFormat("yyyy", Locale.ROOT);
						}
						"""));
	}

	/** Adding a list to itself is reported. */
	@Test
	void avoidListAddingItself() throws CheckException {
		assertEquals(List.of("6: Adding list type object `items` to itself is not recommended."),
				findings(AvoidListAddingItselfCheck.class, """
						import java.util.ArrayList;
						import java.util.List;
						class A {
							void m(List<String> other) {
								List<String> items = new ArrayList<>();
								items.addAll(items);
								items.addAll(other);
							}
						}
						"""));
	}

	/** Private methods that are not called (or only by themselves or with another parameter count) are reported. */
	@Test
	void avoidUnusedPrivateMethods() throws CheckException {
		// recursive is called only by itself. twoArgs is called with one argument, so that call
		// does not count. Other.neverCalled is a call on another class. setUp has @BeforeEach and
		// is not reported.
		assertEquals(List.of("2: Unused private method `neverCalled`", "4: Unused private method `recursive`",
				"7: Unused private method `twoArgs`"), findings(AvoidUnusedPrivateMethodsCheck.class, """
						class A {
							private void neverCalled() {}
							private void called(int a) {}
							private int recursive(int n) {
								return n <= 0 ? 0 : recursive(n - 1);
							}
							private void twoArgs(int a, int b) {}
							@BeforeEach
							private void setUp() {}
							void run() {
								twoArgs(1);
								called(1);
								Other.neverCalled();
							}
						}
						"""));
	}

	/** An IV made from fixed bytes is reported; a random one is not. */
	@Test
	void cipherBlockChaining() throws CheckException {
		assertEquals(List.of("5: Use a dynamically-generated, random IV"), findings(CipherBlockChainingCheck.class, """
				import javax.crypto.spec.IvParameterSpec;
				class A {
					void encrypt() {
						byte[] bytes = "0123456789abcdef".getBytes();
						IvParameterSpec iv = new IvParameterSpec(bytes);
						cipher.init(Cipher.ENCRYPT_MODE, key, iv);
						IvParameterSpec random = new IvParameterSpec(secureRandom.generateSeed(16));
						cipher.init(Cipher.ENCRYPT_MODE, key, random);
					}
				}
				"""));
	}

	/** A class depending on more other classes than allowed is reported. */
	@Test
	void classImportCoupling() throws CheckException {
		// The option name is "couplingThreshold (java:S6539)" and its limit is 2. A declares four
		// field types but the count is 3, so not every type counts. B uses two types and is not
		// reported.
		assertEquals(List.of("4: Split this \"Monster Class\" into smaller and more specialized ones to reduce its "
				+ "dependencies on other classes from 3 to the maximum authorized 2 or less"),
				findings(ClassImportCouplingCheck.class, """
						package com.example;
						import java.util.List;

						class A {
							private Alpha a;
							private Beta b;
							private com.example.other.Gamma c;
							private List<String> external;
						}
						class B {
							private Alpha a;
							private Beta b;
						}
						""", "couplingThreshold (java:S6539)", "2"));
	}

	/** A class named ...Exception must extend an exception. */
	@Test
	void classNamedExceptionShouldExtendException() throws CheckException {
		// Extending Object while implementing an interface is reported just like having no base.
		// BaseException is accepted as a base, and ErrorHandler does not end in Exception.
		assertEquals(List.of("1: `ParseException` should inherit from `Exception` or subclass",
				"2: `WrongException` should inherit from `Exception` or subclass"),
				findings(ClassNamedExceptionShouldExtendExceptionCheck.class, """
						class ParseException {}
						class WrongException extends Object implements java.io.Serializable {}
						class MyException extends BaseException {}
						class ErrorHandler {}
						"""));
	}

	/** Extending Thread and starting threads are reported; implementing Runnable only if not allowed. */
	@Test
	void doNotUseThreads() throws CheckException {
		// With the option false, implementing Runnable is reported even when it comes after
		// another interface. The interface Task that extends Runnable is not. Creating a Thread is
		// not reported, only t.start().
		assertEquals(List.of("1: `Worker` should not inherit from `Thread`", "2: `Job` should not implement `Runnable`",
				"7: Thread.start() should not be used"), findings(DoNotUseThreadsCheck.class, """
						class Worker extends Thread {}
						class Job implements Comparable<Job>, Runnable {}
						interface Task extends Runnable {}
						class Starter {
							void go() {
								Thread t = new Thread(() -> {});
								t.start();
							}
						}
						""", "Using threads is forbidden for Java EE containers - Allow implements `Runnable`", "false"));
	}

	/** A hard-coded password passed to a sensitive method is reported. */
	@Test
	void hardCodedCredentialsShouldNotBeUsed() throws CheckException {
		assertEquals(List.of("5: Revoke and change this password, as it is compromised"),
				findings(HardCodedCredentialsShouldNotBeUsedCheck.class, """
						import java.sql.DriverManager;
						class A {
							void connect(String password) {
								DriverManager.getConnection(URL, "user", password);
								DriverManager.getConnection(URL, "user", "secret");
							}
						}
						"""));
	}

	/** Ignored or disabled tests need a reason. */
	@Test
	void ignoredTestsCheckWithoutRationale() throws CheckException {
		assertEquals(List.of(
				"5: Either add an explanation about why this test is skipped or remove the `@Ignore` annotation",
				"9: Either add an explanation about why this test is skipped or remove the `@Disabled` annotation"),
				testCodeFindings(IgnoredTestsCheckWithoutRationaleCheck.class, """
						import org.junit.Ignore;
						import org.junit.jupiter.api.Disabled;
						class ATest {
							@Ignore
							public void ignored() {}
							@Ignore("flaky on CI")
							public void ignoredWithReason() {}
							@Disabled("")
							void disabled() {}
						}
						"""));
	}

	/** Comparing values of unrelated types or a primitive with null in assertions is reported. */
	@Test
	void incompatibleTypesInAssertion() throws CheckException {
		// String text against int 1 compares dissimilar types. assertNull on the int number
		// compares a primitive with null. "1" against text has matching types.
		assertEquals(List.of("8: Change the assertion arguments to not compare dissimilar types",
				"9: Change the assertion arguments to not compare a primitive value with null"),
				testCodeFindings(IncompatibleTypesInAssertionCheck.class, """
						import static org.junit.jupiter.api.Assertions.assertEquals;
						import static org.junit.jupiter.api.Assertions.assertNull;
						class ATest {
							@Test
							void test() {
								String text = "1";
								int number = 1;
								assertEquals(text, 1);
								assertNull(number);
								assertEquals("1", text);
							}
						}
						"""));
	}

	/** assertThatThrownBy without a further assertion is reported. */
	@Test
	void incorrectAssertJAssertThrown() throws CheckException {
		// Chaining isInstanceOf after the call counts as testing the exception further.
		assertEquals(List.of("4: Test further the exception raised by this `assertThatThrownBy` call"),
				testCodeFindings(IncorrectAssertJAssertThrownCheck.class, """
						import static org.assertj.core.api.Assertions.assertThatThrownBy;
						class ATest {
							void test() {
								assertThatThrownBy(() -> run());
								assertThatThrownBy(() -> run()).isInstanceOf(IllegalStateException.class);
							}
						}
						"""));
	}

	/** A private field that is only read could be final; written or injected fields not. */
	@Test
	void javaFieldCouldBeFinal() throws CheckException {
		// name is written in rename and service is injected, so only limit is reported.
		assertEquals(List.of("2: Field `limit` could be made final"), findings(JavaFieldCouldBeFinalCheck.class, """
				class A {
					private int limit = 10;
					private String name = "x";
					@Inject
					private Service service = null;
					int get() {
						return limit;
					}
					void rename(String other) {
						this.name = other;
					}
				}
				"""));
	}

	/** Type names of java.lang and (unless allowed) its sub-packages are reported. */
	@Test
	void javaLangName() throws CheckException {
		// Method clashes with the sub-package java.lang.reflect under the default options. Parser
		// matches no such name.
		assertEquals(List.of("1: `String` clashes with name from `java.lang`",
				"3: `Method` clashes with name from `java.lang.reflect`"), findings(JavaLangNameCheck.class, """
						class String {
						}
						class Method {
						}
						class Parser {
						}
						"""));
	}

	/** QueryParam names must match the pattern. */
	@Test
	void javaxWsRsQueryParamValue() throws CheckException {
		// The pattern allows only letters and hyphens, or an empty name, so page-number matches.
		// The field annotation with page_size and the parameter annotation with sort_by are both
		// checked.
		assertEquals(List.of("4: QueryParam parameter name `page_size` does not match pattern `(^$)|([a-zA-Z\\-]+)`",
				"5: QueryParam parameter name `sort_by` does not match pattern `(^$)|([a-zA-Z\\-]+)`"),
				findings(JavaxWsRsQueryParamValueCheck.class, """
						import javax.ws.rs.QueryParam;
						class A {
							@QueryParam("page_size")
							private int pageSize;
							String get(@QueryParam("page-number") int page,
									@QueryParam("sort_by") String sortBy) {
								return sortBy;
							}
						}
						"""));
	}

	/** A method whose returns all give the same literal or enum constant is reported. */
	@Test
	void methodAlwaysReturnsSameValue() throws CheckException {
		// The finding is at the method's line. A single return of an enum constant is enough to
		// report it. compute returns 1 and 2 and is not reported.
		assertEquals(List.of("2: Method always returns the same value (42)",
				"8: Method always returns the same value (Color.RED)"),
				findings(MethodAlwaysReturnsSameValueCheck.class, """
						class A {
							int answer(boolean flag) {
								if (flag) {
									return 42;
								}
								return 42;
							}
							Color color() {
								return Color.RED;
							}
							int compute(int x) {
								if (x > 0) {
									return 1;
								}
								return 2;
							}
						}
						"""));
	}

	/** In a test class, public or test-named methods without JUnit annotation are reported. */
	@Test
	void missingTestAnnotation() throws CheckException {
		// forgotten is reported for being public and testSomething for its name. helper is private
		// and has no test name.
		assertEquals(List.of("6: Method `forgotten` is `public` but has no JUnit annotation",
				"8: Method `testSomething` has no JUnit annotation"),
				testCodeFindings(MissingTestAnnotationCheck.class, """
						import org.junit.Test;
						public class ATest {
							@Test
							public void annotated() {
							}
							public void forgotten() {
							}
							void testSomething() {
							}
							private void helper() {
							}
						}
						"""));
	}

	/** Model attribute names (literals or constants) must be usable in SpEL. */
	@Test
	void modelAttributeNamingConventionForSpEL() throws CheckException {
		assertEquals(List.of("7: `\"first-name\"` does not match naming convention",
				"9: `\"user-name\"` does not match naming convention", "11: `\"a b\"` does not match naming convention"),
				findings(ModelAttributeNamingConventionForSpELCheck.class, """
						import java.util.Map;
						import org.springframework.ui.Model;
						class A {
							private static final String BAD = "user-name";
							private static final String GOOD = "userName";
							String show(Model model) {
								model.addAttribute("first-name", 1);
								model.addAttribute("lastName", 2);
								model.addAttribute(BAD, 3);
								model.addAttribute(GOOD, 4);
								model.addAllAttributes(Map.of("a b", 5, "ok", 6));
								return "view";
							}
						}
						"""));
	}

	/** An optional request parameter without default must not be primitive. */
	@Test
	void optionalRestParametersShouldBeObjects() throws CheckException {
		String message = "4: An optional parameter without a default cannot be a primitive type";
		assertEquals(List.of(message, message), findings(OptionalRestParametersShouldBeObjectsCheck.class, """
				import org.springframework.web.bind.annotation.RequestParam;
				import org.springframework.web.bind.annotation.PathVariable;
				class A {
					String get(@RequestParam(required = false) int page, @PathVariable(value = "id", required = false) long id,
							@RequestParam(required = false) Integer size, @RequestParam(required = false, defaultValue = "1") int n) {
						return "";
					}
				}
				"""));
	}

	/** Public non-constant attributes are reported unless annotated as injected. */
	@Test
	void publicClassAttribute() throws CheckException {
		// A public static field that is not final is no constant. The public field with @Inject is
		// not reported.
		assertEquals(List.of("2: Non-constant public attribute `counter`", "3: Non-constant public attribute `name`"),
				findings(PublicClassAttributeCheck.class, """
						public class A {
							public int counter;
							public static String name;
							public static final int MAX = 3;
							@Inject
							public Service service;
						}
						"""));
	}

	/** A variable declared before an early return that does not use it is reported. */
	@Test
	void variableDeclarationScope() throws CheckException {
		assertEquals(List.of("3: Move the declaration of \"result\" closer to the code that uses it"),
				findings(VariableDeclarationScopeCheck.class, """
						class A {
							int compute(int input) {
								int result = input * 2;
								if (input < 0) {
									return -1;
								}
								int other = input;
								if (input > 9) {
									return other;
								}
								return result;
							}
						}
						"""));
	}
}
