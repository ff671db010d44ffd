package eu.galriro.check.sql_like;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the checks of SQL-like languages. */
class SqlLikeChecksTest extends CheckTestBase {

	/** An IF with an ELSIF and an ELSE on the same variable is reported; an IF with only an ELSE is not. */
	@Test
	void useCaseRatherThanComplexIf() throws CheckException {
		assertEquals(List.of("3: Prefer `CASE` over complex `IF` constructs"),
				findings(UseCaseRatherThanComplexIf.class, ELanguage.PLSQL, "src/f.fnc", """
						CREATE FUNCTION f(x NUMBER) RETURN NUMBER IS
						BEGIN
						  IF x = 1 THEN
						    RETURN 10;
						  ElsIf x = 2 THEN
						    RETURN 20;
						  ELSE
						    RETURN 30;
						  END IF;
						  if x > 0 then
						    return 1;
						  else
						    return 0;
						  end if;
						END f;
						"""));
	}
}
