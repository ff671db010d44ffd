package eu.galriro.check.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.MissingCodeCheck;

/** Tests the check declared for XML and SAP HANA views. */
class XmlChecksTest extends CheckTestBase {

	/** A file of comments has no code, in XML and in a HANA view. */
	@Test
	void violations() throws CheckException {
		// An element commented out in XML is still no code.
		assertEquals(List.of("-1: File does not contain any code"), findings(List.of(MissingCodeCheck.class),
				ELanguage.XML, "src/a.xml", "<!-- <config>\n  <entry/>\n</config> -->\n"));
		// The same holds for a HANA view, even one with a single comment and no newline.
		assertEquals(List.of("-1: File does not contain any code"), findings(List.of(MissingCodeCheck.class),
				ELanguage.HANA_VIEW, "src/a.calculationview", "<!-- TODO -->"));
	}

	/** Elements, also with CDATA and processing instructions only, are code. */
	@Test
	void compliantCode() throws CheckException {
		// The declaration and comment appear next to real elements holding CDATA and an entity,
		// and none of this may give a finding.
		assertEquals(List.of(), findings(List.of(MissingCodeCheck.class), ELanguage.XML, "src/a.xml", """
				<?xml version="1.0"?>
				<!-- settings -->
				<config a='1'><entry key="x">text &amp; more</entry><![CDATA[<raw>]]></config>
				"""));
		// A single self-closing element with a namespace prefix is enough code.
		assertEquals(List.of(), findings(List.of(MissingCodeCheck.class), ELanguage.HANA_VIEW,
				"src/a.calculationview", "<Calculation:scenario id=\"V\"/>"));
	}
}
