package eu.galriro.check.php;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import eu.galriro.check.CheckTestBase;
import eu.galriro.check.clike.AvoidVariableAssignmentToItselfCheck;
import eu.galriro.check.clike.SelectionAndIterationCompoundBodyCheck;
import eu.galriro.check.cross_language.UnreachableCodeAfterExitStatementCheck;
import eu.galriro.check.formatting.LongLineCheck;
import eu.galriro.check.formatting.MultipleStatementsPerLineCheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.general.MissingCodeCheck;

/** Tests the checks declared for PHP on PHP code. */
class PhpChecksTest extends CheckTestBase {

	/** The checks declared for PHP. */
	private static final List<Class<? extends CheckImplementationBase>> CHECKS = List.of(
			AvoidVariableAssignmentToItselfCheck.class, SelectionAndIterationCompoundBodyCheck.class,
			LongLineCheck.class, MultipleStatementsPerLineCheck.class, UnreachableCodeAfterExitStatementCheck.class,
			MissingCodeCheck.class);

	/**
	 * Each check reports its rule once in code that breaks them all, also with a statement that starts with "@"; a
	 * file of comments has no code.
	 */
	@Test
	void violations() throws CheckException {
		assertEquals(List.of("5: `$this->items` is assigned to itself", "7: if statement without braces",
				"13: Violation of Line length of 120: 136", "9: Multiple statements in single line",
				"11: Unreachable code after exit statement"),
				findings(CHECKS, ELanguage.PHP, "src/Cart.php", """
				<?php
				class Cart {
				    public function total($items) {
				        $sum = 0;
				        $this->items = $this->items;
				        foreach ($items as $item) {
				            if ($item > 0) $sum += $item;
				        }
				        echo $sum; echo count($items);
				        return $sum;
				        $sum = 0;
				    }
				    private $note = 'this line is far too long for the limit of the check, since it goes on and on and on and on and on, until it ends';
				}
				"""));
		assertEquals(List.of("2: Multiple statements in single line"),
				findings(CHECKS, ELanguage.PHP, "src/clean.php", "<?php\n$sum = 0; @unlink($sum);\n"));
		assertEquals(List.of("-1: File does not contain any code"),
				findings(CHECKS, ELanguage.PHP, "src/empty.php", "<?php\n# nothing yet\n"));
	}

	/**
	 * Code that keeps the rules has no findings, also in templates (with the alternative syntax and line comments
	 * before a closing tag) and with "?? throw".
	 */
	@Test
	void compliantCode() throws CheckException {
		assertEquals(List.of(), findings(CHECKS, ELanguage.PHP, "src/cart.php", """
				<html><?php
				namespace Shop;
				function total($items, $limit) {
				    $sum = $limit ?? throw new Exception('no limit');
				    if ($sum > 0) {
				        $sum = $sum + 1;
				    } elseif ($sum < 0) {
				        return 0;
				    }
				    return array_map(fn($item) => $item * 2, $items);
				}
				?>
				<?php if ($show): ?>
				<p><?php echo total([], 1); ?></p>
				<?php endif; ?>
				<p><?php echo $title; # the title ?></p>
				<p>if (a) b(); c();</p>
				<p><?php echo $name; // the name ?></p>
				<p>if (a) b(); c();</p>
				"""));
	}
}
