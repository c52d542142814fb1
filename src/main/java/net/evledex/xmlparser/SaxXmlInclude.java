package net.evledex.xmlparser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Esta opcion se pretende que sea usada en campos tipo SaxXmlBase
// que se leen como objetos hijos bajo el nombre de su SaxXmlTag
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface SaxXmlInclude
{
}
