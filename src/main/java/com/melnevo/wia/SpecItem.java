package com.melnevo.wia;

import java.util.List;
import java.util.Map;

/**
 * A specification item (requirement, epic, test case, ...) of a tracker: an issue with a type and links to other
 * items.
 */
public class SpecItem extends MelnevoIssue {

	/** The readable name of the type, e.g. "Requirement". */
	private final String type;

	/** The abbreviation of the type, e.g. "REQ". */
	private final String typeAbbreviation;

	/** The links to other items. */
	private final List<Link> links;

	/** Constructor. */
	public SpecItem(MelnevoIssueId id, String subject, boolean closed, Map<String, String> fields, String type,
			String typeAbbreviation, List<Link> links) {
		// The fields are copied in MelnevoIssue's constructor.
		super(id, subject, closed, fields);
		this.type = type;
		this.typeAbbreviation = typeAbbreviation;
		// The links are copied into an unmodifiable list; a null list or a null link fails here.
		this.links = List.copyOf(links);
	}

	/** Returns the readable name of the type. */
	public String getHumanReadableType() {
		return type;
	}

	/** Returns the abbreviation of the type. */
	public String getTypeAbbreviation() {
		return typeAbbreviation;
	}

	/** Returns the links to other items. */
	public List<Link> getLinks() {
		return links;
	}

	/**
	 * A link to another item.
	 *
	 * @param relation
	 *            the relation type, e.g. "Verifies"
	 * @param targetType
	 *            the readable type name of the linked item
	 * @param targetTypeAbbreviation
	 *            the type abbreviation of the linked item
	 */
	public record Link(String relation, String targetType, String targetTypeAbbreviation) {
	}
}
