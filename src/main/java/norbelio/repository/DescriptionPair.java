package norbelio.repository;

/**
 * A value of an entity's key with its description, as shown in selection lists. Pairs sort
 * by description.
 */
public class DescriptionPair implements Comparable<DescriptionPair> {

	private String value;
	private String description;
	private boolean deleted;

	/**
	 * @param deleted the record is pseudo-deleted
	 */
	public DescriptionPair(String value, String description, boolean deleted) {
		this.value = value;
		this.description = description;
		this.deleted = deleted;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	/** Whether the record is pseudo-deleted. */
	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public int compareTo(DescriptionPair other) {
		// Pairs compare case-insensitively by description alone. Two values with the same
		// description compare equal, and a sorted set keeps only one of them. The description must
		// not be null.
		return description.compareToIgnoreCase(other.description);
	}
}
