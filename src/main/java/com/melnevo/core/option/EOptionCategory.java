package com.melnevo.core.option;

/** The category under which an {@link Option} is shown. */
public enum EOptionCategory {

	/** Options of the portfolio overview. */
	PORTFOLIO
}
