/*
 * Holds a default text plus a map from language code to translated text. The object is filled
 * either through its base class's XML binding or by the static DOM parsers at the end. Lookups
 * fall back to the default text when a language has no translation, and getTextInUserLanguage
 * takes the language from the user settings.
 */
package net.evledex.ultinavi.classes;

import java.util.HashMap;
import java.util.Map;

import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.xmlparser.SaxXmlBase;
import net.evledex.xmlparser.SaxXmlObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SaxXmlObject(value = "MultilingualString")
public class MultilingualString extends SaxXmlBase {
	private String mText = "";
	/**
	 * Keyed by language, which is the XML element name, and valued by the translation; it is
	 * public, so callers may change it directly.
	 */
	public HashMap<String, String> translations = new HashMap<String, String>();
	
 	@Override
	protected Boolean previewAllXmlFields() { return true; }

	@Override
	public void setValueFromXml(String elementKey, String elementValue) {
		// The element name is the language and the element value is the translation;
		// addTranslation takes the value first. The translate element around them is none.
		if (!elementKey.equals("translate")) this.addTranslation(elementValue, elementKey);
	}
	
	@Override
	public void handleXmlRootElement(String elementKey, String elementValue) {
		// Clears translations before taking the root text, so an object parsed again does not keep
		// translations from an earlier parse.
		translations.clear();
		setText(elementValue);
	}
	
	public MultilingualString() {}
	public MultilingualString(String text) {
		this.setText(text);
	}
	public String getText() { return mText; }
	/**
	 * A null text is stored as empty, so mText is never null after this call.
	 */
	public void setText(String text) { mText = (text != null ? text : ""); }

	/**
	 * Falls back to the default text when language is null or has no entry: with text "Hello" and
	 * {de=Hallo}, "de" gives "Hallo" and "fr" gives "Hello".
	 */
	public String getTranslation(String language) {
		String translation = null;
		if (language != null) {
			translation = translations.get(language);
		}
		return (translation != null ? translation : mText);
	}
	public String getTextInUserLanguage() {
		return this.getTranslation(UserSettings.langageCodeString());
	}
	
	/**
	 * The value comes before the language; a repeated language replaces its earlier translation,
	 * and a null value is stored as the string "null" by the %s formatting.
	 */
	public void addTranslation(String value, String language) {
		translations.put(language, String.format("%s", value));
	}

	/**
	 * Text "Hello" with two translations gives "Hello [+2]".
	 */
	public String description() {
		return String.format("%s [+%d]", mText, translations.size());
	}
	
	/**
	 * Merges rather than replaces: translations already held for other languages remain, and
	 * same-language entries are overwritten.
	 */
	public void copyTextsFrom(MultilingualString source) {
		this.setText(source.getText());
		for (Map.Entry<String, String> entry : source.translations.entrySet()) {
			this.addTranslation(entry.getValue(), entry.getKey());
		}
	}
	
	/**
	 * Returns null when the XML does not parse or the document has no child nodes; otherwise the
	 * document's first child is taken as the root element.
	 */
	public static MultilingualString fromXmlString(String xml) {
		Document doc = XmlUtils.getDomElement(xml);
		if(doc == null)
			return null;

		NodeList nl = doc.getChildNodes();
		if(nl.getLength() == 0){
			return null;
		}
		
		Element xe = (Element) nl.item(0);
		return MultilingualString.fromXmlElement(xe);
	}
		
	public static MultilingualString fromXmlElement(Element node) {
		MultilingualString result = new MultilingualString();
		// A null element value becomes empty text through setText.
		String text = XmlUtils.getElementValue(node);
		result.setText(text);
		
		//Store all translations
		Element elementTranslate = XmlUtils.getFirstElement(node, "translate");
		// Only direct element children of the first translate element count, and text or
		// whitespace nodes between them are skipped, so <de>Hallo</de><fr>Bonjour</fr> yields
		// de=Hallo and fr=Bonjour.
		if (elementTranslate != null) {
			if (elementTranslate.hasChildNodes()) {
				for(Node n = elementTranslate.getFirstChild(); n != null; n = n.getNextSibling()) {
					int a = n.getNodeType();
					if (a == Node.ELEMENT_NODE) {
						Element e = (Element) n;
						String language = e.getNodeName();
						String value = XmlUtils.getElementValue(e);
						result.addTranslation(value, language);
					}
				}
			}
		}
		return result;
	}
		
}
