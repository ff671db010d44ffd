package eu.galriro.check.abap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the ABAP checks. */
class AbapChecksTest extends CheckTestBase {

	/**
	 * READ TABLE ... INTO a field symbol is reported; ASSIGNING a field symbol is not. A lone dot at the end of the file
	 * stops no analysis.
	 */
	@Test
	void readTableMemoryAssign() throws CheckException {
		assertEquals(List.of("3: `READ TABLE` using `INTO` with field-symbol"),
				findings(ReadTableMemoryAssignCheck.class, ELanguage.ABAP, "src/zread.abap", """
						FORM read_line.
						  FIELD-SYMBOLS <ls_line> LIKE LINE OF gt_tab.
						  READ TABLE gt_tab INTO <ls_line> INDEX 1.
						  read table gt_tab assigning <ls_line> index 2.
						ENDFORM.
						.
						"""));
	}

	/** Uses of SY-UNAME and CL_ABAP_SYST are reported outside conditions; type references and conditions are not. */
	@Test
	void usageOfSystemVariables() throws CheckException {
		assertEquals(List.of("2: Usage of system variable `SY-UNAME`",
				"3: Usage of method `GET_CLIENT` from `CL_ABAP_SYST`"),
				findings(UsageOfSystemVariablesCheck.class, ELanguage.ABAP, "src/zsys.abap", """
						DATA lv_user TYPE sy-uname.
						lv_user = sy-uname.
						DATA(lv_client) = cl_abap_syst=>get_client( ).
						IF sy-uname = 'ADMIN'.
						ENDIF.
						lv_user = sy-datum.
						"""));
	}

	/** Conditions on SY-UNAME and XCO_CP=>SY->USER are reported; assignments and other SY fields are not. */
	@Test
	void controlFlowDependingOnSystemVariable() throws CheckException {
		assertEquals(List.of("2: Control flow depends on system variable `SY-UNAME`",
				"4: Control flow depends on method call `XCO_CP=>SY->USER`"),
				findings(ControlFlowDependingOnSystemVariableCheck.class, ELanguage.ABAP, "src/zflow.abap", """
						lv_user = sy-uname.
						IF sy-uname = 'ADMIN'.
						  WRITE 'x'.
						ELSEIF xco_cp=>sy->user( )->name = 'B'.
						ENDIF.
						IF sy-datum > lv_date.
						ENDIF.
						"""));
	}

	/** PERFORM ... IN PROGRAM is reported; a local PERFORM is not. */
	@Test
	void noCallToExternalFormRoutines() throws CheckException {
		assertEquals(List.of("3: External form subroutines should not be called"),
				findings(NoCallToExternalFormRoutinesCheck.class, ELanguage.ABAP, "src/zform.abap", """
						START-OF-SELECTION.
						  PERFORM local_form.
						  PERFORM remote_form IN PROGRAM zother IF FOUND.
						"""));
	}
}
