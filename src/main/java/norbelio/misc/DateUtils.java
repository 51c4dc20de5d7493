/*
 * Static date helpers built on java.util.Calendar and SimpleDateFormat: shifting a date by a
 * calendar field, finding month bounds, formatting and parsing strings, turning a RANGE_ constant
 * into a from and to date, reordering the fields of a date string and measuring the minutes
 * between two timestamps. Each method builds its own Calendar or formatter in the default time
 * zone and locale, so the methods share no state and can be called in any order. getFromDate and
 * getToDate are meant to be called with the same RANGE_ value to bound one period.
 */
package norbelio.misc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class  DateUtils
{


	/**
	 * YEAR, MONTH, WEEK and DAY are Calendar field numbers meant as the fieldType of add; WEEK is
	 * WEEK_OF_MONTH, which add moves by whole weeks.
	 */
	public static final int	YEAR = Calendar.YEAR;
	public static final int	MONTH = Calendar.MONTH;
	public static final int	WEEK = Calendar.WEEK_OF_MONTH;
	public static final int	DAY = Calendar.DAY_OF_MONTH;

	/**
	 * Period selectors read by getFromDate and getToDate; a value not listed here gives null from
	 * both, as RANGE_ALL does.
	 */
	public static final int	RANGE_ALL = 1;
	public static final int	RANGE_TODAY = 2;
	public static final int	RANGE_YTD = 3;
	public static final int	RANGE_MTD = 4;
	public static final int	RANGE_WTD = 5;
	public static final int	RANGE_LAST3 = 6;
	public static final int	RANGE_LAST6 = 7;
	public static final int	RANGE_LAST9 = 8;
	public static final int	RANGE_LAST12 = 9;


	/**
	 * Calendar.add carries over into larger fields and clamps the day, so adding 1 MONTH to the
	 * 31st of a month followed by a 30-day month gives the 30th, and a negative rollAmt moves
	 * backwards.
	 */
	public static Date add(Date date, int fieldType, int rollAmt)
	{
		GregorianCalendar		cal;
		cal = (GregorianCalendar)Calendar.getInstance();
		cal.setTime(date);
		cal.add(fieldType, rollAmt);
		return cal.getTime();
	}
	
	public static Date currentMonthEndDate()
	{
		Calendar cal = Calendar.getInstance();
		// set(year, month, day) changes only the date, so the result keeps the current time of
		// day; getActualMaximum gives 28 to 31 depending on the current month.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DATE));
		return cal.getTime();
	}
	
	public static Date currentMonthStartDate()
	{
		Calendar cal = Calendar.getInstance();
		// As in currentMonthEndDate, the time of day is kept and only the day becomes 1.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
		return cal.getTime();
	}

	public static String dateToString(Date date)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		return df.format(date);
	}
	
	public static String dateToStringWithTime(Date date)
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
		return df.format(date);
	}

	public static String dateToString(Date date, String format)
	{
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(date);
	}

	/**
	 * The formatter is lenient by default, so out-of-range fields roll over instead of failing,
	 * e.g. day 30 of month 02 lands in March; text that doesn't match the pattern throws
	 * ParseException, passed on as the declared Exception.
	 */
	public static Date stringToDate(String date) throws Exception
	{
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date newDate = df.parse(date);
		
		return newDate;
	}
	
	public static Date stringToDate(String date, String format) throws Exception
	{
		SimpleDateFormat df = new SimpleDateFormat(format);
		Date newDate = df.parse(date);
		
		return newDate;
	}

	/**
	 * Returns null for RANGE_ALL or any unknown value, meaning no lower bound; every non-null
	 * result keeps the current time of day, since only date fields are set.
	 */
	public static Date getFromDate(int dateRange)
	{
		Date fromDate = null;
		switch (dateRange)
		{
		case RANGE_ALL:
			break;
		case RANGE_TODAY:
			fromDate = today();
			break;
		case RANGE_YTD:
			Calendar cal = Calendar.getInstance();
			cal.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1);
			fromDate = cal.getTime();
			break;
		case RANGE_MTD:
			fromDate = monthStartDate(today());
			break;
		case RANGE_WTD:
			cal = Calendar.getInstance();
			// Resolves to the first day of the current week as the locale defines it, so it is
			// never after today.
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			fromDate = cal.getTime();
			break;
		// Moves back three months first and then to day 1, so called mid-month in month 4 it gives
		// day 1 of month 1; with getToDate's end of month 3, this spans the three whole months
		// before the current one.
		case RANGE_LAST3:
			GregorianCalendar cal3 = (GregorianCalendar)Calendar.getInstance();
			cal3.add(Calendar.MONTH, -3);
			cal3.set(Calendar.DATE, 1);
			fromDate = cal3.getTime();
			break;
		case RANGE_LAST6:
			GregorianCalendar cal6 = (GregorianCalendar)Calendar.getInstance();
			cal6.add(Calendar.MONTH, -6);
			cal6.set(Calendar.DATE, 1);
			fromDate = cal6.getTime();
			break;
		case RANGE_LAST9:
			GregorianCalendar cal9 = (GregorianCalendar)Calendar.getInstance();
			cal9.add(Calendar.MONTH, -9);
			cal9.set(Calendar.DATE, 1);
			fromDate = cal9.getTime();
			break;
		case RANGE_LAST12:
			GregorianCalendar cal12 = (GregorianCalendar)Calendar.getInstance();
			cal12.add(Calendar.MONTH, -12);
			cal12.set(Calendar.DATE, 1);
			fromDate = cal12.getTime();
			break;
		}
			
		return fromDate;
	}

	/**
	 * Today for the to-date ranges; for the LASTn ranges, the last day of the previous month, so
	 * the current month is left out. RANGE_ALL and unknown values give null.
	 */
	public static Date getToDate(int dateRange)
	{
		Date toDate = null;
		switch (dateRange)
		{
		case RANGE_TODAY:
		case RANGE_YTD:
		case RANGE_MTD:
		case RANGE_WTD:
			toDate = today();
			break;
		case RANGE_LAST3:
		case RANGE_LAST6:
		case RANGE_LAST9:
		case RANGE_LAST12:
			GregorianCalendar cal = (GregorianCalendar)Calendar.getInstance();
			// Steps back a month before taking getActualMaximum, so the day count is that of the
			// previous month, e.g. 28 or 29 when called in month 3.
			cal.add(Calendar.MONTH, -1);
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			toDate = cal.getTime();
			break;
		}
			
		return toDate;
	}
	
	public static Date monthEndDate(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMaximum(Calendar.DATE));
		return cal.getTime();
	}
	
	public static Date monthStartDate(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// getActualMinimum(DATE) is 1 for the Gregorian calendar, so this matches
		// currentMonthStartDate for any given date.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.getActualMinimum(Calendar.DATE));
		return cal.getTime();
	}
	
	public static Date today()
	{
		return Calendar.getInstance().getTime();
	}
	
	/**
	 * Splits strDate on -, / or . into three fields and assigns roles by content, not position:
	 * the first four-character field is the year, the first remaining field of at most two
	 * characters with a value up to 12 is the month, and the next short field is the day. For
	 * fields 25, 12 and a four-digit year, 25 is too large for a month, so 12 becomes the month
	 * and 25 the day. A short field that isn't a number makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static String CDateFormat(String strDate, String strFormat)
	{
		String mo = "";
		String dd = "";
		String yr = "";
		String newDate = "";
		String x = "";
		String y = "";
		String z = "";
		
		strDate = strDate.replace('/','-');
		strDate = strDate.replace('.','-');
		String[] Temp = new String[2] ;
		Temp = NorbelioUtils.split(strDate,"-");
		x = Temp[0];
		y = Temp[1];
		z = Temp[2];
		
		if(x.length() == 4)
		{
			yr = x;
			x = "";
		}
		else if(y.length() == 4)
		{
			yr = y;
			y = "";
		}	
		else if(z.length() == 4)
		{
			yr = z;
			z = "";
		}
		    
		// Fields already claimed are set to the literal "", which the != check recognises by
		// reference, so a claimed field is skipped here and in the day search.
		if(x.length() <= 2 && x != "" && Integer.parseInt(x) <= 12)
		{
			mo = x;
			x = "";
		}
		else if(y.length() <= 2 && y != "" && Integer.parseInt(y) <= 12)
		{
			mo = y;
			y = "";
		}	
		else if(z.length() <= 2 && z != "" && Integer.parseInt(z) <= 12)
		{
			mo = z;
			z = "";
		}
		
		if(x.length() <= 2 && x != "")
		{
			dd = x;
			x = "";
		}
		else if(y.length() <= 2 && y != "")
		{
			dd = y;
			y = "";
		}	
		else if(z.length() <= 2 && z != "")
		{
			dd = z;
			z = "";
		}
		
		// strFormat only picks the order and separator among these fixed patterns; any other value
		// falls back to MM/dd/yyyy. Parts not found stay empty, e.g. with no four-character field
		// the year is blank.
		if ("yyyy-MM-dd".equals(strFormat))
		    {newDate = yr + "-" + mo + "-" + dd;}
		else if ("MM-dd-yyyy".equals(strFormat))
			{newDate = mo + "-" + dd + "-" + yr;}
		else if ("dd-MM-yyyy".equals(strFormat))
		    {newDate = dd + "-" + mo + "-" + yr;}
		else if ("MM-yyyy-dd".equals(strFormat))
		    {newDate = mo + "-" + yr + "-" + dd;}
		else if ("yyyy-dd-MM".equals(strFormat))
		    {newDate = yr + "-" + dd + "-" + mo;}
		else if ("dd-yyyy-MM".equals(strFormat))
		    {newDate = dd + "-" + yr + "-" + mo;}
		else if ("yyyy.MM.dd".equals(strFormat))
		    {newDate = yr + "." + mo + "." + dd;}
		else if ("MM.dd.yyyy".equals(strFormat))
			{newDate = mo + "." + dd + "." + yr;}
		else if ("dd.MM.yyyy".equals(strFormat))
		    {newDate = dd + "." + mo + "." + yr;}
		else if ("MM.yyyy.dd".equals(strFormat))
		    {newDate = mo + "." + yr + "." + dd;}
		else if ("yyyy.dd.MM".equals(strFormat))
		    {newDate = yr + "." + dd + "." + mo;}
		else if ("dd.yyyy.MM".equals(strFormat))
		    {newDate = dd + "." + yr + "." + mo;}
		else if ("yyyy/MM/dd".equals(strFormat))
		    {newDate = yr + "/" + mo + "/" + dd;}
		else if ("MM/dd/yyyy".equals(strFormat))
			{newDate = mo + "/" + dd + "/" + yr;}	
		else if ("dd/MM/yyyy".equals(strFormat))
		    {newDate = dd + "/" + mo + "/" + yr;}
		else if ("MM/yyyy/dd".equals(strFormat))
		    {newDate = mo + "/" + yr + "/" + dd;}
		else if ("yyyy/dd/MM".equals(strFormat))
		    {newDate = yr + "/" + dd + "/" + mo;}
		else if ("dd/yyyy/MM".equals(strFormat))
		    {newDate = dd + "/" + yr + "/" + mo;}
		else
		    {newDate = mo + "/" + dd + "/" + yr;}
		
		return newDate;
	}

	/**
	 * Formats the current moment with the given SimpleDateFormat pattern; an invalid pattern
	 * throws IllegalArgumentException.
	 */
	public static String currentDate(String format)
	{
		SimpleDateFormat formatter;
		formatter = new SimpleDateFormat(format);
		Date today = new Date();
	    return formatter.format(today);
	}
	
	/*
	 * Function to return the difference between two time stamps in minutes.
	 */
	public static double DateDiffInMinutes(String sD1,String sD2) 
	{
		// Stays 0 if either string fails to parse, so 0 can mean equal stamps or bad input; the
		// result is absolute and fractional, e.g. stamps 90 seconds apart give 1.5.
		double interval = 0;

		//sD1 and sD2 are timestamps in the format yyyy-MM-dd HH:mm:ss
			
		try{
			SimpleDateFormat  df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date d1 = df.parse(sD1);
			Date d2 = df.parse(sD2);
			
			//in milliseconds
			double d1Ms = d1.getTime();
			double d2Ms = d2.getTime();
			
			interval = Math.abs((d1Ms-d2Ms)/(60*1000));
			
		}catch(ParseException ex){
			ex.printStackTrace();
		}
		
		return  interval;
	}
}
