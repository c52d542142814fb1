package net.evledex.xmlparser;

import java.lang.reflect.Field;
import java.util.Date;

public class SaxXmlFieldInfo
{
	public enum ClassType {
		isUnknown,
		isString,
		isInteger,
		isDouble,
		isDate,
		isBoolean,
		isCustomHandler
	}

	public Field field = null;
	public String xmlTag = null;
	public Class type = null;
	/**
	 * isUnknown fields are never assigned from element text.
	 */
	public ClassType isType = ClassType.isUnknown;
	/**
	 * Pattern used for Date fields that have no SaxXmlDateFormat.
	 */
	public String dateFormat = "yyyyMMddHHmmss";
	public Boolean isBooleanAsInt = false; // Para cuando viniendo de un xml el boolean es un entero
	public Boolean isBooleanAsString = false; // Para cuando viniendo de un xml el boolean es un texto
	public Integer intDefVal = 0; // En caso de que el valor en el xml no sea entero; Aqui se carga para dar un valor por defecto (-1 por ejemplo) en caso de error de parseo
	public Double doubleDefVal = 0.0d; // En caso de que el valor en el xml no sea doble; Aqui se carga para dar un valor por defecto (-1 por ejemplo) en caso de error de parseo
	
	public SaxXmlFieldInfo()
	{
		this.field = null;
		this.xmlTag = null;
		this.type = null;

	}
	/**
	 * Derives isType from the declared type. Primitive boolean is not listed and maps to
	 * isUnknown, so only Boolean fields are parsed as booleans.
	 */
	public SaxXmlFieldInfo(Field field, String xmlTag, Class type)
	{
		this.field = field;
		this.xmlTag = xmlTag;
		this.type = type;
		
		if(this.type.equals(String.class)) isType = ClassType.isString;
		else if(this.type.equals(int.class)) isType = ClassType.isInteger;
		else if(this.type.equals(Integer.class)) isType = ClassType.isInteger;
		else if(this.type.equals(double.class)) isType = ClassType.isDouble;
		else if(this.type.equals(Double.class)) isType = ClassType.isDouble;
		else if(this.type.equals(Date.class)) isType = ClassType.isDate;
		else if(this.type.equals(Boolean.class)) isType = ClassType.isBoolean;
		else isType = ClassType.isUnknown;
	}
}
