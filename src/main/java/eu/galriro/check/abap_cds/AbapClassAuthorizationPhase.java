/*
 * Finds ABAP class definitions whose method declarations carry a "for instance authorization" or
 * "for global authorization" clause, and records one AuthorizationHandler per such declaration.
 * extract first indexes the method bodies of every class implementation in the file by lowercased
 * class name. It then parses each declaration's start tokens for the method name, the entity name
 * and the result parameter name. It looks up the same-named implementation in that index and
 * checks whether its body mentions the result parameter. When the file path names a CLAS object
 * whose class differs from the declaring class, the same info is recorded a second time under that
 * class name.
 */
package eu.galriro.check.abap_cds;

import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.engine.core.core.ConQATException;
import org.conqat.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Global extraction phase that extracts ABAP classes / class extensions with a
 * methods definition for handling CDS authorizations.
 */
public class AbapClassAuthorizationPhase
		implements
		IGlobalExtractionPhase<AbapClassAuthorizationPhase.AuthorizationHandler, AbapClassAuthorizationPhase.AuthorizationHandlerInfo> {

	/** The kind of authorization class method. */
	@IndexValueClass
	public enum EAuthorizationKind {
		/** For instance(s) authorization. */
		INSTANCE,
		/** For global(ly) authorization. */
		GLOBAL
	}

	/**
	 * An authorization method declaration. It is only concerned with the
	 * authorization related features.
	 */
	private static record MethodDeclaration(String methodName, String forEntityName,
			EAuthorizationKind kind, String resultParameterName) {
	}

	/**
	 * Keeps the implementation's shallow entity so that bodyWritesTo can later walk its
	 * statements.
	 */
	private static record MethodImplementation(String name, ShallowEntity entity) {
	}

	/** Additional information for a class that implements authorizations. */
	@IndexValueClass
	public static record AuthorizationHandlerInfo(String forEntityName, EAuthorizationKind kind,
			boolean writesToResult) implements Serializable {
		private static final long serialVersionUID = 1L;
	}

	/** A class that implements authorizations for a CDS entity. */
	@IndexValueClass
	public static class AuthorizationHandler implements IExtractedValue<AuthorizationHandlerInfo> {

		private final String uniformPath;
		private final String className;
		private final AuthorizationHandlerInfo info;

		/**
		 * Lowercases the class name and the entity name so that stored values compare
		 * case-insensitively; kind and writesToResult are copied unchanged. For example, class
		 * "ZCL_Foo" for entity "ZI_Travel" is stored as "zcl_foo" and "zi_travel".
		 */
		AuthorizationHandler(String uniformPath, String className, AuthorizationHandlerInfo info) {
			this.uniformPath = uniformPath;
			this.className = className.toLowerCase();
			this.info = new AuthorizationHandlerInfo(
					info.forEntityName().toLowerCase(),
					info.kind(),
					info.writesToResult());
		}

		public String getUniformPath() {
			return uniformPath;
		}

		public String getValue() {
			return className;
		}

		@Override
		public AuthorizationHandlerInfo getAdditionalInformation() {
			return info;
		}
	}

	public boolean needsAccessByValue() {
		return true;
	}

	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.ABAP);
	}

	/**
	 * The abstract syntax tree is required because extract reads the file only through
	 * getAbstractSyntaxTree.
	 */
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	public List<AuthorizationHandler> extract(ITokenElementContext fileContext) throws CheckException {
		if (fileContext.getLanguage() != ELanguage.ABAP) {
			return Collections.emptyList();
		}

		// The filtered, preprocessed view is parsed, so class definitions and implementations come
		// from the same tree.
		List<ShallowEntity> ast = fileContext.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED);
		List<ShallowEntity> classDefinitions = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(ast,
				Set.of(EShallowEntityType.TYPE), Set.of("class definition"));
		// Returning early avoids collecting implementations for files that declare no class.
		if (classDefinitions.isEmpty()) {
			return Collections.emptyList();
		}

		// Implementations are collected once per file and matched to definitions by lowercased
		// class name. A definition without an implementation in this file gets writesToResult
		// false.
		Map<String, List<MethodImplementation>> implementationsByClass = collectImplementations(ast);
		// Null when the path cannot be parsed or does not denote a CLAS object, which suppresses
		// the second handler below.
		String enclosingGlobalClassName = findEnclosingGlobalClassName(fileContext.getUniformPath());

		List<AuthorizationHandler> handlers = new ArrayList<>();
		for (ShallowEntity classDefinition : classDefinitions) {
			String className = classDefinition.getName();
			// Unnamed definitions cannot be keyed, so their declarations are ignored.
			if (className == null) {
				continue;
			}

			for (MethodDeclaration declaration : findAuthorizationMethodDeclarations(classDefinition)) {
				MethodImplementation implementation = findImplementation(implementationsByClass, className,
						declaration.methodName());
				boolean writesToResult = implementation != null
						&& bodyWritesTo(implementation.entity(), declaration.resultParameterName());
				AuthorizationHandlerInfo info = new AuthorizationHandlerInfo(
						declaration.forEntityName(),
						declaration.kind(),
						writesToResult);

				handlers.add(new AuthorizationHandler(fileContext.getUniformPath(), className, info));
				// The case-insensitive comparison prevents a duplicate when the declaring class is
				// the global class itself. For example, a local class lhc_travel inside global
				// class zcl_a yields handlers for both "lhc_travel" and "zcl_a".
				if (enclosingGlobalClassName != null && !enclosingGlobalClassName.equalsIgnoreCase(className)) {
					handlers.add(new AuthorizationHandler(fileContext.getUniformPath(),
							enclosingGlobalClassName, info));
				}
			}
		}
		return handlers;
	}

	/**
	 * Extracts the name of the enclosing global class from the given path, if any.
	 */
	private static @Nullable String findEnclosingGlobalClassName(String uniformPath) {
		// A path that fails to parse is treated the same as a non-class path.
		try {
			ParsedAbapElementPath parsedPath = new ParsedAbapElementPath(uniformPath, false);
			if (parsedPath.getType() != EAbapObjectType.CLAS) {
				return null;
			}
			return parsedPath.getClassName();
		} catch (ConQATException e) {
			return null;
		}
	}

	/** Collects all class implementations and their method implementation bodies. */
	private static Map<String, List<MethodImplementation>> collectImplementations(List<ShallowEntity> ast) {
		Map<String, List<MethodImplementation>> result = new HashMap<>();

		for (ShallowEntity classImplementation : ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(ast,
				Set.of(EShallowEntityType.TYPE), Set.of("class implementation"))) {
			String className = classImplementation.getName();
			if (className == null) {
				continue;
			}
			List<MethodImplementation> methods = new ArrayList<>();
			for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
					classImplementation.getChildren(),
					Set.of(EShallowEntityType.METHOD), Set.of("method implementation"))) {
				String methodName = method.getName();
				if (methodName != null) {
					methods.add(new MethodImplementation(methodName, method));
				}
			}
			// computeIfAbsent plus addAll merges several implementation blocks whose names differ
			// only in case into one list.
			result.computeIfAbsent(className.toLowerCase(), k -> new ArrayList<>()).addAll(methods);
		}
		return result;
	}

	/** Finds authorization method declarations within a class definition. */
	private static List<MethodDeclaration> findAuthorizationMethodDeclarations(ShallowEntity classDefinition) {
		List<MethodDeclaration> result = new ArrayList<>();
		for (ShallowEntity declaration : ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(
				classDefinition.getChildren(),
				Set.of(EShallowEntityType.METHOD), Set.of("method declaration"))) {
			MethodDeclaration parsed = parseAuthorizationDeclaration(declaration);
			if (parsed != null) {
				result.add(parsed);
			}
		}
		return result;
	}

	/**
	 * Parses a method declaration statement if it is an instance/global
	 * authorization method; otherwise {@code null}.
	 */
	private static @Nullable MethodDeclaration parseAuthorizationDeclaration(ShallowEntity declaration) {
		// Only the declaration's own start tokens are examined, which covers the METHODS statement
		// itself.
		List<IToken> tokens = declaration.ownStartTokens();
		EAuthorizationKind kind = detectAuthorizationKind(tokens);
		if (kind == null) {
			return null;
		}

		String methodName = methodNameFrom(tokens);
		String forEntityName = entityNameAfterAuthorization(tokens);
		String resultParameterName = findResultParameterName(tokens);
		// Any one of the three missing parts drops the declaration entirely, so no handler is
		// created for it.
		if (methodName == null || forEntityName == null || resultParameterName == null) {
			return null;
		}

		// Only the entity name is lowercased here. The method name and the result parameter are
		// kept as written because later matching ignores case.
		return new MethodDeclaration(methodName, forEntityName.toLowerCase(), kind, resultParameterName);
	}

	/**
	 * Detects whether the declaration tokens contain a {@code for instance
	 * authorization} or {@code for global authorization} clause.
	 */
	private static @Nullable EAuthorizationKind detectAuthorizationKind(List<IToken> tokens) {
		// The bound i + 2 < size guarantees three tokens remain for each comparison. The first
		// position that matches wins, and at a given position "instance" is tested before
		// "global". For example, "methods get_auth for instance authorization ..." matches at i =
		// 2 and returns INSTANCE.
		for (int i = 0; i + 2 < tokens.size(); i++) {
			if (TokenStreamTextUtils.hasSequence(tokens, i, false, "for", "instance", "authorization")) {
				return EAuthorizationKind.INSTANCE;
			}
			if (TokenStreamTextUtils.hasSequence(tokens, i, false, "for", "global", "authorization")) {
				return EAuthorizationKind.GLOBAL;
			}
		}
		return null;
	}

	/** Extracts the method name from the leading tokens of the declaration. */
	private static @Nullable String methodNameFrom(List<IToken> tokens) {
		// At least the keyword and the name token are needed.
		if (tokens.size() < 2) {
			return null;
		}
		ETokenType firstType = tokens.get(0).getType();
		if (firstType != ETokenType.METHODS && firstType != ETokenType.CLASS_METHODS) {
			return null;
		}
		IToken nameToken = tokens.get(1);
		// The second token must be an identifier; otherwise no name is returned and the
		// declaration is dropped.
		return nameToken.getType() == ETokenType.IDENTIFIER ? nameToken.getText() : null;
	}

	/** Extracts the entity name from the first {@code for <entity> result} sequence. */
	private static @Nullable String entityNameAfterAuthorization(List<IToken> tokens) {
		// The match is by token type, and the returned index points at FOR, so index + 1 is the
		// entity. For example, "... for travel result result" yields "travel".
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(), ETokenType.FOR,
				ETokenType.IDENTIFIER, ETokenType.RESULT);
		return index == -1 ? null : tokens.get(index + 1).getText();
	}

	/** Extracts the name of the result parameter following {@code result}. */
	private static @Nullable String findResultParameterName(List<IToken> tokens) {
		// The first RESULT-typed token is taken, and the token after it is the parameter name. The
		// bounds check guards against RESULT being the last token.
		int index = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(), ETokenType.RESULT);
		if (index != -1 && index + 1 < tokens.size()) {
			return tokens.get(index + 1).getText();
		}
		return null;
	}

	/** Finds the implementation of the given method declaration, if any. */
	private static @Nullable MethodImplementation findImplementation(
			Map<String, List<MethodImplementation>> implementationsByClass, String className,
			String methodName) {
		// The class is looked up by lowercased name, methods are compared ignoring case, and the
		// first match wins.
		List<MethodImplementation> implementations = implementationsByClass.get(className.toLowerCase());
		if (implementations == null) {
			return null;
		}
		for (MethodImplementation implementation : implementations) {
			if (implementation.name().equalsIgnoreCase(methodName)) {
				return implementation;
			}
		}
		return null;
	}

	/**
	 * Returns true if some statement of the given implementation body starts with
	 * the result parameter name (or a component of it), or contains a token that
	 * matches the parameter name.
	 */
	private static boolean bodyWritesTo(ShallowEntity methodEntity, String parameterName) {
		// A statement counts if its first token equals the parameter name or starts with "name-"
		// (a component such as "result-x"). Failing that, any token anywhere in the statement
		// equal to the name also counts, so a statement that only reads the parameter also returns
		// true.
		String name = parameterName.toLowerCase();
		for (ShallowEntity statement : ShallowEntityTraversalUtils.selectEntities(methodEntity.getChildren(),
				e -> e.getType() == EShallowEntityType.STATEMENT)) {
			List<IToken> tokens = statement.ownStartTokens();
			if (tokens.isEmpty()) {
				continue;
			}
			String firstText = tokens.get(0).getText().toLowerCase();
			if (firstText.equals(name) || firstText.startsWith(name + "-")) {
				return true;
			}
			for (IToken token : tokens) {
				if (token.getText().equalsIgnoreCase(parameterName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stored values are rebuilt through the same constructor, so their names are lowercased again.
	 */
	@Override
	public AuthorizationHandler createValue(String uniformPath, String className,
			AuthorizationHandlerInfo info) {
		return new AuthorizationHandler(uniformPath, className, info);
	}
}
