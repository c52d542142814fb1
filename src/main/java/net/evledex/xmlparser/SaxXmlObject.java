/*
 * Marks a class as an XML object and gives its element tag name, used for roots and collection
 * items.
 */
package net.evledex.xmlparser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
public @interface SaxXmlObject
{
        String value();
}
