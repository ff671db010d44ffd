package eu.galriro.check.sqlscript;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.formatting.LongLineCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.MissingCodeCheck;

/** Tests the checks declared for SQLScript on SQLScript code. */
class SqlScriptChecksTest extends CheckTestBase {

	/** The checks declared for SQLScript. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, MissingCodeCheck.class);

	/** Each check reports its rule once in code that breaks them all; a file of comments has no code. */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("5: Violation of Line length of 120: 121", "4: Multiple statements in single line"),
				findings(CHECKS, ELanguage.SQLSCRIPT, "src/orders.hdbprocedure", """
				PROCEDURE "SALES"."COUNT_ORDERS" (IN customer INTEGER, OUT total INTEGER)
				LANGUAGE SQLSCRIPT READS SQL DATA AS
				BEGIN
					total := 0; SELECT COUNT(*) INTO total FROM "SALES"."ORDERS" WHERE "CUSTOMER" = :customer;
					SELECT 'this line is far too long for the limit of the check, since it goes on and on and on and on' AS note FROM DUMMY;
				END
				"""));
		// A block comment alone counts as no code, so the finding is file-level at line -1.
		assertEquals(List.of("-1: File does not contain any code"), findings(CHECKS, ELanguage.SQLSCRIPT,
				"src/empty.hdbprocedure", "/* Nothing here yet. */\n"));
	}

	/** Code that keeps the rules has no findings: one statement per line in nested blocks and loops. */
	@Test
	void compliantCode() throws CheckException {
		// Every statement ends its own line, through nested IF, FOR and WHILE blocks. The handler
		// declaration keeps its SELECT on the same line without a finding.
		assertEquals(List.of(), findings(CHECKS, ELanguage.SQLSCRIPT, "src/orders.hdbprocedure", """
				PROCEDURE "SALES"."RANK_ORDERS" (INOUT total INTEGER)
				LANGUAGE SQLSCRIPT AS
				BEGIN
					DECLARE i INTEGER;
					DECLARE EXIT HANDLER FOR SQLEXCEPTION SELECT ::SQL_ERROR_CODE FROM DUMMY;
					FOR i IN 1..3 DO
						IF :total > 100 THEN
							total := :total - 100;
						ELSEIF :total > 10 THEN
							BREAK;
						END IF;
					END FOR;
					WHILE :total > 0 DO
						total := :total - 1;
					END WHILE;
				END
				"""));
	}
}
