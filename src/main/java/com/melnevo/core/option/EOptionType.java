package com.melnevo.core.option;

/** The level an {@link Option} is configured at. */
public enum EOptionType {

	/** Configured per project. */
	PROJECT
}
