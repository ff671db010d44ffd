/*
 * Extracts from ABAP CDS access control files each "identifier { grant select on identifier"
 * header and records one AccessControlObject per match, keyed by the lowercased name of the view
 * it protects. For each header, extract bounds the grant block by its matching closing brace, or
 * by the end of the tokens if none is found. It records whether a WHERE token occurs in that block
 * and which entity an "inheriting conditions from entity" clause names there. The constructor
 * lowercases all names, and createValue reuses it, so rebuilt values match freshly extracted ones.
 */
package eu.galriro.check.abap_cds;

import static eu.galriro.check.framework.scanner.ETokenType.ENTITY;
import static eu.galriro.check.framework.scanner.ETokenType.FROM;
import static eu.galriro.check.framework.scanner.ETokenType.GRANT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.ON;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.SELECT;
import static eu.galriro.check.framework.scanner.ETokenType.WHERE;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.conqat.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** Global extraction phase that extracts access control objects in ABAP CDS files. */
public class AccessControlPhase
		implements
		IGlobalExtractionPhase<AccessControlPhase.AccessControlObject, AccessControlPhase.AccessControlInfo> {

	/** Information about an access control object. */
	@IndexValueClass
	public static record AccessControlInfo(String objectName, boolean hasWhereCondition,
			@Nullable String inheritingEntityName) implements Serializable {
		private static final long serialVersionUID = 1L;

		/** Returns true if inheriting is specified in the access control object. */
		public boolean hasInheriting() {
			// A non-null inheriting entity name is the only signal that inheritance was specified.
			return inheritingEntityName != null;
		}
	}

	/** Represents an access control object to a CDS view. */
	@IndexValueClass
	public static class AccessControlObject implements IExtractedValue<AccessControlInfo> {

		private final String uniformPath;
		private final String usedView;
		private final AccessControlInfo info;

		/**
		 * Lowercases the view name, the object name and, if present, the inheriting entity name; a
		 * null inheriting name stays null.
		 */
		private AccessControlObject(String path, String usedView, AccessControlInfo info) {
			this.uniformPath = path;
			this.usedView = usedView.toLowerCase();
			this.info = new AccessControlInfo(
					info.objectName().toLowerCase(),
					info.hasWhereCondition(),
					info.inheritingEntityName() != null ? info.inheritingEntityName().toLowerCase() : null);
		}

		public String getUniformPath() {
			return uniformPath;
		}

		public String getValue() {
			return usedView;
		}

		@Override
		public AccessControlInfo getAdditionalInformation() {
			return info;
		}

		public String getObjectName() {
			return info.objectName();
		}

		public boolean hasWhereCondition() {
			return info.hasWhereCondition();
		}

		public boolean hasInheriting() {
			return info.hasInheriting();
		}

		public @Nullable String getInheritingEntityName() {
			return info.inheritingEntityName();
		}
	}

	@Override
	public AccessControlObject createValue(String uniformPath, String view, AccessControlInfo info) {
		return new AccessControlObject(uniformPath, view, info);
	}

	public EnumSet<ECheckParameter> getRequiredContextParameters() {
		return EnumSet.of(ECheckParameter.ABSTRACT_SYNTAX_TREE);
	}

	public List<AccessControlObject> extract(ITokenElementContext fileContext) throws CheckException {
		// The file-type check happens before any tokens are read, so other ABAP CDS files yield
		// nothing.
		if (!AbapCdsCheckUtils.isAbapCdsAccessControlObject(fileContext)) {
			return Collections.emptyList();
		}

		List<IToken> tokenList = fileContext.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
		List<AccessControlObject> accessControlObjects = new ArrayList<AccessControlObject>();

		// ID LBRACE GRANT SELECT ON ID
		List<Integer> accessControlIndices = TokenStreamUtils.firstTokenOfTypeSequences(tokenList, 0, IDENTIFIER, LBRACE,
				GRANT, SELECT, ON, IDENTIFIER);
		// Each index is the start of a header match, so offset 0 is the object name, offset 5 the
		// view name and offset 6 the first token after the header.
		for (int accessControlIndex : accessControlIndices) {
			String objectName = tokenList.get(accessControlIndex).getText();
			String viewName = tokenList.get(accessControlIndex + 5).getText();
			// retrieve the matching closing brace of the "grant ..." info
			int closingBraceIndex = TokenStreamUtils.findMatchingClosingToken(tokenList, accessControlIndex + 2, LBRACE,
					RBRACE);
			// With no matching brace, the WHERE and inheriting searches run to the end of the
			// file's tokens.
			if (closingBraceIndex == -1) {
				closingBraceIndex = tokenList.size();
			}

			// find "WHERE" in "grant ... { ...?" section
			boolean hasWhere = TokenStreamUtils.contains(tokenList, accessControlIndex + 6,
					closingBraceIndex, WHERE);

			// The sublist ends before the closing brace, so only tokens of this grant block are
			// searched.
			String inheritingEntityName = findInheritingEntityName(
					tokenList.subList(accessControlIndex + 6, closingBraceIndex));

			accessControlObjects.add(new AccessControlObject(fileContext.getUniformPath(),
					viewName, new AccessControlInfo(objectName, hasWhere, inheritingEntityName)));
		}

		return accessControlObjects;
	}

	/** Returns null if no inheriting information could be found **/
	private static @Nullable String findInheritingEntityName(List<IToken> tokens) {
		// inheriting conditions from entity <name>
		int inheritingIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokens.size(), IDENTIFIER, IDENTIFIER,
				FROM, ENTITY, IDENTIFIER);
		// Only the first match of the type pattern IDENTIFIER IDENTIFIER FROM ENTITY IDENTIFIER is
		// checked, and its first two words must be "inheriting conditions" in any case. For
		// example, "inheriting conditions from entity ZI_Travel" returns "ZI_Travel" from offset
		// 4.
		if (inheritingIndex != -1) {
			if (tokens.get(inheritingIndex).getText().equalsIgnoreCase("inheriting")
					&& tokens.get(inheritingIndex + 1).getText().equalsIgnoreCase("conditions")) {
				return tokens.get(inheritingIndex + 4).getText();
			}
		}
		return null;
	}

	/**
	 * Only ABAP CDS files are handed to this phase.
	 */
	public EnumSet<ELanguage> getLanguages() {
		return EnumSet.of(ELanguage.ABAP_CDS);
	}

	public boolean needsAccessByValue() {
		return true;
	}
}
