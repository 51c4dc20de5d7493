package norbelio.misc;

import com.evnoria.xpc.XpcSecurity;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Date, date-time and time conversion in the formats of the user's session: the credentials
 * values DateFormat, TimestampFormat and TimeFormat (SimpleDateFormat patterns, set at login
 * from conf/date.conf), else yyyy-MM-dd, yyyy-MM-dd HH:mm:ss and HH:mm:ss. DateUtils is the
 * fixed-format twin.
 */
public class DateUtilsSession
{
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
	public static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DEFAULT_TIME_FORMAT = "HH:mm:ss";

	private String dateFormat;
	private String timestampFormat;
	private String timeFormat;

	public DateUtilsSession(HttpServletRequest req, HttpServletResponse res)
	{
		this(XpcSecurity.getSecurityFromSession(req, res, TtConfig.USER_TYPE));
	}

	public DateUtilsSession(XpcSecurity security)
	{
		dateFormat = format(security, "DateFormat", DEFAULT_DATE_FORMAT);
		timestampFormat = format(security, "TimestampFormat", DEFAULT_TIMESTAMP_FORMAT);
		timeFormat = format(security, "TimeFormat", DEFAULT_TIME_FORMAT);
	}

	private static String format(XpcSecurity security, String name, String dflt)
	{
		if (security == null) {
			return dflt;
		}
		String fmt = security.getString(name);
		// A missing or blank value falls back to the default; any other value is trimmed.
		return (fmt == null || fmt.trim().equals("")) ? dflt : fmt.trim();
	}

	/** The date format for the JavaScript calendar (e.g. %Y-%m-%d). */
	public String getJSDateFormat()
	{
		return toJs(dateFormat);
	}

	/** The date-time format for the JavaScript calendar. */
	public String getJSDateTimeFormat()
	{
		return toJs(timestampFormat);
	}

	/** The time format for the JavaScript calendar. */
	public String getJSTimeFormat()
	{
		return toJs(timeFormat);
	}

	/**
	 * A SimpleDateFormat pattern as a calendar (strftime) format.
	 */
	static String toJs(String pattern)
	{
		// Longer patterns go first: "yyyy" before "yy" and "MMM" before "MM", else "yyyy" would
		// become "%y%y". Case keeps MM (month) apart from mm (minute). E.g. "dd/MM/yyyy HH:mm"
		// gives "%d/%m/%Y %H:%M".
		return pattern.replace("yyyy", "%Y").replace("yy", "%y").replace("MMM", "%b").replace("MM", "%m")
				.replace("dd", "%d").replace("HH", "%H").replace("hh", "%I").replace("mm", "%M").replace("ss", "%S")
				.replace("a", "%p");
	}

	public Date stringToDate(String str) throws Exception
	{
		// A new SimpleDateFormat is made for each call, because one instance must not be shared
		// between threads.
		return new SimpleDateFormat(dateFormat).parse(str);
	}

	public Date stringToDateTime(String str) throws Exception
	{
		return new SimpleDateFormat(timestampFormat).parse(str);
	}

	public Date stringToTime(String str) throws Exception
	{
		return new SimpleDateFormat(timeFormat).parse(str);
	}

	public String dateToString(Date date)
	{
		return new SimpleDateFormat(dateFormat).format(date);
	}

	public String datetimeToString(Timestamp ts)
	{
		return new SimpleDateFormat(timestampFormat).format(ts);
	}

	public String timeToString(Date date)
	{
		return new SimpleDateFormat(timeFormat).format(date);
	}
}
