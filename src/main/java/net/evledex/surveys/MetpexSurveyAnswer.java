/*
 * Models one answer option of a survey question, read from XML either by annotated SAX binding or
 * by fromXmlElement, and written back by toXmlString. Each answer keeps a stored choice
 * (userAnswerIndex, userChecked) and a temporary copy that the GUI edits. After a read,
 * resetUserAnswers copies the stored choice into the temporary one. acceptUserAnswers copies the
 * temporary choice back into the stored one.
 */
package net.evledex.surveys;

import net.evledex.surveys.MetpexSurveyQuestion.QuestionType;
import net.evledex.ultinavi.classes.MultilingualString;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.xmlparser.SaxXmlBase;
import net.evledex.xmlparser.SaxXmlBooleanAsInt;
import net.evledex.xmlparser.SaxXmlInclude;
import net.evledex.xmlparser.SaxXmlIntDefault;
import net.evledex.xmlparser.SaxXmlObject;
import net.evledex.xmlparser.SaxXmlTag;

import org.w3c.dom.Element;

@SaxXmlObject("answer")
public class MetpexSurveyAnswer  extends SaxXmlBase {
	
	@SaxXmlTag("key")
	public String key;

	@SaxXmlTag("identifier")
	public String identifier;
	
	@SaxXmlInclude
	@SaxXmlTag("text")
	public MultilingualString text;
	
	// Temporary user answers, copied to the stored ones on accept.
	public int tempUserAnswerIndex;
	public Boolean tempUserChecked;
	
	/**
	 * -1 means no option is chosen. It is also the default when the tag is absent.
	 */
	@SaxXmlIntDefault(-1)
	@SaxXmlTag("useranswerindex")
	public int userAnswerIndex = -1;
	
	@SaxXmlBooleanAsInt
	@SaxXmlTag("userchecked")
	public Boolean userChecked;
	
	// The data item this answer is associated with.
	public GroupedTableDataItem dataItem;
	
	public MetpexSurveyAnswer() {
		reset();
	}
	
	/**
	 * Does not call reset, so tempUserAnswerIndex stays 0 and both Booleans stay null until they
	 * are set.
	 */
	public MetpexSurveyAnswer(MultilingualString text, String identifier, String key) {
		this.key = key;
		this.identifier = identifier;
		this.text = text;
	}

	public void reset() {
		this.key = null;
		this.identifier = null;
		this.text = null;
		this.tempUserAnswerIndex = -1;
		this.userAnswerIndex = -1;
		this.userChecked = this.tempUserChecked = false;
	}
	
	public void resetUserAnswers() {
		this.tempUserAnswerIndex = this.userAnswerIndex;
		this.tempUserChecked = this.userChecked;
	}
	
	public void acceptUserAnswers() {
		this.userAnswerIndex = this.tempUserAnswerIndex;
		this.userChecked = this.tempUserChecked;
	}
	
	/**
	 * Copies only the texts. this.text must be non-null.
	 */
	public void copyTextsFrom(MetpexSurveyAnswer other) {
		if (other == null) {
			return;
		}
		this.text.copyTextsFrom(other.text);
	}
	
	public static MetpexSurveyAnswer fromXmlElement(Element dom) {
		MetpexSurveyAnswer answer = new MetpexSurveyAnswer();
		String tmp;
		Element elm;

		// A null element gives null.
		if (dom == null) {
			return null;
		}
		
		tmp = XmlUtils.getValue(dom, "key");
		if (tmp != null) {
			answer.key = tmp;
		}
		
		tmp = XmlUtils.getValue(dom, "identifier");
		if (tmp != null) {
			answer.identifier = tmp;
		}
		
		elm = XmlUtils.getFirstElement(dom, "text");
		answer.text = MultilingualString.fromXmlElement(elm);
		
		// Default values
		answer.userChecked =  SbUtils.parseBooleanFromInteger(XmlUtils.getValue(dom, "userchecked"), false);
		// Missing values default to unchecked and -1.
		answer.userAnswerIndex =  SbUtils.parseInteger(XmlUtils.getValue(dom, "useranswerindex"), -1);

		// Makes the temporary values match the stored ones just read.
		answer.resetUserAnswers();
		
		return answer;
	}
	
	public static String toXmlString(MetpexSurveyAnswer answer, int nSpaces, Boolean justValues, QuestionType questionType) {
		SBXmlBuilder xb = new SBXmlBuilder();
		
		xb.prefixSpaces = nSpaces;
		xb.addLine("<answer>");
		xb.depth++;
		xb.addString(answer.key, "key");
		xb.addString(answer.identifier, "identifier");
		// When only values are wanted, the multilingual text is left out.
		if (justValues == false) {
			xb.addMultilingualString(answer.text, "text");
		}
		// Only Checkbox writes userchecked and only MultiNumeric writes useranswerindex. Other
		// question types write neither.
		if (questionType == QuestionType.Checkbox) {
			xb.addBoolean(answer.userChecked, "userchecked");
		} else if (questionType == QuestionType.MultiNumeric) {
			xb.addInteger(answer.userAnswerIndex, "useranswerindex");
		}
		xb.depth--;
		xb.addLine("</answer>");
		return xb.toString();
	}
	
	public String toXmlString(int nSpaces, Boolean justValues, QuestionType questionType) {
		return toXmlString(this, nSpaces, justValues, questionType);
	}
	
	/**
	 * After a SAX read, the temporary values are synced the same way fromXmlElement does.
	 */
	@Override
	public void handleXmlReadComplete() {
		resetUserAnswers();
	}
	
	
}
