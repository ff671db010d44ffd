package eu.galriro.check.esql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.cross_language.UnreachableCodeAfterExitStatementCheck;
import eu.galriro.check.formatting.LongLineCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.MissingCodeCheck;
import eu.galriro.check.sql_like.NoInoutParametersCheck;
import eu.galriro.check.sql_like.NoSelectStarCheck;
import eu.galriro.check.sql_like.UseCaseRatherThanComplexIf;

/** Tests the checks declared for ESQL on ESQL code. */
class EsqlChecksTest extends CheckTestBase {

	/** The checks declared for ESQL. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, NoInoutParametersCheck.class, NoSelectStarCheck.class,
			UseCaseRatherThanComplexIf.class, UnreachableCodeAfterExitStatementCheck.class, MissingCodeCheck.class);

	/** Each check reports its rule once in code that breaks them all; a file of comments has no code. */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("11: Violation of Line length of 120: 131", "8: Multiple statements in single line",
				"14: Avoid `inout` for parameter `total` in method `Prioritize`",
				"7: Usage of `SELECT * FROM xxx` should be avoided", "16: Prefer `CASE` over complex `IF` constructs",
				"11: Unreachable code after exit statement"),
				findings(CHECKS, ELanguage.ESQL, "src/Flow.esql", """
				BROKER SCHEMA com.example.flows
				-- Copies the order and sets its priority.
				CREATE COMPUTE MODULE Flow_Compute
					CREATE FUNCTION Main() RETURNS BOOLEAN
					BEGIN
						DECLARE total INTEGER 0;
						SET OutputRoot.XMLNSC.Order.Items[] = (SELECT * FROM InputRoot.XMLNSC.Order.Item[] AS i);
						SET total = 1; SET OutputRoot.XMLNSC.Order.Total = total;
						CALL Prioritize(total);
						RETURN TRUE;
						SET OutputRoot.XMLNSC.Order.Comment = 'this line is far too long for the limit of the check, as it goes on and on and on and on';
					END;

					CREATE PROCEDURE Prioritize(INOUT total INTEGER)
					BEGIN
						IF total > 100 THEN
							SET OutputRoot.XMLNSC.Order.Priority = 'high';
						ELSEIF total > 10 THEN
							SET OutputRoot.XMLNSC.Order.Priority = 'medium';
						ELSE
							SET OutputRoot.XMLNSC.Order.Priority = 'low';
						END IF;
					END;
				END MODULE;
				"""));
		// A file holding only a block comment and a line comment gets one finding at line -1,
		// which marks the whole file rather than a line; the other checks stay silent on it.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.ESQL, "src/Empty.esql", "/* Nothing here yet. */\n-- still nothing\n"));
	}

	/** Code that keeps the rules has no findings: one statement per line, named columns, IN and OUT parameters. */
	@Test
	void compliantCode() throws CheckException {
		// LEAVE and ITERATE inside IF branches, and RETURN and THROW inside CASE branches, end
		// only their own branch, so nothing after them counts as unreachable. The IF with one
		// ELSEIF and no ELSE is not reported, unlike the IF, ELSEIF, ELSE chain of the failing
		// test, and SELECT naming its columns passes.
		assertEquals(List.of(), findings(CHECKS, ELanguage.ESQL, "src/Flow.esql", """
				CREATE COMPUTE MODULE Flow_Compute
					CREATE FUNCTION Main() RETURNS BOOLEAN
					BEGIN
						DECLARE count INTEGER CARDINALITY(InputRoot.XMLNSC.Order.Item[]);
						SET OutputRoot.XMLNSC.Order.Items[] = (SELECT i.Id, i.Name FROM InputRoot.XMLNSC.Order.Item[] AS i);
						outer : WHILE count > 0 DO
							SET count = count - 1;
							IF count = 5 THEN
								LEAVE outer;
							ELSE
								ITERATE outer;
							END IF;
						END WHILE outer;
						CASE count
						WHEN 0 THEN
							RETURN TRUE;
						ELSE
							THROW USER EXCEPTION VALUES ('unexpected', count);
						END CASE;
					END;

					CREATE PROCEDURE Prioritize(IN total INTEGER, OUT priority CHARACTER)
					BEGIN
						DECLARE CONTINUE HANDLER FOR SQLSTATE LIKE '%' BEGIN
							SET priority = 'unknown';
						END;
						IF total > 100 THEN
							SET priority = 'high';
						ELSEIF total > 10 THEN
							SET priority = 'medium';
						END IF;
					END;
				END MODULE;
				"""));
	}
}
