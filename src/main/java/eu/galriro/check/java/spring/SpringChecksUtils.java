package eu.galriro.check.java.spring;

import java.util.List;
import java.util.Set;

import org.conqat.lib.commons.string.StringUtils;
import org.conqat.lib.commons.utils.UtilsInstantiationNotSupportedException;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.java.spring.TypesWithSpringScopeExtractorPhase.SpringScope;

/** Helpers for checks on Spring applications. */
public final class SpringChecksUtils {

	/** The annotations that let Spring inject dependencies (simple names match qualified ones as well). */
	public static final Set<String> INJECTION_ANNOTATIONS = Set.of("Autowired", "Inject", "Resource");

	/** The package prefix of Spring. */
	private static final String SPRING_PACKAGE_PREFIX = "org.springframework.";

	/** Prefix of the scope constants, e.g. ConfigurableBeanFactory.SCOPE_PROTOTYPE. */
	private static final String SCOPE_CONSTANT_PREFIX = "SCOPE_";

	/**
	 * Throwing here also stops instantiation through reflection.
	 */
	private SpringChecksUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the file of the root entity has no import from Spring. */
	public static boolean containsNoSpringImport(ShallowEntity rootEntity) {
		return LanguageFeatureParser.JAVA.getImportsByPrefix(rootEntity.getChildren(), SPRING_PACKAGE_PREFIX)
				.isEmpty();
	}

	/**
	 * Returns the scope a bean of the type has: as given by its "@Scope" annotation (value or scope name, as string or
	 * as SCOPE_... constant) or by "@RequestScope", "@SessionScope" or "@ApplicationScope"; singleton (Spring's
	 * default) otherwise.
	 */
	public static SpringScope getScopeOfBean(ShallowEntity type) {
		for (ShallowEntity annotation : CLikeLanguageFeatureParserBase.getAnnotations(type)) {
			// Only the simple name is compared, so "RequestScope" and a qualified name ending in
			// ".RequestScope" both match. The first scope annotation found decides; later ones are
			// ignored.
			switch (StringUtils.getLastPart(annotation.getName(), '.')) {
			case "RequestScope":
				return SpringScope.REQUEST;
			case "SessionScope":
				return SpringScope.SESSION;
			case "ApplicationScope":
				return SpringScope.APPLICATION;
			case "Scope":
				return toScope(getScopeName(annotation.ownStartTokens()));
			default:
				break;
			}
		}
		return SpringScope.SINGLETON;
	}

	/** Returns the scope name given in the tokens of a "@Scope" annotation ("" if none). */
	private static String getScopeName(List<IToken> annotationTokens) {
		List<IToken> arguments = TokenStreamUtils.tokensBetweenWithNesting(annotationTokens, ETokenType.LPAREN,
				ETokenType.RPAREN);
		for (List<IToken> argument : TokenStreamUtils.splitWithNesting(arguments, ETokenType.COMMA,
				ETokenType.LPAREN, ETokenType.RPAREN)) {
			// Named arguments other than value and scopeName, e.g. proxyMode, are skipped; an
			// unnamed argument is read as the value.
			if (TokenStreamUtils.startsWith(argument, ETokenType.IDENTIFIER, ETokenType.EQ)) {
				String name = argument.getFirst().getText();
				if (!"value".equals(name) && !"scopeName".equals(name)) {
					continue;
				}
				// Drops the name and the "=" so only the value tokens remain.
				argument = argument.subList(2, argument.size());
			}
			if (argument.isEmpty()) {
				continue;
			}
			// Only the last token is read, so `ConfigurableBeanFactory.SCOPE_PROTOTYPE` gives
			// "SCOPE_PROTOTYPE", which becomes "prototype".
			IToken last = argument.getLast();
			if (last.getType() == ETokenType.STRING_LITERAL) {
				// A string literal is not lowercased, so "Prototype" maps to CUSTOM.
				return StringUtils.removeDoubleQuotes(last.getText());
			}
			return StringUtils.stripPrefix(last.getText(), SCOPE_CONSTANT_PREFIX).toLowerCase();
		}
		// No usable argument yields "", which toScope maps to SINGLETON.
		return "";
	}

	/** Returns the scope with the given name. */
	private static SpringScope toScope(String scopeName) {
		return switch (scopeName) {
		case "", "singleton" -> SpringScope.SINGLETON;
		case "prototype" -> SpringScope.PROTOTYPE;
		case "request" -> SpringScope.REQUEST;
		case "session" -> SpringScope.SESSION;
		case "application" -> SpringScope.APPLICATION;
		case "websocket" -> SpringScope.WEBSOCKET;
		default -> SpringScope.CUSTOM;
		};
	}
}
