package com.evnoria.misc;

import com.evnoria.data.XData;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import norbelio.misc.NorbelioConfigFile;
import norbelio.misc.TtConfig;

/**
 * The number of records a select returns when the request does not say (maxRecords below 0).
 * Read from the optional conf/record_limits.conf of the configuration layers:
 * <pre>
 * &lt;recordLimits&gt;&lt;pageSize&gt;100&lt;/pageSize&gt;&lt;/recordLimits&gt;
 * </pre>
 * Without the file, or with 0, selects are not limited.
 */
public class SelectLimitsConfig
{
	static Logger logger = LoggerFactory.getLogger(SelectLimitsConfig.class);

	/**
	 * Null until first loaded; 0 means selects are not limited.
	 */
	private static Long pageSize = null;

	/**
	 * The page size to use for a requested maxRecords that is below 0.
	 */
	public static long getPageSize(long maxRecords)
	{
		// A local copy, so a reload between the check and the return cannot give null.
		Long size = pageSize;
		if (size == null) {
			size = load();
			// Two threads may both load; each stores a value read from the same file.
			pageSize = size;
		}
		return size.longValue();
	}

	/**
	 * Forget the loaded value, so the file is read again.
	 */
	public static void reload()
	{
		pageSize = null;
	}

	private static Long load()
	{
		try {
			NorbelioConfigFile file = TtConfig.findConfigFile("conf", "record_limits.conf");
			if (file == null) {
				return Long.valueOf(0);
			}
			XData config = XData.loadXDataFromFile(file.getPath(), false, true);
			String str = config.getText("/*/pageSize").trim();
			// A value that is not a number throws and ends up as 0 below. That 0 is kept until
			// reload.
			return Long.valueOf(str.equals("") ? 0 : Long.parseLong(str));
		} catch (Exception e) {
			logger.error("Could not read conf/record_limits.conf: " + e);
			return Long.valueOf(0);
		}
	}
}
