package eu.galriro.check.cpp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.SourceFile;
import eu.galriro.check.framework.scanner.ELanguage;

/** Tests the C/C++ checks on C code. */
class CppChecksTest extends CheckTestBase {

	/** An include that resolves to a file of the run whose name differs only in casing is reported. */
	@Test
	void includeFileNameCasing() throws CheckException {
		assertEquals(List.of("src/main.c:2: Include of `Util.h` resolves to file with different casing: `util.h`"),
				findings(IncludeFileNameCasingCheck.class,
						List.of(new SourceFile("src/main.c", ELanguage.C, """
								#include "other.h"
								#include "Util.h"
								#include "lib/util.h"
								int x;
								""", false), new SourceFile("src/lib/util.h", ELanguage.C, "int util;\n", false))));
	}
}
