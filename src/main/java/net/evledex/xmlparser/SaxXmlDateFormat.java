/*
 * Gives the pattern for parsing a Date field's element text in place of yyyyMMddHHmmss.
 */
package net.evledex.xmlparser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface SaxXmlDateFormat
{
	String value();
}
