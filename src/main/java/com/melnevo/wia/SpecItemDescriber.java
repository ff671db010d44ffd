package com.melnevo.wia;

/** Describes the fields of {@link SpecItem}s, which add their "Type". */
public class SpecItemDescriber extends WorkItemDescriberBase<SpecItem> {

	/** Constructor. */
	public SpecItemDescriber() {
		// The base constructor runs first, so the keys come in the order "Subject", "Type".
		addField("Type", SpecItem::getHumanReadableType);
	}
}
