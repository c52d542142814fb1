/*
 * Typed collection of survey questions bound to the questions XML element, inheriting all
 * behaviour from its base.
 */
package net.evledex.surveys;

import net.evledex.xmlparser.SaxXmlCollectionBase;
import net.evledex.xmlparser.SaxXmlObject;

@SaxXmlObject("questions")
public class MetpexSurveyQuestionsCollection extends SaxXmlCollectionBase<MetpexSurveyQuestion> {
	private static final long serialVersionUID = -4031904432962036050L;
}
