package eu.galriro.check.abap_cds;

import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utils for ABAP CDS checks */
public final class AbapCdsCheckUtils {

	/** Returns whether the given context refers to an ABAP CDS View Definition */
	public static boolean isAbapCdsViewDefinition(ITokenElementContext context) {
		// Each type test returns false for non-CDS languages before parsing the path.
		return hasAbapCdsObjectType(context, EAbapObjectType.DDLS);
	}

	/**
	 * Checks if the given object is a ABAP CDS Access Control object
	 * 
	 * This method checks if the provided context represents an ABAP CDS Access
	 * Control object.
	 * 
	 * @param context The context to check
	 * @return true if the context represents an ABAP CDS Access Control object,
	 *         false otherwise
	 */
	public static boolean isAbapCdsAccessControlObject(ITokenElementContext context) {
		return hasAbapCdsObjectType(context, EAbapObjectType.DCLS);
	}

	/**
	 * Checks if the given object is a ABAP CDS Metadata Extension object
	 * 
	 * This method checks if the provided context represents an ABAP CDS Metadata
	 * Extension object.
	 * 
	 * @param context The context to check
	 * @return true if the context represents an ABAP CDS Metadata Extension object,
	 *         false otherwise
	 */
	public static boolean isAbapCdsMetadataExtension(ITokenElementContext context) {
		return hasAbapCdsObjectType(context, EAbapObjectType.DDLX);
	}

	/**
	 * Checks if the given object is a ABAP CDS Behavior Definition object
	 * 
	 * This method checks if the provided context represents an ABAP CDS Behavior
	 * Definition object.
	 * 
	 * @param context The context to check
	 * @return true if the context represents an ABAP CDS Behavior Definition
	 *         object, false otherwise
	 */
	public static boolean isAbapCdsBehaviorDefinition(ITokenElementContext context) {
		return hasAbapCdsObjectType(context, EAbapObjectType.BDEF);
	}

	/**
	 * Checks if the given object is a ABAP CDS Service Definition object
	 * 
	 * This method checks if the provided context represents an ABAP CDS Service
	 * Definition object.
	 * 
	 * @param context The context to check
	 * @return true if the context represents an ABAP CDS Service Definition object,
	 *         false otherwise
	 */
	public static boolean isAbapCdsServiceDefinition(ITokenElementContext context) {
		return hasAbapCdsObjectType(context, EAbapObjectType.SRVD);
	}

	/**
	 * Returns whether the given context is an ABAP CDS object of the given
	 * {@link EAbapObjectType}
	 */
	private static boolean hasAbapCdsObjectType(ITokenElementContext context, EAbapObjectType objectType) {
		// Language is checked first so paths of other languages are never parsed.
		if (context.getLanguage() != ELanguage.ABAP_CDS) {
			return false;
		}

		try {
			// A path that cannot be parsed is treated as not of the requested type instead of
			// failing the check.
			ParsedAbapElementPath parsedPath = new ParsedAbapElementPath(context.getUniformPath(), false);
			return parsedPath.getType() == objectType;
		} catch (ConQATException e) {
			return false;
		}
	}

	/** Private constructor to prevent instantiation */
	private AbapCdsCheckUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
