/*
 * Each test runs one ABAP check through CheckTestBase.findings on a single source string and
 * compares the full list of "line: message" results, so the expected order is the order in which
 * the check reports. Line numbers count from the first line of the text block. Findings and lines
 * that should yield nothing sit side by side in the same source, so a check that reports too much
 * fails the same assertion.
 */
package eu.galriro.check.abap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests more ABAP checks. */
class AbapMoreChecksTest extends CheckTestBase {

	/**
	 * Catching CX_ROOT is reported, also as a later class of a clause after BEFORE UNWIND; catching a specific exception
	 * class is not.
	 */
	@Test
	void catchHighLevelAbapException() throws CheckException {
		assertEquals(List.of("5: Catch clause catches generic exception `cx_root`",
				"6: Catch clause catches generic exception `cx_static_check`"),
				findings(CatchHighLevelAbapExceptionCheck.class, ELanguage.ABAP, "src/zcatch.abap", """
						METHOD run.
						  TRY.
						      do_it( ).
						    CATCH cx_sy_zerodivide.
						    CATCH cx_root INTO DATA(lx_error).
						    CATCH BEFORE UNWIND cx_sy_file_open cx_static_check.
						  ENDTRY.
						ENDMETHOD.
						"""));
	}

	/** Parameters with OPTIONAL or DEFAULT are reported; mandatory ones are not. */
	@Test
	void optionalParameter() throws CheckException {
		assertEquals(List.of("5: `iv_b` is an optional parameter", "6: `iv_c` is an optional parameter"),
				findings(OptionalParameterCheck.class, ELanguage.ABAP, "src/zcl_a.clas.abap", """
						CLASS zcl_a DEFINITION.
						  PUBLIC SECTION.
						    METHODS run
						      IMPORTING iv_a TYPE i
						                iv_b TYPE string OPTIONAL
						                !iv_c TYPE i DEFAULT 5
						      EXPORTING ev_x TYPE i.
						ENDCLASS.
						"""));
	}

	/** ABAP Doc tags of removed parameters and parameters without tag are reported. */
	@Test
	void incorrectAbapDoc() throws CheckException {
		assertEquals(List.of("3: Obsolete AbapDoc Tag: `@parameter iv_old`", "3: Missing AbapDoc Tag for parameter: `iv_b`"),
				findings(IncorrectAbapDocCheck.class, ELanguage.ABAP, "src/zcl_a.clas.abap", """
						CLASS zcl_a DEFINITION.
						  PUBLIC SECTION.
						    "! Runs.
						    "! @parameter iv_a | first
						    "! @parameter iv_old | removed
						    "! @parameter rv_r | result
						    METHODS run IMPORTING iv_a TYPE i iv_b TYPE i RETURNING VALUE(rv_r) TYPE i.
						    "! @parameter iv_a | first
						    METHODS stop IMPORTING iv_a TYPE i.
						ENDCLASS.
						"""));
	}

	/** Literals in conditions and WHEN operands are reported, unless allowed or compared with sy-subrc. */
	@Test
	void magicNumberUsage() throws CheckException {
		assertEquals(List.of("1: Replace magic numbers with named constants", "8: Replace magic numbers with named constants"),
				findings(MagicNumberUsageCheck.class, ELanguage.ABAP, "src/zmagic.abap", """
						IF lv_count > 42.
						ELSEIF lv_count = 1.
						ENDIF.
						IF sy-subrc = 4.
						ENDIF.
						CASE lv_kind.
						  WHEN lv_other.
						  WHEN 7.
						  WHEN OTHERS.
						ENDCASE.
						CASE sy-subrc.
						  WHEN 8.
						ENDCASE.
						"""));
	}

	/** CALL TRANSACTION needs a preceding, effective AUTHORITY_CHECK_TCODE or WITH AUTHORITY-CHECK. */
	@Test
	void missingAuthorityCheckForCallTransaction() throws CheckException {
		assertEquals(List.of("2: Missing authority check before CALL TRANSACTION",
				"13: Ineffective authority check before CALL TRANSACTION: Checks for transaction code 'ZT9' but called is 'ZT3'",
				"13: Ineffective authority check before CALL TRANSACTION: No error code set for exception 'not_ok'"),
				findings(MissingAuthorityCheckForCallTransactionCheck.class, ELanguage.ABAP, "src/ztx.abap", """
						FORM a.
						  CALL TRANSACTION 'ZT1'.
						ENDFORM.
						FORM b.
						  CALL FUNCTION 'AUTHORITY_CHECK_TCODE'
						    EXPORTING tcode = 'ZT2'
						    EXCEPTIONS ok = 0 not_ok = 2 OTHERS = 3.
						  IF sy-subrc = 0.
						    CALL TRANSACTION 'ZT2'.
						  ENDIF.
						ENDFORM.
						FORM c.
						  CALL FUNCTION 'AUTHORITY_CHECK_TCODE' EXPORTING tcode = 'ZT9' EXCEPTIONS ok = 0.
						  CALL TRANSACTION 'ZT3'.
						ENDFORM.
						FORM d.
						  CALL TRANSACTION 'ZT4' WITH AUTHORITY-CHECK.
						ENDFORM.
						"""));
	}

	/** Executable methods must start with AUTHORITY-CHECK (after declarations) or a configured alternative. */
	@Test
	void missingAuthorityCheckInExecutableClasses() throws CheckException {
		// The last two arguments are an option name and its regular-expression value. The
		// configured call is split over two source lines in the last method, yet it counts as the
		// check. main passes because the DATA declaration before its AUTHORITY-CHECK is skipped.
		assertEquals(List.of("11: Missing authority check for method `if_apj_rt_exec_object~execute`"),
				findings(MissingAuthorityCheckInExecutableClassesCheck.class, ELanguage.ABAP, "src/zcl_job.clas.abap", """
						CLASS zcl_job DEFINITION PUBLIC FINAL CREATE PUBLIC.
						  PUBLIC SECTION.
						    INTERFACES if_oo_adt_classrun.
						    INTERFACES if_apj_rt_exec_object.
						ENDCLASS.
						CLASS zcl_job IMPLEMENTATION.
						  METHOD if_oo_adt_classrun~main.
						    DATA lv_x TYPE i.
						    AUTHORITY-CHECK OBJECT 'Z_OBJ' ID 'ACTVT' FIELD '16'.
						  ENDMETHOD.
						  METHOD if_apj_rt_exec_object~execute.
						    out->write( 'x' ).
						  ENDMETHOD.
						  METHOD if_apj_dt_exec_object~execute.
						    zcl_auth=>check(
						      'x' ).
						  ENDMETHOD.
						ENDCLASS.
						""", "Missing AUTHORITY-CHECK in executable classes - Alternative authority check statements",
						"zcl_auth=>check\\( 'x' \\)\\."));
	}
}
