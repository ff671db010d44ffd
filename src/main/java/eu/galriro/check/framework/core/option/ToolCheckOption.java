package eu.galriro.check.framework.core.option;

import java.util.Comparator;

/**
 * An option of a check of an external analysis tool, as listed in a tool's check option TSV file. Options are ordered
 * by check id and then option id.
 */
public class ToolCheckOption implements Comparable<ToolCheckOption> {

	/** Orders by check id, then option id. */
	private static final Comparator<ToolCheckOption> ORDER = Comparator
			.comparing((ToolCheckOption option) -> option.checkId).thenComparing(option -> option.optionId);

	/** The id of the tool's check the option belongs to. */
	public final String checkId;

	/** The id of the option within the check. */
	public final String optionId;

	/** The readable name of the option. */
	private final String readableName;

	/** The description of the option. */
	private final String description;

	/** The type of the option's value. */
	public final EToolCheckOptionType type;

	/** The default value, or {@code null} if there is none. */
	private final String defaultValue;

	/** Constructor. */
	public ToolCheckOption(String checkId, String optionId, String readableName, String description,
			EToolCheckOptionType type, String defaultValue) {
		// No value is checked. compareTo compares checkId and then optionId as Strings, so both
		// must be non-null for sorted options. defaultValue may be null.
		this.checkId = checkId;
		this.optionId = optionId;
		this.readableName = readableName;
		this.description = description;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	/** Returns the readable name of the option. */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the description of the option. */
	public String getDescription() {
		return description;
	}

	/** Returns the default value, or {@code null} if there is none. */
	public String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public int compareTo(ToolCheckOption other) {
		// Two options with equal check id and option id compare as 0. equals and hashCode are not
		// overridden, so a TreeSet keeps one of them while a HashSet keeps both.
		return ORDER.compare(this, other);
	}
}
