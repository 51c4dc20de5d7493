package norbelio.codeStatus;

/**
 * How far a class has come, as shown by the code status report (norbelio.util.CodeStatusReport).
 */
public enum TtStatus
{
	/** Written, not yet checked. */
	DRAFT("orange", "draft"),
	/** Passed a first check. */
	PASS1("green", "pass 1");

	/**
	 * Declaration order is the order of progress, DRAFT before PASS1, and ordinal() and compareTo
	 * follow it.
	 */
	private final String color;
	private final String description;

	TtStatus(String color, String description)
	{
		this.color = color;
		this.description = description;
	}

	/** The colour the report shows the status in. */
	public String getColor()
	{
		return color;
	}

	/** The words the report shows for the status. */
	public String getDescription()
	{
		return description;
	}
}
