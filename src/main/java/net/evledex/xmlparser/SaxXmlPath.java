/*
 * Tree of expected XML tags built by reflection before parsing. Each node holds a tag, the class
 * to instantiate, its children by tag and, while parsing, the current object. buildChildren
 * recurses through collection item types and included fields, so the tree mirrors the nested class
 * structure that the handler follows.
 */
package net.evledex.xmlparser;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class SaxXmlPath
{
	public String tagName;
	public Class<? extends SaxXmlParsable> objectClass;
	public final HashMap<String, SaxXmlPath> children = new HashMap<String, SaxXmlPath>();
	public Boolean isCollection = false;
	public SaxXmlParsable object = null;
	public SaxXmlPath parent = null;
	
	public SaxXmlPath(String tagName, Class<? extends SaxXmlParsable> objectClass)
	{
		this.tagName = tagName;
		this.objectClass = objectClass;
	}
	
	public void buildChildren()
	{
		//  Procesar Clase Fields - Los que estan anotados con SaxXmlObject
		if(ArrayList.class.isAssignableFrom(objectClass))
		{
			isCollection = true;
			// COLLECTION: TRUCO PARA LEER LOS TIPOS GENERICS
			// El tipo del elemento se toma del argumento generico de la superclase
			ParameterizedType supertype = (ParameterizedType)objectClass.getGenericSuperclass();
			Type[] t = supertype.getActualTypeArguments();
			if(t.length == 1)
			{
				@SuppressWarnings({ "unchecked" })
				Class<SaxXmlBase> sxb = (Class<SaxXmlBase>)t[0];
				if(sxb != null)
				{
	        		SaxXmlObject xmlObj = sxb.getAnnotation(SaxXmlObject.class);
					if(xmlObj != null)
					{
						SaxXmlPath newPath = addChild(xmlObj.value(), sxb);
						newPath.buildChildren();
					}
				}
			}
		}
		else
		{
			isCollection = false;
			//  Procesar Campos de tipo complejo.
			Field[] classFields = objectClass.getDeclaredFields();
			for(Field field : classFields)
			{
				Class fieldClass = field.getType();
				SaxXmlInclude type = field.getAnnotation(SaxXmlInclude.class);
				
				// The collection check comes first, so a collection field is keyed by its type's
				// tag even if it is also marked SaxXmlInclude. These keys match those SaxXmlBase
				// uses in handleNewChild.
				if (SaxXmlCollectionBase.class.isAssignableFrom(fieldClass))
				{
		    		SaxXmlObject xmlObj = (SaxXmlObject)fieldClass.getAnnotation(SaxXmlObject.class);
				    if(xmlObj!=null && xmlObj.value()!=null)
				    {
						SaxXmlPath newPath = addChild(xmlObj.value(), fieldClass);
						newPath.buildChildren();
				    }
		    	}
				else
				
				if(type!=null)
				{
					SaxXmlTag xmlTag = field.getAnnotation(SaxXmlTag.class);
					if(xmlTag!=null)
					{
						SaxXmlPath newPath = addChild(xmlTag.value(), fieldClass);
						// Recursion ends only where a class has no qualifying fields, so included
						// types must not lead back to a class already on the path.
						newPath.buildChildren();
					}
				}
			}
		}
	}
	
	public SaxXmlPath addChild(String tagName, Class<? extends SaxXmlParsable> objectClass)
	{
		SaxXmlPath newPath = new SaxXmlPath(tagName, objectClass);
		newPath.parent = this;
		// A second child with the same tag replaces the first.
		children.put(newPath.tagName, newPath);
		return newPath;
	}
	
	public SaxXmlPath getChild(String tagName)
	{
		return children.get(tagName);
	}
}
