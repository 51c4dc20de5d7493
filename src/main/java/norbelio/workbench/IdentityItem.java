package norbelio.workbench;

/**
 * One identity (auto increment) column shown on the identity values tab: its table and column,
 * the next value the table holds now and the value the user asked for.
 */
public class IdentityItem
{
	public String strTableName;
	public String strColumnName;
	/**
	 * intOrigCount is the next value the table holds now; intNewCount is the value asked for.
	 */
	public int intOrigCount;
	public int intNewCount;

	/**
	 * The values are stored as given, with no check between the two counts.
	 */
	public IdentityItem(String strTableName, String strColumnName, int intOrigCount, int intNewCount)
	{
		this.strTableName = strTableName;
		this.strColumnName = strColumnName;
		this.intOrigCount = intOrigCount;
		this.intNewCount = intNewCount;
	}
}
