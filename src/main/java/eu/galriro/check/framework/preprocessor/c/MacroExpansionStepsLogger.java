package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.c.MacroInvocationPreprocessor.TokenDisablingContext;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the steps of macro expansion at trace level, for following an expansion when debugging. Messages are
 * indented by the nesting depth of the expansion; nothing is computed unless trace logging is enabled.
 */
public class MacroExpansionStepsLogger {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The current nesting depth of macro expansions. */
	private int nestingDepth;

	/** Enters a nested expansion. */
	public void incrementNestingDepth() {
		nestingDepth++;
	}

	/** Leaves a nested expansion. */
	public void decrementNestingDepth() {
		// Nothing stops the depth from going below zero; log clamps it when indenting.
		nestingDepth--;
	}

	/** Logs a message with details. */
	public void logStatusMessage(String message, Supplier<String> details) {
		// The guard keeps the details supplier from running when trace logging is off.
		if (LOGGER.isTraceEnabled()) {
			log(message + ": " + details.get());
		}
	}

	/** Logs a message about the given tokens. */
	public void logStatusMessage(List<IToken> tokens, String message, TokenDisablingContext disablingContext) {
		logStatusMessage(tokens, () -> message, disablingContext);
	}

	/** Logs a message about the given tokens. */
	public void logStatusMessage(List<IToken> tokens, Supplier<String> message,
			TokenDisablingContext disablingContext) {
		if (LOGGER.isTraceEnabled()) {
			log(message.get() + ": " + toText(tokens) + " " + disablingContext);
		}
	}

	/** Logs a message about the given tokens and the tokens that follow them. */
	public void logStatusMessage(List<IToken> tokens, List<IToken> remainingTokens, String message,
			TokenDisablingContext disablingContext) {
		if (LOGGER.isTraceEnabled()) {
			log(message + ": " + toText(tokens) + " | " + toText(remainingTokens) + " " + disablingContext);
		}
	}

	private void log(String message) {
		// Negative depth is clamped because String.repeat throws on a negative count. A depth of 3
		// gives six spaces of indent.
		LOGGER.trace("{}{}", "  ".repeat(Math.max(0, nestingDepth)), message);
	}

	private static String toText(List<IToken> tokens) {
		return tokens.stream().map(IToken::getText).collect(Collectors.joining(" "));
	}
}
