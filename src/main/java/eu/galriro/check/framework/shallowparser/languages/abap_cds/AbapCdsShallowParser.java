package eu.galriro.check.framework.shallowparser.languages.abap_cds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * Shallow parser for ABAP CDS sources. Names are lower-case, since CDS names are case-insensitive. It creates:
 * <ul>
 * <li>META entities for annotations ("@A.b: value", also "@&lt;" after an element), named by the dotted annotation
 * name: "Annotation with value" if a colon and value follow (a single token, a signed number or a bracketed array or
 * object), else "Annotation";</li>
 * <li>METHOD entities for the definitions that start with DEFINE, ANNOTATE or EXTEND, named by the defined (or
 * annotated, extended) object: "View Definition", "View Entity Definition", "Entity Definition" (custom and abstract
 * entities), "Table Function Definition", "Hierarchy Definition", "Access Control Definition" (roles), "Service
 * Definition", "Behavior Definition" ("define behavior for"), "Metadata Extension" (ANNOTATE) and "Extension"
 * (EXTEND). A definition runs over its header, its body in braces and what follows up to a semicolon, the next
 * annotation or definition;</li>
 * <li>ATTRIBUTE entities "Association" for the associations and compositions of a definition's header, named by their
 * alias, as children of the definition;</li>
 * <li>the members of a body as children: annotations, and for views, entities, extensions and metadata extensions
 * ATTRIBUTE entities "Element" named by their (last) name, for other definitions STATEMENT entities (e.g. "grant",
 * "expose", "create", "association") named by their first token, whose own body in braces holds their members;</li>
 * <li>for other top-level statements up to their semicolon META entities "Behavior Definition Implementation Type"
 * for the header of a behavior definition ("managed implementation in class ... unique;"), named by the
 * implementation type, and else STATEMENT entities named by their first token.</li>
 * </ul>
 */
public class AbapCdsShallowParser extends ShallowParserBase {

	/** The words that start a definition. */
	private static final Set<String> DEFINITION_WORDS = Set.of("define", "annotate", "extend");

	/** The words between the start of a definition and the name of the defined object. */
	private static final Set<String> KIND_WORDS = Set.of("root", "view", "entity", "custom", "abstract", "table",
			"function", "role", "service", "behavior", "for", "hierarchy", "transient", "external");

	/** The implementation types that a behavior definition's header starts with. */
	private static final Set<String> IMPLEMENTATION_TYPES = Set.of("managed", "unmanaged", "projection", "abstract",
			"interface");

	/** The words that start an association in the header of a definition. */
	private static final Set<String> ASSOCIATION_WORDS = Set.of("association", "composition");

	/** The subtypes of definitions whose body members are elements. */
	private static final Set<String> ELEMENT_DEFINITIONS = Set.of("View Definition", "View Entity Definition",
			"Entity Definition", "Table Function Definition", "Metadata Extension", "Extension");

	/** Constructor. */
	public AbapCdsShallowParser(List<IToken> tokens) {
		super(tokens);
	}

	/** Parses the tokens and returns the top-level entities. */
	public List<ShallowEntity> parse() {
		List<ShallowEntity> entities = new ArrayList<>();
		// Every branch consumes at least its first token, so the loop always advances, even over
		// tokens it does not understand.
		while (position < tokens.size()) {
			if (is(ETokenType.AT_OPERATOR)) {
				entities.add(parseAnnotation());
			} else if (DEFINITION_WORDS.contains(word(position))) {
				entities.add(parseDefinition());
			} else {
				entities.add(parseStatement());
			}
		}
		return entities;
	}

	/** Parses the annotation at the position. */
	private ShallowEntity parseAnnotation() {
		// The "@" is consumed with the start; an optional "<" after it marks an annotation of the
		// element before it.
		int start = position++;
		consume(ETokenType.LT);
		StringBuilder name = new StringBuilder();
		// Dotted parts are joined in lower case, e.g. "@UI.lineItem: [ ... ]" gives "ui.lineitem".
		// A dot without a word after it ends the name and is left in place.
		while (!word(position).isEmpty()) {
			name.append(word(position++));
			if (!is(ETokenType.DOT) || word(position + 1).isEmpty()) {
				break;
			}
			name.append('.');
			position++;
		}
		if (!consume(ETokenType.COLON)) {
			return entity(EShallowEntityType.META, "Annotation", name.toString(), start, List.of(), true);
		}
		// A bracketed array or object value is skipped as a whole, nested brackets included.
		if (isAt(position, ETokenType.LBRACK, ETokenType.LBRACE)) {
			position = afterMatchingClose(position);
		} else if (isAt(position, ETokenType.MINUS, ETokenType.PLUS)) {
			// A signed number takes the sign and the number; the clamp keeps the position from
			// passing the end.
			position = Math.min(position + 2, tokens.size());
		} else if (position < tokens.size()) {
			position++;
		}
		return entity(EShallowEntityType.META, "Annotation with value", name.toString(), start, List.of(), true);
	}

