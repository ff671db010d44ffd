package com.melnevo.index.audit.checks;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;

/**
 * Reports each class that defines an exception of its own: a class whose superclass (Java: after {@code extends}, C#:
 * the first type after the colon) is named {@code …Exception}, {@code Throwable} or {@code Error}. The audit counts
 * the custom exceptions of a project with it.
 */
@Check(id = "cqse-custom-exception-definition", name = "Custom exception definition", groupName = "Exception Handling",
		languages = { ELanguage.JAVA, ELanguage.CS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class CustomExceptionDefinitionCheck extends CheckImplementationBase {

	/** The token types that end the name of the superclass. */
	private static final Set<ETokenType> NAME_END = Set.of(ETokenType.LBRACE, ETokenType.LT, ETokenType.COMMA,
			ETokenType.IMPLEMENTS, ETokenType.LPAREN);

	@Override
	public void execute() throws CheckException {
		for (ShallowEntity type : ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.TYPE)) {
			// The superclass is taken from the header tokens alone, so only names as written are
			// judged. A class extending its own subclass of Exception is reported only if that
			// name also ends in Exception.
			String superclass = getSuperclassName(type.ownStartTokens());
			// Interfaces, enums and other type subtypes are skipped even when their header names
			// an exception type.
			if ("class".equals(type.getSubtype()) && superclass != null && (superclass.endsWith("Exception")
					|| superclass.equals("Throwable") || superclass.equals("Error"))) {
				buildFinding("Custom exception `" + type.getName() + "`", buildLocation().forEntityFirstLine(type))
						.createAndStore();
			}
		}
	}

	/** Returns the simple name of the superclass of the class header, {@code null} if it names none. */
	private static String getSuperclassName(List<IToken> header) {
		String name = null;
		boolean inSuperclass = false;
		for (IToken token : header) {
			// Read as EXTENDS || (COLON && name == null). A colon starts the superclass only
			// before any name has been read, so in C# a later colon inside the header does not
			// restart it.
			if (token.getType() == ETokenType.EXTENDS || token.getType() == ETokenType.COLON && name == null) {
				inSuperclass = true;
			} else if (inSuperclass && NAME_END.contains(token.getType())) {
				return name;
			} else if (inSuperclass && token.getType() == ETokenType.IDENTIFIER) {
				// Each identifier overwrites the previous one, so extends java.lang.Exception
				// yields the simple name Exception.
				name = token.getText();
			}
		}
		// A header without extends or colon yields null, which the caller treats as having no
		// superclass.
		return name;
	}
}
