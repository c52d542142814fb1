/*
 * Fills an object from XML by reflection. On the first parser call, the annotated fields of the
 * runtime class are scanned once into a shared per-class cache. handleXmlElement then converts
 * each inner element's text by the field's type and stores it, and handleNewChild stores finished
 * child objects and collections in their fields. Subclasses override previewAllXmlFields,
 * setValueFromXml and onCollectionSetByXmlParser to take what the automatic mapping leaves to
 * them.
 */
package net.evledex.xmlparser;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.xmlparser.SaxXmlFieldInfo.ClassType;

import org.xml.sax.Attributes;

public class SaxXmlBase implements SaxXmlParsable
{
	/**
	 * Attributes of this object's own start tag, keyed by qualified name and refilled on each
	 * handleXmlRootAttributes call.
	 */
	public final HashMap<String, String> xmlAttributes = new HashMap<String, String>();
	/**
	 * Returning true sends elements with no mapped field to setValueFromXml; the base returns
	 * false, so those elements are dropped.
	 */
	protected Boolean previewAllXmlFields()
	{
		return false;
	}
	
	@Override
	public void handleNewChild(String childName, Object childValue)
	{
		// Lazy cache setup, so no init call is needed before the parser first reaches this object.
		initXmlFields();
		SaxXmlFieldInfoMapContainer fields = mFieldsInfo.get(getClass());
		if(fields != null)
		{
			// The child name is tried as a collection field and then as an included child field.
			// Reflection failures are swallowed, leaving the field as it was.
			SaxXmlFieldInfo fieldInfo = fields.mXmlCollections.get(childName);
			if(fieldInfo != null)
			{
				try {
					fieldInfo.field.set(this, childValue);
					// Runs only after a successful set, so the hook sees the collection already
					// stored.
					onCollectionSetByXmlParser(childName, childValue);
				}
				catch(IllegalArgumentException e) { }
				catch(IllegalAccessException e) { }
			}
			fieldInfo = fields.mXmlChildObjects.get(childName);
			if(fieldInfo != null)
			{
				try {
					fieldInfo.field.set(this, childValue);
				}
				catch(IllegalArgumentException e) { }
				catch(IllegalAccessException e) { }
			}
		}
	}
	
	@Override
	public void handleXmlRootAttributes(Attributes attributes)
	{
		// Default implementation = save in xmlAttributes
		xmlAttributes.clear();
		try {
	        int len = attributes.getLength();
	        for (int i = 0; i < len; i++)
	        {
	            String name = attributes.getQName(i);
	            String value = attributes.getValue(i);
	            xmlAttributes.put(name, value);
	        }	
		}
		catch(Exception e) {
			
		}
    }
	
	/**
	 * Empty by default; the handler passes the text read so far right after this object's own
	 * start tag.
	 */
	@Override
	public void handleXmlRootElement(String tagName, String value)
	{
	}
	
	/**
	 * Called after this object's end tag, once the parent has already received it through
	 * handleNewChild.
	 */
	@Override
	public void handleXmlReadComplete()
	{
	}
		
	// Cache por clase de los campos anotados, inspeccionados por reflexion
	private static HashMap<Class,SaxXmlFieldInfoMapContainer> mFieldsInfo = new HashMap<Class,SaxXmlFieldInfoMapContainer>();