	/** Parses the definition at the position, which starts with one of the {@link #DEFINITION_WORDS}. */
	private ShallowEntity parseDefinition() {
		int start = position;
		String definitionWord = word(position++);
		Set<String> kinds = new HashSet<>();
		// Kind words may come in any order, and the first other token is the name: "define root
		// view entity ZI_Travel" gives the kinds root, view and entity and the name "zi_travel".
		while (KIND_WORDS.contains(word(position))) {
			kinds.add(word(position++));
		}
		String name = null;
		// The name stays null if the tokens end after the kind words. The position is not moved
		// here; the header loop skips the name.
		if (position < tokens.size()) {
			name = textAt(position).toLowerCase(Locale.ROOT);
		}
		String subtype = definitionSubtype(definitionWord, kinds);
		List<ShallowEntity> children = new ArrayList<>();
		// Only associations at this level become children, because bracket groups in the header
		// are skipped whole.
		while (position < tokens.size() && !isAt(position, ETokenType.LBRACE, ETokenType.SEMICOLON)) {
			if (ASSOCIATION_WORDS.contains(word(position))) {
				children.add(parseAssociation());
			} else {
				skipToken();
			}
		}
		boolean completed = true;
		if (consume(ETokenType.LBRACE)) {
			children.addAll(parseMembers(ELEMENT_DEFINITIONS.contains(subtype)));
			// Only a body without its closing brace makes the definition incomplete; a missing
			// semicolon does not.
			completed = consume(ETokenType.RBRACE);
		}
		// Stopping at an annotation or definition word keeps a definition without a semicolon from
		// swallowing the next one.
		while (position < tokens.size() && !isAt(position, ETokenType.SEMICOLON, ETokenType.AT_OPERATOR)
				&& !DEFINITION_WORDS.contains(word(position))) {
			skipToken();
		}
		consume(ETokenType.SEMICOLON);
		return entity(EShallowEntityType.METHOD, subtype, name, start, children, completed);
	}

	/** Returns the subtype of a definition from the word it starts with and its kind words. */
	private static String definitionSubtype(String definitionWord, Set<String> kinds) {
		if (definitionWord.equals("annotate")) {
			return "Metadata Extension";
		}
		if (definitionWord.equals("extend")) {
			return "Extension";
		}
		// The order matters where kind words combine: "define behavior for" also holds "for",
		// "define view entity" holds both "view" and "entity", and custom or abstract entities
		// fall through to the default.
		if (kinds.contains("behavior")) {
			return "Behavior Definition";
		}
		if (kinds.contains("role")) {
			return "Access Control Definition";
		}
		if (kinds.contains("service")) {
			return "Service Definition";
		}
		if (kinds.contains("view")) {
			return kinds.contains("entity") ? "View Entity Definition" : "View Definition";
		}
		if (kinds.contains("function")) {
			return "Table Function Definition";
		}
		if (kinds.contains("hierarchy")) {
			return "Hierarchy Definition";
		}
		return "Entity Definition";
	}

	/**
	 * Parses the association or composition at the position in a definition's header, up to the next one, the body
	 * or a semicolon.
	 */
	private ShallowEntity parseAssociation() {
		int start = position++;
		String name = null;
		while (position < tokens.size() && !isAt(position, ETokenType.LBRACE, ETokenType.SEMICOLON)
				&& !ASSOCIATION_WORDS.contains(word(position))) {
			// Only the first AS names the association: "association [0..*] to ZI_B as _B on ..."
			// gives "_b". Without AS the name stays null.
			if (name == null && is(ETokenType.AS) && position + 1 < tokens.size()) {
				name = textAt(position + 1).toLowerCase(Locale.ROOT);
			}
			skipToken();
		}
		return entity(EShallowEntityType.ATTRIBUTE, "Association", name, start, List.of(), true);
	}

