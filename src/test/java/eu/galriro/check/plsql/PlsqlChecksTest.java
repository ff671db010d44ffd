package eu.galriro.check.plsql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the PL/SQL checks. */
class PlsqlChecksTest extends CheckTestBase {

	/** Table lists without WHERE clause are reported; a joined list with WHERE and a call's arguments are not. */
	@Test
	void avoidCartesianQueries() throws CheckException {
		// Keywords match in any case. The comma list with a WHERE clause passes, but an explicit
		// CROSS JOIN is still cartesian. The commas in greatest(v, w) separate arguments, not
		// tables.
		assertEquals(List.of("4: Avoid cartesian query `emp, dept`", "6: Avoid cartesian query `emp CROSS JOIN dept`"),
				findings(AvoidCartesianQueriesCheck.class, ELanguage.PLSQL, "src/p.sql", """
						create or replace procedure p is
						  v number;
						begin
						  select count(*) into v from emp, dept; -- no join condition
						  SELECT COUNT(*) INTO v FROM emp, dept WHERE emp.dept_id = dept.id;
						  SELECT COUNT(*) INTO v FROM emp CROSS JOIN dept;
						  v := greatest(v, w);
						END p;
						/
						"""));
	}

	/** A SELECT INTO with six targets of different objects is reported; six fields of one record are not. */
	@Test
	void uniqueObjectCount() throws CheckException {
		// Six fields of one record r count as one object, while r1 to r6 count as six.
		assertEquals(List.of("3: `SQL SELECT INTO` with 6 unique objects"),
				findings(PlSqlUniqueObjectCountCheck.class, ELanguage.PLSQL, "src/p.sql", """
						DECLARE
						BEGIN
						  SELECT a, b, c, d, e, f INTO r1.a, r2.b, r3.c, r4.d, r5.e, r6(1)
						  FROM t;
						  SELECT a, b, c, d, e, f INTO r.a, r.b, r.c, r.d, r.e, r.f FROM t;
						END;
						"""));
	}
}
