/*
 * Typed list of survey answers, bound to the XML element "answers" for SAX reading.
 */
package net.evledex.surveys;

import net.evledex.xmlparser.SaxXmlCollectionBase;
import net.evledex.xmlparser.SaxXmlObject;

@SaxXmlObject("answers")
public class MetpexSurveyAnswersCollection extends SaxXmlCollectionBase<MetpexSurveyAnswer> {
	private static final long serialVersionUID = 7660658961193011721L;
}
