package norbelio.misc;

/**
 * The mode a field is shown in. getOldMode() gives the older numeric code (900..905) that
 * ServletUiModule.fieldDefinition() takes.
 */
public enum FieldMode
{
	/**
	 * Each constant carries its ServletUiModule code, e.g. EDIT gives 902.
	 */
	SEARCH(ServletUiModule.MODE_SEARCH), LIST(ServletUiModule.MODE_LIST), EDIT(ServletUiModule.MODE_EDIT),
	ADD(ServletUiModule.MODE_ADD), FIELD(ServletUiModule.MODE_FIELD), DISPLAY(ServletUiModule.MODE_DISPLAY);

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
