package eu.galriro.check.framework.util.abap;

import java.util.Map;
import java.util.Optional;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * A call of an ABAP function module ("CALL FUNCTION 'NAME' EXPORTING p = v ... EXCEPTIONS e = 1 ..."): the name of the
 * called function with the values passed to its EXPORTING parameters and assigned to its EXCEPTIONS. Parameter and
 * exception names are kept in lower case, since ABAP names are case-insensitive.
 */
public class FunctionCallInfo {

	/** The name of the exception that stands for all exceptions not listed explicitly. */
	private static final String OTHERS = "others";

	/** The name of the called function (upper case for a literal name). */
	private final String functionName;

	/** The value tokens passed to the EXPORTING parameters, by lower-case parameter name. */
	private final Map<String, IToken> exportingParameters;

	/** The value tokens assigned to the EXCEPTIONS, by lower-case exception name. */
	private final Map<String, IToken> exceptions;

	/** Constructor. */
	public FunctionCallInfo(String functionName, Map<String, IToken> exportingParameters,
			Map<String, IToken> exceptions) {
		this.functionName = functionName;
		// The maps are kept as given. Their keys must already be lower case, since the lookups
		// only lower-case the requested name.
		this.exportingParameters = exportingParameters;
		this.exceptions = exceptions;
	}

	/** Returns the name of the called function. */
	public String getFunctionName() {
		return functionName;
	}

	/** Returns the token passed to the EXPORTING parameter of the given name (case-insensitive), if any. */
	public Optional<IToken> getPassedExportingToken(String parameterName) {
		return Optional.ofNullable(exportingParameters.get(parameterName.toLowerCase()));
	}

	/**
	 * Returns whether the call assigns an error code (a value other than 0) to the exception of the given name
	 * (case-insensitive), explicitly or through OTHERS, so that raising it sets sy-subrc.
	 */
	public boolean isSettingErrorCodeForException(String exceptionName) {
		// An explicit entry wins over OTHERS, even with value 0. For "EXCEPTIONS not_found = 0
		// OTHERS = 1", not_found gives false and any unlisted exception gives true.
		IToken value = exceptions.getOrDefault(exceptionName.toLowerCase(), exceptions.get(OTHERS));
		// Only an integer literal made of zeros ("0", "00") means no error code. Any other value
		// token, e.g. a constant, counts as setting one.
		return value != null && !(value.getType() == ETokenType.INTEGER_LITERAL && value.getText().matches("0+"));
	}
}
