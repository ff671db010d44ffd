package com.melnevo.index.audit.checks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.clike.CopyrightHeaderCommentCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the checks whose findings the audit counts. */
class AuditChecksTest extends CheckTestBase {

	/** Exception classes (by superclass name, generic ones included) are reported, other classes are not. */
	@Test
	void customExceptionDefinition() throws CheckException {
		// C's superclass only contains the word Exception and is not reported. Error counts like
		// an exception superclass. Findings read "line: message".
		assertEquals(List.of("1: Custom exception `A`", "2: Custom exception `B`"),
				findings(CustomExceptionDefinitionCheck.class, """
						class A extends java.lang.RuntimeException {}
						class B extends Error implements Serializable {}
						class C extends ExceptionHandler {}
						"""));
		// In C# the base list is searched; E has no exception base.
		assertEquals(List.of("1: Custom exception `D`"), findings(CustomExceptionDefinitionCheck.class, ELanguage.CS, "D.cs",
				"class D : Exception, IDisposable {}\nclass E : Handler {}\n"));
	}

	/** Throws of generic exceptions (also qualified) are reported, those of specific ones and rethrows are not. */
	@Test
	void throwSpecificExceptions() throws CheckException {
		// The specific IllegalStateException and the rethrow of e are not reported. A qualified
		// name is reported as written.
		assertEquals(List.of("3: Throw of high-level exception `Exception`",
				"5: Throw of high-level exception `java.lang.RuntimeException`"),
				findings(ThrowSpecificExceptionsJavaCheck.class, """
						class A {
							void m(Exception e) throws Exception {
								throw new Exception("a");
								throw new IllegalStateException("b");
								throw new java.lang.RuntimeException(e);
								throw e;
							}
						}
						"""));
	}

	/** Without a pattern no file is reported; with one, a header comment must contain it before the code. */
	@Test
	void copyrightHeaderComment() throws CheckException {
		// The header names Example; the Other notice comes only after the class.
		String code = "/* Copyright (c) 2024 Example Inc. */\nclass A {}\n// Copyright (c) 2024 Other\n";
		assertEquals(List.of(), findings(CopyrightHeaderCommentCheck.class, code));
		assertEquals(List.of(), findings(CopyrightHeaderCommentCheck.class, code, "Copyright pattern",
				"Copyright \\(c\\) \\d{4} Example"));
		// A notice after the code does not count as a header. The finding carries -1 as its line.
		assertEquals(List.of("-1: Missing or incomplete copyright header"), findings(CopyrightHeaderCommentCheck.class,
				code, "Copyright pattern", "Copyright \\(c\\) \\d{4} Other"));
	}
}
