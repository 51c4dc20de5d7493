package norbelio.misc;

/**
 * The mode a field is shown in. getOldMode() gives the older numeric code (900..905) that
 * ServletUiModule.fieldDefinition() takes.
 */
public enum FieldMode
{
	SEARCH(900), LIST(901), EDIT(902), ADD(903), FIELD(904), DISPLAY(905);

	private final int oldMode;

	FieldMode(int oldMode)
	{
		this.oldMode = oldMode;
	}

	public int getOldMode()
	{
		return oldMode;
	}
}
