package norbelio.misc;

/**
 * The code of a report that names a plugin (XMLReportHelper.getPluggin creates it by class name
 * from the report's configuration).
 */
public interface XMLReportPluggin
{
}
