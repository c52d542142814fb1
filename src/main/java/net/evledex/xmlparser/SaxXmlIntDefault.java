package net.evledex.xmlparser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Esta opcion se pretende que sea usada en campos tipo int o Integer
// se usa cuando el valor del XML no es posible interpretarlo, se le da el de por defecto
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.FIELD })
public @interface SaxXmlIntDefault
{
	// Value stored when the element text can't be parsed as an integer.
	int value();
}
