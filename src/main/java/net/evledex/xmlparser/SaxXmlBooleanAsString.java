package net.evledex.xmlparser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Esta opcion se pretende que sea usada en campos tipo Boolean cuando en el XML sea un texto
// que se interprete con el SbUtils.parseBooleanFromString
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface SaxXmlBooleanAsString
{
}
