package eu.galriro.check.abap_cds;

import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;

import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility class for common methods of defined checks */
public final class AbapCdsCheckUtils {

	/**
	 * Simple heuristic based on the uniform path of the given context. ABAP CDS
	 * views are stored in directories named "DDLS". If the uniform path of the
	 * given context contains such a directory, it is expected to be a definition
	 * of an ABAP CDS view.
	 */
	public static boolean isAbapCdsViewDefinition(ITokenElementContext context) {
		// The path test alone is not enough. The language check keeps non-CDS files that happen to
		// sit under a DDLS directory from being treated as views.
		if (context.getLanguage() != ELanguage.ABAP_CDS) {
			return false;
		}
		// The slashes on both sides require a whole directory named DDLS, so a name that merely
		// contains "DDLS" does not match. The match is case-sensitive.
		return context.getUniformPath().contains("/DDLS/");
	}

	/**
	 * Simple heuristic based on the uniform path of the given context. Access
	 * control rules in ABAP CDS are stored in directories named "DCLS". If the
	 * uniform path of the given context contains such a directory, it is expected
	 * to be a definition of access control rules.
	 */
	public static boolean isAbapCdsAccessControlObject(ITokenElementContext context) {
		if (context.getLanguage() != ELanguage.ABAP_CDS) {
			return false;
		}
		// Same directory heuristic as for views, with DCLS in place of DDLS.
		return context.getUniformPath().contains("/DCLS/");
	}

	/** Hidden default constructor since this class is a util class */
	private AbapCdsCheckUtils() {
		// Throwing blocks instantiation even through reflection.
		throw new UtilsInstantiationNotSupportedException();
	}

}
