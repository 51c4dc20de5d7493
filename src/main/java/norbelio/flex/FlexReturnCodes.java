/*
 * Numeric codes; the two login ones fill returnCode in login replies.
 */
package norbelio.flex;

public class FlexReturnCodes
{
	public final static int LOGIN_FAILED = 7000;
	public final static int LOGIN_OK	 = 7001;
	
	public final static int XPC_FOR_FACEBOOK_ONLY	 = 7002;
}
