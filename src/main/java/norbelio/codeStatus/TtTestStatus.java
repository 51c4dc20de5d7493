package norbelio.codeStatus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the test(s) that cover a class, read by reflection by the code status report.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TtTestStatus
{
	/**
	 * Required: there is no default, so every annotated class must name at least one test.
	 */
	String value();
}
