/*
 * Builds XML text line by line in a StringBuilder, indenting each line by four spaces per depth
 * level plus prefixSpaces. Callers raise and lower depth themselves around nested elements. Typed
 * add methods format values as text; addString sanitizes its content, while addText and addDict
 * wrap theirs in CDATA. clear resets the text and depth but leaves prefixSpaces.
 */
package net.evledex.ultinavi.classes;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class SBXmlBuilder {
	private StringBuilder sb = new StringBuilder();
	
	public int prefixSpaces = 0;
	
	// formatting nested XML tags with indents, etc.
	public int depth = 0;
	
	public void clear() 
	{
		this.depth = 0;
		this.sb.setLength(0);
	}
	
	private String spacePad(int spaces)
	{
		// Right-aligns one space in a field of the given width; e.g. 8 yields eight spaces, and 0
		// or less yields an empty string.
		return (spaces > 0 ? String.format("%"+spaces+"s", " ") : "");
	}
	
	private String prefix()
	{
		return spacePad(depth * 4 + this.prefixSpaces);
	}
	
	public void addLine(final String s) 
	{
		sb.append(String.format("%s%s\n", prefix(), s));
	}

	public void addString(final String inputString, final String tagName) {
		addLine(String.format("<%s>%s</%s>", tagName, 
				XmlUtils.sanitizeForXML(inputString), tagName));
	}
	public void addText(final String inputString, final String tagName) {
		addLine(String.format("<%s><![CDATA[%s]]></%s>", tagName, 
				inputString == null ? "" : inputString, tagName));
	}

	public void addMultilingualString(final MultilingualString inputString, 
			final String tagName) {

		SBXmlBuilder translations_xml = new SBXmlBuilder();
		// The nested builder starts at this builder's current indent plus one level, so each
		// translation, written as a CDATA element named by its key, sits one step deeper.
		translations_xml.prefixSpaces = this.depth * 4 + this.prefixSpaces;
		translations_xml.depth++;
		
		for (Map.Entry<String, String> entry: inputString.translations.entrySet()) {
			translations_xml.addText(entry.getValue(), entry.getKey());
		}
		
		translations_xml.depth--;
		
		// always add translations!
		String translations_xmlstring = translations_xml.toString();
		
		// The main text goes in CDATA without sanitizing; the nested lines already end with a
		// newline, so </translate> begins its own line.
		addLine(String.format("<%s><![CDATA[%s]]><translate>\n%s</translate></%s>", tagName, 
				inputString.getText(), 
				translations_xmlstring, tagName));
	}

	public void addDate(Date date, final String tagName) {
		addString(SbUtils.dateString(date, "yyyyMMddHHmmss"), tagName);
	}
	
	public void addInteger(int integer, final String tagName) {
		addString(String.format("%d", integer), tagName);
	}
	
	public void addDouble(double d, final String tagName) {
		// force en/US to get decimal points and not commas in some countries
		addString(String.format(Locale.US, "%f", d), tagName);
	}
	
	public void addBoolean(Boolean integer, final String tagName) {
		// True is written as 1, false as 0.
		addString(String.format("%d", (integer ? 1 : 0)), tagName);
	}
	
	public void addXmlString(final String xmlstring) {
		// Appended verbatim, with no indent or trailing newline.
		sb.append(xmlstring);
	}
	
	public void addDict(final Map<String, String> dict) {
		for (Map.Entry<String, String> entry: dict.entrySet()) {
			// one line for each XML element
			this.addText(entry.getValue(), entry.getKey());
		}
	}
	
	@Override
	public String toString() {
		return sb.toString();
	}
}
