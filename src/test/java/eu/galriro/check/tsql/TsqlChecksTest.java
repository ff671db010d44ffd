package eu.galriro.check.tsql;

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

/** Tests the checks declared for T-SQL on T-SQL code. */
class TsqlChecksTest extends CheckTestBase {

	/** The checks declared for T-SQL. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(LongLineCheck.class,
			MultipleStatementsPerLineCheck.class, MissingCodeCheck.class);

	/** Each check reports its rule once in code that breaks them all; a file of comments has no code. */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("6: Violation of Line length of 120: 136", "5: Multiple statements in single line"),
				findings(CHECKS, ELanguage.TSQL, "src/orders.sql", """
				CREATE PROCEDURE dbo.CountOrders @customer INT, @count INT OUTPUT
				AS
				BEGIN
					SET NOCOUNT ON;
					SET @count = 0; SELECT @count = COUNT(*) FROM [dbo].[Orders] WHERE CustomerId = @customer;
					PRINT 'this line is far too long for the limit of the check, since it goes on and on and on and on and on and on and on and on and on';
				END
				GO
				"""));
		// A line comment alone counts as no code, so the finding is file-level at line -1.
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.TSQL, "src/empty.sql", "-- Nothing here yet.\n"));
	}

	/** Code that keeps the rules has no findings: statements without semicolons end where the next one starts. */
	@Test
	void compliantCode() throws CheckException {
		// Statements carry no semicolons and some span several lines, such as INSERT with SELECT
		// and UPDATE with SET. A one-line IF with PRINT must not count as two statements.
		assertEquals(List.of(), findings(CHECKS, ELanguage.TSQL, "src/orders.sql", """
				CREATE PROCEDURE dbo.ArchiveOrders @before DATE
				AS
				BEGIN
					DECLARE @moved INT = 0
					BEGIN TRY
						INSERT INTO dbo.Archive (Id, Total)
						SELECT Id, Total FROM dbo.Orders WHERE Created < @before
						SET @moved = @@ROWCOUNT
						UPDATE dbo.Stats
						SET Archived = Archived + @moved
					END TRY
					BEGIN CATCH
						THROW
					END CATCH
					IF @moved > 0 PRINT 'archived'
					ELSE PRINT 'nothing to archive'
					WHILE @moved > 100
					BEGIN
						SET @moved = @moved - 100
					END
				END
				GO
				"""));
	}
}
