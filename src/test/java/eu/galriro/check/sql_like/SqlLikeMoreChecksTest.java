package eu.galriro.check.sql_like;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests more checks of SQL-like languages. */
class SqlLikeMoreChecksTest extends CheckTestBase {

	/** SELECT * in statements and cursors is reported, unless it selects into a %ROWTYPE variable. */
	@Test
	void noSelectStar() throws CheckException {
		assertEquals(List.of("3: Usage of `SELECT * FROM xxx` should be avoided",
				"6: Usage of `SELECT * FROM xxx` should be avoided"),
				findings(NoSelectStarCheck.class, ELanguage.PLSQL, "a.sql", """
						CREATE OR REPLACE PACKAGE BODY p IS
						  v_row emp%ROWTYPE;
						  CURSOR c IS SELECT * FROM emp;
						  PROCEDURE q IS
						  BEGIN
						    SELECT * INTO v_other FROM emp;
						    SELECT * INTO v_row FROM emp;
						    SELECT id INTO v_other FROM emp;
						  END;
						END;
						"""));
	}
}
