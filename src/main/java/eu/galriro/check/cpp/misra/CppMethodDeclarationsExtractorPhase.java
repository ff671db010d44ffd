package eu.galriro.check.cpp.misra;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageGroups;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;
import eu.galriro.check.framework.util.cpp.CppCheckUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.conqat.engine.commons.findings.location.TextRegionLocation;
import org.conqat.lib.commons.assertion.CCSMAssert;
import org.conqat.lib.commons.collections.CollectionUtils;
import org.conqat.lib.commons.test.IndexValueClass;

/**
 * This phase extracts all method declarations including nested method declarations, e.g.
 * methods that are declared within other method.
 */
public class CppMethodDeclarationsExtractorPhase
		implements IGlobalExtractionPhase<CppMethodDeclarationsExtractorPhase.FunctionDeclaration, CppMethodDeclarationsExtractorPhase.FunctionDeclaration.FunctionDeclarationAdditionalInformation> {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public List<FunctionDeclaration> extract(ITokenElementContext fileContext) throws CheckException {
		List<FunctionDeclaration> externDeclarations = new ArrayList<>();

		// METHOD entities are collected at every depth, so functions nested inside other functions
		// are included.
		List<ShallowEntity> declarations = ShallowEntityTraversalUtils
				.listEntitiesOfType(fileContext.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED),
						EShallowEntityType.METHOD);

		for (ShallowEntity declaration : declarations) {
			// Unnamed methods cannot be stored, because the name is the value used for lookup.
			// Lambdas and block expressions are expected to have no name, so they are skipped
			// silently. Any other unnamed method is logged and skipped.
			if (declaration.getName() == null) {
				if (!Objects.equals(declaration.getSubtype(), "lambda expression")
						&& !Objects.equals(declaration.getSubtype(), "block expression")) {
					LOGGER.warn("Can not store function declaration for function without name "
							+ fileContext.getUniformPath() + ":" + declaration.getStartLine()
							+ ". This function will be invisible to some custom checks.");
				}
				continue;
			}

			// The name check above guarantees that the assertion in the constructor holds.
			externDeclarations.add(new FunctionDeclaration(fileContext.getUniformPath(), declaration));
		}
		return externDeclarations;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean needsAccessByValue() {
		// Returning true requests access to the extracted values by the function name.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	/** {@inheritDoc} */
	@Override
	public EnumSet<ELanguage> getLanguages() {
		return LanguageGroups.C_CPP_AND_MS_CLI;
	}

	/** Returns the tokens of each parameter of the given function. */
	private static ArrayList<ArrayList<IToken>> extractParameters(ShallowEntity entity) {
		ArrayList<ArrayList<IToken>> parameters = new ArrayList<>();
		for (List<IToken> parameter : LanguageFeatureParser.CPP.getSplitParameterTokens(entity)) {
			// Each parameter's token list is copied into an ArrayList because the stored field
			// requires ArrayList, a Serializable type.
			parameters.add(new ArrayList<>(parameter));
		}
		return parameters;
	}

	/** {@inheritDoc} */
	@Override
	public FunctionDeclaration createValue(String uniformPath, String declaredName,
			FunctionDeclaration.FunctionDeclarationAdditionalInformation additionalInformation) {
		// This rebuilds a value from a stored name and its additional information without
		// reparsing any tokens.
		return new FunctionDeclaration(uniformPath, declaredName, additionalInformation);
	}

	/** A function declaration found in a file. */
	@IndexValueClass
	public static class FunctionDeclaration
			implements IExtractedValue<FunctionDeclaration.FunctionDeclarationAdditionalInformation> {
		/** The uniform path this declaration was found in. */
		private final String uniformPath;

		/** The name of the declared function. */
		private final String declaredName;

		/** Additional stored information. */
		private final FunctionDeclarationAdditionalInformation additionalInformation;

		/** Constructor */
		private FunctionDeclaration(String uniformPath, ShallowEntity declaration) {
			this.uniformPath = uniformPath;

			// The same condition is already filtered out in extract, so this assertion only guards
			// any other callers.
			CCSMAssert.isNotNull(declaration.getName(), "Can not store function declaration for function without name "
					+ uniformPath + ":" + declaration.getStartLine());
			this.declaredName = declaration.getName();

			// Two locations are stored: the whole declaration span, and the signature span
			// computed separately.
			this.additionalInformation = new FunctionDeclarationAdditionalInformation(
					extractParameters(declaration),
					new TextRegionLocation(uniformPath, declaration.getStartOffset(), declaration.getEndOffset(),
							declaration.getStartLine(), declaration.getEndLine()),
					CppCheckUtils.extractSignatureLocationFrom(uniformPath, declaration));
		}

		/** Constructor */
		private FunctionDeclaration(String uniformPath, String declaredName,
				FunctionDeclarationAdditionalInformation additionalInformation) {
			this.uniformPath = uniformPath;
			this.declaredName = declaredName;
			this.additionalInformation = additionalInformation;
		}

		/** {@inheritDoc} */
		@Override
		public String getUniformPath() {
			return uniformPath;
		}

		/** Returns the name of the declared function. */
		@Override
		public String getValue() {
			return declaredName;
		}

		@Override
		public FunctionDeclarationAdditionalInformation getAdditionalInformation() {
			return additionalInformation;
		}

		/** Returns the parameters of the declared function. */
		public ArrayList<ArrayList<IToken>> getParameters() {
			return additionalInformation.parameters;
		}

		/** The location of the declaration of the declared function. */
		public TextRegionLocation getLocation() {
			return additionalInformation.location;
		}

		/** The location of the signature declaration of the declared function. */
		public TextRegionLocation getSignatureLocation() {
			return additionalInformation.signatureLocation;
		}

		/** Contains different locations of the stored information. */
		@IndexValueClass
		public static final class FunctionDeclarationAdditionalInformation implements Serializable {

			/** Serialization version. */
			private static final long serialVersionUID = 1L;

			/** Function parameters. */
			private final ArrayList<ArrayList<IToken>> parameters;

			/** Contains the location of the declaration. */
			private final TextRegionLocation location;

			/** Contains the location of the signature of the declaration. */
			private final TextRegionLocation signatureLocation;

			/** Constructor. */
			private FunctionDeclarationAdditionalInformation(ArrayList<ArrayList<IToken>> parameters,
					TextRegionLocation location, TextRegionLocation signatureLocation) {
				this.parameters = parameters;
				this.location = location;
				this.signatureLocation = signatureLocation;
			}
		}
	}

	/** Returns the location spanned by the tokens of the given (non-empty) parameter. */
	public static TextRegionLocation getLocationOfParameter(String uniformPath,
			List<IToken> parameter) {
		// An empty parameter gives a null last element, which is rejected here before get(0) could
		// throw.
		IToken last = CollectionUtils.getLast(parameter);
		Preconditions.checkArgument(last != null, "Parameters is not allowed to be empty.");

		int startOffset;
		int endOffset;
		int startLine;
		int endLine;

		startOffset = parameter.get(0).getOffset();
		// The end offset is the last token's end offset, so the region includes the whole last
		// token.
		endOffset = last.getEndOffset();
		// One is added because token line numbers are 0-based while the location expects 1-based
		// lines, e.g. token line 4 becomes line 5.
		startLine = parameter.get(0).getLineNumber() + 1;
		endLine = last.getLineNumber() + 1;
		return new TextRegionLocation(uniformPath, startOffset, endOffset,
				startLine, endLine);
	}
}
