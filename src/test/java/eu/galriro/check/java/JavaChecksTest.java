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

	/** A stream without terminal operation is reported. */
	@Test
	void terminalOperationAtEndOfStream() throws CheckException {
		assertEquals(List.of("3: A Java Stream should have exactly one terminal operation at the end"),
				findings(TerminalOperationAtEndOfStreamCheck.class, """
						class A {
							void m(List<String> list) {
								list.stream().filter(s -> s.isEmpty());
								long n = list.stream().filter(s -> s.isEmpty()).count();
							}
						}
						"""));
	}
}