	/**
	 * Fills the cache for getClass() at most once. Only fields declared on the runtime class
	 * itself are scanned, not inherited ones.
	 */
	private void initXmlFields()
	{
		if(!mFieldsInfo.containsKey(getClass()))
		{
			Log.i("initXmlFields", this.getClass().getName());
		
			SaxXmlFieldInfoMapContainer fields = new SaxXmlFieldInfoMapContainer();
			mFieldsInfo.put(this.getClass(), fields);
			Field[] classFields = this.getClass().getDeclaredFields();
			for (Field field : classFields)
			{
			    SaxXmlTag xmlTag = field.getAnnotation(SaxXmlTag.class);
			    // Every SaxXmlTag field is keyed by its tag, and the SaxXmlFieldInfo constructor
			    // picks its ClassType from the declared field type.
			    if(xmlTag!=null && xmlTag.value()!=null)
			    {
				    SaxXmlFieldInfo finfo = new SaxXmlFieldInfo(field, xmlTag.value(), field.getType());
					fields.mXmlFields.put(xmlTag.value(), finfo);
					
					// Only date, integer and boolean fields read extra annotations. Any other
					// type, string and double included, becomes isCustomHandler when marked
					// SaxXmlCustomHandler.
					switch(finfo.isType)
					{
						case isDate:
							// En el caso de formato TIEMPO busca el annotation con formato
							SaxXmlDateFormat xmlDateFormat = field.getAnnotation(SaxXmlDateFormat.class);
							if(xmlDateFormat!=null && xmlDateFormat.value() != null)
							{
								finfo.dateFormat = xmlDateFormat.value();
							}
							break;
						case isInteger:
							// En el caso de entero busca el valor por defecto
							SaxXmlIntDefault xmlIntDefault = field.getAnnotation(SaxXmlIntDefault.class);
							if(xmlIntDefault!=null)
							{
								finfo.intDefVal = xmlIntDefault.value();
							}
							break;
						case isBoolean:
							// En el caso de bool comprueba si viene como entero o como texto
							SaxXmlBooleanAsInt xmlBooleanAsInt = field.getAnnotation(SaxXmlBooleanAsInt.class);
							// handleXmlElement checks the integer flag first, so it wins if both
							// are present; with neither flag the element does not change the
							// field.
							if(xmlBooleanAsInt!=null) finfo.isBooleanAsInt = true;

							SaxXmlBooleanAsString xmlBooleanAsString = field.getAnnotation(SaxXmlBooleanAsString.class);
							if(xmlBooleanAsString != null) finfo.isBooleanAsString = true;
							break;
						default:
							// En el caso de otros, comprueba que se haga particular
							SaxXmlCustomHandler xmlCustomHandler = field.getAnnotation(SaxXmlCustomHandler.class);
							if(xmlCustomHandler!=null)
							{
								finfo.isType = ClassType.isCustomHandler;
							}
							break;
					}
			    }
			    // Keyed by the collection type's tag, the same key SaxXmlPath gives that level, so
			    // the handler's end-tag name finds it in handleNewChild.
			    SaxXmlObject xmlObj = field.getType().getAnnotation(SaxXmlObject.class);
			    if(xmlObj!=null && xmlObj.value()!=null)
			    {
			    	if (SaxXmlCollectionBase.class.isAssignableFrom(field.getType()))
			    	{
						SaxXmlFieldInfo finfo = new SaxXmlFieldInfo(field, xmlObj.value(), field.getType());
						fields.mXmlCollections.put(xmlObj.value(), finfo);
			    	}
			    }
				SaxXmlInclude xmlInclude = field.getAnnotation(SaxXmlInclude.class);
			    if(xmlInclude !=null)
			    {
			    	SaxXmlTag tag = field.getAnnotation(SaxXmlTag.class);
			    	if(tag != null)
			    	{
					    SaxXmlFieldInfo finfo = new SaxXmlFieldInfo(field, tag.value(), field.getType());
						fields.mXmlChildObjects.put(tag.value(), finfo);
			    	}
			    }
			}
		}
	}
	
	@Override
	public void handleXmlElement(String element, String value)
	{
		initXmlFields();
		SaxXmlFieldInfoMapContainer fields = mFieldsInfo.get(getClass());
		if(fields != null)
		{
			// Example: a double field tagged price and the text 12.5 lead to SbUtils.parseDouble
			// with "12.5" and 0.0, and the result is stored. value is null when the element had no
			// text.
			SaxXmlFieldInfo finfo = fields.mXmlFields.get(element);
			if(finfo != null)
			{
				try {
					// STRING
					if(finfo.isType == ClassType.isString)
					{
						finfo.field.set(this, value);
					}
					// INTEGER
					else if(finfo.isType == ClassType.isInteger)
					{
						// intDefVal is 0 unless SaxXmlIntDefault set it, and is passed as the
						// fallback argument.
						int v = SbUtils.parseInteger(value, finfo.intDefVal);
						finfo.field.set(this, v);
					}
					// DOUBLE
					else if(finfo.isType == ClassType.isDouble)
					{
						double d = SbUtils.parseDouble(value, finfo.doubleDefVal);
						finfo.field.set(this, d);
					}
					// DATE
					else if(finfo.isType == ClassType.isDate)
					{
						// dateFormat is yyyyMMddHHmmss unless the field carries SaxXmlDateFormat.
						Date d = SbUtils.parseDate(value, finfo.dateFormat);
						finfo.field.set(this, d);
					}
					// BOOLEAN
					else if(finfo.isType == ClassType.isBoolean)
					{
						if(finfo.isBooleanAsInt)
						{
							Boolean b = SbUtils.parseBooleanFromInteger(value, false);
							finfo.field.set(this, b);
						}
						else if(finfo.isBooleanAsString)
						{
							Boolean b = SbUtils.parseBooleanFromString(value, "true", false);
							finfo.field.set(this, b);
						}
					}
					// CUSTOM HANDLER
					else if(finfo.isType == ClassType.isCustomHandler)
					{
						setValueFromXml(element, value);
					}
				}
				catch(IllegalArgumentException e) { }
				catch(IllegalAccessException e) { }
			}
			// Si no tiene un campo definido para el elemento
			// y Debe previsualizar todos los elementos, devolverlo por si el reader quiere procesarlo
			else if(previewAllXmlFields())
			{
				setValueFromXml(element, value);
			}
		}
	}
	
	
	// Se llama en estos casos:
	// 1) El campo es tipo custom
	// 2) El elemento no tiene campo definido y previewAllXmlFields() devuelve true
	public void setValueFromXml(String element, String value) { }
	// Se llama tras asignar un collection leido del XML a su campo
	public void onCollectionSetByXmlParser(String childName, Object childValue) { }
}
