/*
 * Marks a field whose element text goes to setValueFromXml instead of being converted by type.
 */
package net.evledex.xmlparser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface SaxXmlCustomHandler
{
}