	/**
	 * Parses the members of a body from the position up to its closing brace or the end; a separator after an
	 * annotation that follows its element belongs to no member.
	 */
	private List<ShallowEntity> parseMembers(boolean elements) {
		List<ShallowEntity> members = new ArrayList<>();
		while (position < tokens.size() && !is(ETokenType.RBRACE)) {
			// Separators between members are dropped; this covers the comma after an "@<"
			// annotation that follows its element.
			if (isAt(position, ETokenType.SEMICOLON, ETokenType.COMMA)) {
				position++;
			} else if (is(ETokenType.AT_OPERATOR)) {
				members.add(parseAnnotation());
			} else {
				members.add(parseMember(elements));
			}
		}
		return members;
	}

	/**
	 * Parses the member at the position up to its separator (semicolon or comma), an annotation after it, the closing
	 * brace of the body, or the end of its own body in braces.
	 */
	private ShallowEntity parseMember(boolean elements) {
		// The first token is always consumed, so parseMembers always advances.
		int start = position++;
		List<ShallowEntity> children = List.of();
		boolean completed = true;
		int nameEnd = -1;
		// An annotation also ends a member, so in "field1 @<EndUserText.label: 'x'," the
		// annotation and its comma are left to parseMembers.
		while (position < tokens.size() && !isAt(position, ETokenType.RBRACE, ETokenType.AT_OPERATOR)) {
			if (isAt(position, ETokenType.SEMICOLON, ETokenType.COMMA)) {
				nameEnd = position++;
				break;
			}
			// A nested body, e.g. "association _Item { create; }", always holds statements,
			// whatever the outer kind; the member ends after its brace and an optional semicolon.
			if (consume(ETokenType.LBRACE)) {
				children = parseMembers(false);
				completed = consume(ETokenType.RBRACE);
				consume(ETokenType.SEMICOLON);
				break;
			}
			skipToken();
		}
		// A member that reaches the end of the tokens without a separator is incomplete.
		completed &= position < tokens.size() || nameEnd >= 0;
		if (!elements) {
			// A member that starts with a non-word, e.g. a literal, gets the subtype "statement".
			return entity(EShallowEntityType.STATEMENT, word(start).isEmpty() ? "statement" : word(start),
					textAt(start), start, children, completed);
		}
		// The last identifier before the separator names the element, so an alias wins:
		// "_Travel.TravelID as TravelId," gives "travelid". Keywords such as "key" and "as" are
		// not identifiers and are passed over.
		return entity(EShallowEntityType.ATTRIBUTE, "Element", lastIdentifier(start, nameEnd < 0 ? position : nameEnd),
				start, children, completed);
	}

	/** Returns the lower-case text of the last identifier from the start index to the (exclusive) end index. */
	private String lastIdentifier(int start, int end) {
		for (int i = end - 1; i >= start; i--) {
			if (isAt(i, ETokenType.IDENTIFIER)) {
				return textAt(i).toLowerCase(Locale.ROOT);
			}
		}
		return null;
	}

	/** Parses a top-level statement other than an annotation or definition, up to its semicolon. */
	private ShallowEntity parseStatement() {
		int start = position++;
		// As with definitions, an annotation or definition word ends a statement that has no
		// semicolon.
		while (position < tokens.size() && !isAt(position, ETokenType.SEMICOLON, ETokenType.AT_OPERATOR)
				&& !DEFINITION_WORDS.contains(word(position))) {
			skipToken();
		}
		boolean completed = consume(ETokenType.SEMICOLON);
		String first = word(start);
		// E.g. "managed implementation in class zbp unique;" becomes a META entity named
		// "managed".
		if (IMPLEMENTATION_TYPES.contains(first)) {
			return entity(EShallowEntityType.META, "Behavior Definition Implementation Type", first, start, List.of(),
					completed);
		}
		return entity(EShallowEntityType.STATEMENT, first.isEmpty() ? "statement" : first, textAt(start), start,
				List.of(), completed);
	}

	/** Moves the position past the token at it, or past the bracket closing it if it is an opening bracket. */
	private void skipToken() {
		// Skipping a bracket group whole keeps the words and semicolons inside it from ending the
		// surrounding construct.
		if (isAt(position, ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE)) {
			position = afterMatchingClose(position);
		} else {
			position++;
		}
	}

	/** Returns the lower-case text of the word (identifier or keyword) at the index, or "" if there is none. */
	private String word(int index) {
		ETokenType type = typeAt(index);
		// Every non-word token gives "", which callers use to end names and to fall back to
		// default subtypes.
		if (type == null || !(type.isIdentifier() || type.isKeyword())) {
			return "";
		}
		return textAt(index).toLowerCase(Locale.ROOT);
	}
}
