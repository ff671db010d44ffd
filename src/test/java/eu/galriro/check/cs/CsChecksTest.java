package eu.galriro.check.cs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the C# checks. */
class CsChecksTest extends CheckTestBase {

	/** HttpClient created in a using statement or declaration is reported, other creations are not. */
	@Test
	void httpClientInUsingStatement() throws CheckException {
		assertEquals(List.of("5: `HttpClient` should not be instantiated with `using`",
				"6: `HttpClient` should not be instantiated with `using`"),
				findings(HttpClientInUsingStatementCheck.class, ELanguage.CS, "A.cs", """
						using System.Net.Http;
						class A {
							static readonly HttpClient Shared = new HttpClient();
							void M() {
								using (var c = new HttpClient()) { }
								using var d = new System.Net.Http.HttpClient();
								using (var h = new HttpClientHandler()) { }
								var e = new HttpClient();
							}
						}
						"""));
	}

	/**
	 * Each entity declared with dynamic is reported, also after a verbatim string holding only a quote, but not in files
	 * using Office interop.
	 */
	@Test
	void dynamicKeyword() throws CheckException {
		// The verbatim string holds a single escaped quote; "dynamic e" on the next line must
		// still be found after it.
		String code = """
				class A {
					dynamic field;
					void M() {
						dynamic d = 5;
						var v = 5;
						string quote = @\"\"\"\";
						dynamic e = quote;
					}
				}
				""";
		assertEquals(List.of("2: Avoid `dynamic` on field", "4: Avoid `dynamic` on d", "7: Avoid `dynamic` on e"),
				findings(DynamicKeywordCheck.class, ELanguage.CS, "A.cs", code));
		// The same code preceded by an Office interop using has no findings at all.
		assertEquals(List.of(), findings(DynamicKeywordCheck.class, ELanguage.CS, "B.cs",
				"using Microsoft.Office.Interop.Excel;\n" + code));
	}

	/** Catching a configured exception is reported. */
	@Test
	void catchUnwantedException() throws CheckException {
		// Only NullReferenceException is reported; IOException and the bare catch are not.
		assertEquals(List.of("5: Catch of `NullReferenceException`"),
				findings(CsCatchUnwantedExceptionCheck.class, ELanguage.CS, "A.cs", """
						class A {
							void M() {
								try {
									Run();
								} catch (NullReferenceException e) {
								} catch (IOException e) {
								} catch {
								}
							}
						}
						"""));
	}

	/** Fields must be ordered public, protected, internal, private; no modifier counts as private. */
	@Test
	void memberVisibilityOrder() throws CheckException {
		// "internal int b" after public and "int c" after internal keep the order. Only "public
		// int d" after the implicitly private "c" is reported.
		assertEquals(List.of(
				"5: public member `d` should not occur after private member. Expected order: public, protected, internal, private"),
				findings(CsMemberVisibilityOrderCheck.class, ELanguage.CS, "A.cs", """
						class A {
							public int a;
							internal int b;
							int c;
							public int d;
							private void M() { }
						}
						"""));
	}

	/** An overridden Equals without GetHashCode is reported, also in records without override. */
	@Test
	void overrideGetHashCodeOnOverridingEquals() throws CheckException {
		// B implements both methods and S only GetHashCode, so neither is reported. R's "virtual
		// Equals(R)" counts although it has no override.
		assertEquals(List.of("2: `Equals()` but not `GetHashCode()` implemented in class `A`",
				"9: `Equals()` but not `GetHashCode()` implemented in class `R`"),
				findings(OverrideGetHashCodeOnOverridingEqualsCheck.class, ELanguage.CS, "A.cs", """
						class A {
							public override bool Equals(object obj) => false;
						}
						class B {
							public override bool Equals(object obj) => false;
							public override int GetHashCode() => 1;
						}
						record R(int X) {
							public virtual bool Equals(R other) => false;
						}
						record S(int X) {
							public override int GetHashCode() => 1;
						}
						"""));
	}
}
