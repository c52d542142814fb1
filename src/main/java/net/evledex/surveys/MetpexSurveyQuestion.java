/*
 * Models one survey question with its possible answers, a committed user answer and a pending copy
 * of it, and moves the question to and from XML. The annotated SAX parser can fill it: tags map
 * onto fields, setValueFromXml converts the type code, onCollectionSetByXmlParser reads the
 * answers attributes and handleXmlReadComplete seeds the pending copy. fromXmlElement does the
 * same from a DOM element. hasAnswer checks the committed answer against minimumRequiredAnswers
 * for each question type. toXmlString writes the question back, either complete or limited to
 * identifiers and user data.
 */
package net.evledex.surveys;

import net.evledex.ultinavi.classes.MultilingualString;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.xmlparser.SaxXmlBase;
import net.evledex.xmlparser.SaxXmlCustomHandler;
import net.evledex.xmlparser.SaxXmlInclude;
import net.evledex.xmlparser.SaxXmlIntDefault;
import net.evledex.xmlparser.SaxXmlObject;
import net.evledex.xmlparser.SaxXmlTag;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SaxXmlObject("question")
public class MetpexSurveyQuestion extends SaxXmlBase {
	/**
	 * Each kind maps to the lowercase code used in the type tag. Unknown writes "" and is what
	 * fromCode returns for null or any unmatched code, so every other value round-trips through
	 * toCode and fromCode.
	 */
	public enum QuestionType {
		Unknown,
		Radio,
		Combo,
		Checkbox,
		Numeric,
		Text,
		MultiNumeric,
		;
		
		public String toCode() {
			switch (this) {
			case Radio:		return "radio";
			case Combo:		return "combo";
			case Checkbox:	return "checkbox";
			case Numeric:	return "numeric";
			case MultiNumeric:	return "multinumeric";
			case Text:		return "text";
			default:		return "";
			}
		}
		
		/**
		 * Matching is case-sensitive, so "Radio" yields Unknown.
		 */
		public static QuestionType fromCode(String code) {
			if (code != null) {
				if (code.equals("radio")) 
					return Radio;
				else if (code.equals("combo")) 
					return Combo;
				else if (code.equals("checkbox")) 
					return Checkbox;
				else if (code.equals("numeric"))
					return Numeric;
				else if (code.equals("multinumeric"))
					return MultiNumeric;
				else if (code.equals("text"))
					return Text;
				else 
					return Unknown;
			} else
				return Unknown;
		}	
	}
		
	@SaxXmlTag("key")					public String key									= null;
	/**
	 * The custom handler means the enum is set in setValueFromXml from the raw code.
	 */
	@SaxXmlTag("type")					@SaxXmlCustomHandler()
										public QuestionType type							= QuestionType.Unknown;
	@SaxXmlTag("serialno")				public String 				serialno				= null;
	@SaxXmlTag("identifier")			public String 				identifier				= null;

	@SaxXmlInclude						@SaxXmlTag("text")			public MultilingualString	text					= null;	
	@SaxXmlInclude()					@SaxXmlTag("explain")		public MultilingualString	explain					= null;
	@SaxXmlInclude()					@SaxXmlTag("headerabove")	public MultilingualString	headerAbove				= null;
	/**
	 * A value of -1 means nothing is selected. Radio and Combo use it as an index into
	 * answersList, and Numeric only tests it for being non-negative.
	 */
	@SaxXmlTag("useranswerindex")		@SaxXmlIntDefault(-1)		public int					userAnswerIndex			= -1;
	@SaxXmlTag("useranswertext")									public String				userAnswerText			= null;
						
	/**
	 * When the parser sets this collection for the answers tag, onCollectionSetByXmlParser reads
	 * the min, enableotheroption and suppressDKNA attributes from its xmlAttributes.
	 */
	public MetpexSurveyAnswersCollection answersList				= new MetpexSurveyAnswersCollection();	
	/**
	 * Below 1, hasAnswer always succeeds. For Checkbox and MultiNumeric it is a count of answered
	 * items, and for Text a minimum character length. For Radio, Combo and Numeric any value of 1
	 * or more just requires a selection.
	 */
	public int					minimumRequiredAnswers		= 0;
	public Boolean				suppressDKNA						= false;
	public Boolean				enableOtherOption			= false;	
	public GroupedTableDataSection dataSection				= null;
	public GroupedTableDataItem	dataItem					= null;
	
	/**
	 * Pending edits: resetUserAnswers loads them from the committed fields, and acceptUserAnswers
	 * writes them back.
	 */
	public int					tempUserAnswerIndex			= -1;
	public String				tempUserAnswerText			= null;
	
	public MetpexSurveyQuestion() {
		reset();
	}
	
	/**
	 * Sets only key and text; every other field keeps its initializer and reset is not called.
	 */
	public MetpexSurveyQuestion(MultilingualString text, String key) {
		this.key	= key;
		this.text	= text;
	}
	
	/**
	 * serialno, identifier, dataSection and dataItem are left as they are. The answers list is
	 * emptied through empty().
	 */
	public void reset() {
		key					= null;
		text				= null;
		explain				= null;
		headerAbove			= null;
		
		tempUserAnswerIndex = -1;
		userAnswerIndex		= -1;
		tempUserAnswerText  = null;
		userAnswerText		= null;
		
		minimumRequiredAnswers	= 0;	
		suppressDKNA		= false;	
		enableOtherOption	= false;
		type				= QuestionType.Unknown;
		empty();
	}
	
	public void empty() {
		answersList.clear();	
	}
	
	public int count() {
		return answersList.size();
	}
	
	/**
	 * Out-of-range positions return null instead of throwing; for example, position 3 with three
	 * answers gives null.
	 */
	public MetpexSurveyAnswer itemAt(int position) {
		if ((position < 0) || (position >= count()))
			return null;
		else
			return answersList.get(position);
	}

	/**
	 * Returns the first answer whose key equals the given key, or null when none does.
	 */
	public MetpexSurveyAnswer itemWithKey(String key) {
		for (MetpexSurveyAnswer answer: answersList) {
			if (answer.key.equals(key))
				return answer;
		}
		return null;
	}

	/**
	 * The answer constructor takes the identifier before the key, the reverse of this method's
	 * parameter order.
	 */
	public MetpexSurveyAnswer addAnswer(MultilingualString theText, String theKey, String theIdentifier) {
		MetpexSurveyAnswer answer = new MetpexSurveyAnswer(theText, theIdentifier, theKey);
		answersList.add(answer);
		return answer;
	}
	
	
	// Returns TRUE if the required minimum of answers has been given or minimumRequiredAnswers is below 1
	public Boolean hasAnswer() {
		int numSelected;
		
		if (minimumRequiredAnswers < 1)
			return true;
		
		switch (type) {
		case Unknown:
			return true;
			
		case Radio:	
			if (userAnswerIndex < 0)
				return false;
			else
				return true;
			
		case Combo:
			if (userAnswerIndex < 0)
				return false;
			else
				return true;

		// Only answers whose userChecked is Boolean.TRUE count, so null counts as unchecked.
		// Example: with min 2 and one box checked, the result is false.
		case Checkbox:
			numSelected = 0; 
			for (MetpexSurveyAnswer answer: answersList)
				if (Boolean.TRUE.equals(answer.userChecked))
					numSelected++;
			if (numSelected < this.minimumRequiredAnswers)
				return false; 
			else
				return true;
			
		case Numeric:
			if (userAnswerIndex < 0)
				return false; 
			else
				return true;
			
		// Counts answers that have their own userAnswerIndex set to 0 or more, ignoring the
		// question-level index.
		case MultiNumeric:
			numSelected = 0; 
			for (MetpexSurveyAnswer answer: answersList)
				if (answer.userAnswerIndex >= 0)
					numSelected++;
			if (numSelected < this.minimumRequiredAnswers)
				return false; 
			else
				return true;
		
		// The minimum is a character count here. Example: with min 3, "ok" fails and "yes" passes.
		case Text:
			if (this.userAnswerText == null || this.userAnswerText.length() < this.minimumRequiredAnswers)
				return false;
			else
				return true;
		}
		
		return true; 
	}
	
	/**
	 * Returns the text of the selected answer for Radio and Combo, and null for other types or
	 * when nothing is selected.
	 */
	public String getUserAnswer() {
		switch (this.type) {
		case Radio:
			if (this.userAnswerIndex >= 0)
				return this.itemAt(this.userAnswerIndex).text.getText();
			else
				return null;
			
		case Combo:
			if (this.userAnswerIndex >= 0)
				return this.itemAt(this.userAnswerIndex).text.getText();
			else
				return null;
			
		default:
			return null;
		}
	}
	
	/**
	 * Discards pending edits by copying the committed answer into the temp fields.
	 */
	public void resetUserAnswers() {
		this.tempUserAnswerIndex = this.userAnswerIndex;
		this.tempUserAnswerText  = this.userAnswerText;
	}
	
	/**
	 * Commits the pending edits. Only the index and text are copied; checkbox state lives on the
	 * answers themselves.
	 */
	public void acceptUserAnswers() {
		this.userAnswerIndex = this.tempUserAnswerIndex;
		this.userAnswerText  = this.tempUserAnswerText;		
	}
	
	/**
	 * Copies texts into this question's existing MultilingualString objects. Answers are matched
	 * by key, so answers present only in q are not added, and answers with no match keep their
	 * texts.
	 */
	public void copyTextsFrom(MetpexSurveyQuestion q) {
		if (q != null) {
			this.text.copyTextsFrom(q.text);
			this.explain.copyTextsFrom(q.explain);
			this.headerAbove.copyTextsFrom(q.headerAbove);
			this.suppressDKNA		= q.suppressDKNA;	
			this.enableOtherOption	= q.enableOtherOption;
			
			for (MetpexSurveyAnswer qAnswer: this.answersList) {
				MetpexSurveyAnswer refAnswer = q.itemWithKey(qAnswer.key);
				if (refAnswer != null)
					qAnswer.copyTextsFrom(refAnswer);
			}
		}
	}
	
	/**
	 * Returns null when el is null or there is no answers child; otherwise answer elements are
	 * gathered from any depth under answers.
	 */
	public static MetpexSurveyQuestion fromXmlElement(Element el) {
		MetpexSurveyQuestion question = new MetpexSurveyQuestion();
		if (el == null)
			return null;
		
		question.key			= XmlUtils.getValue(el, "key"); 
		question.type			= MetpexSurveyQuestion.QuestionType.fromCode(XmlUtils.getValue(el, "type"));
		question.serialno		= XmlUtils.getValue(el, "serialno");
		question.identifier		= XmlUtils.getValue(el, "identifier");		
		question.text			= MultilingualString.fromXmlElement(XmlUtils.getFirstElement(el, "text"));
		question.explain		= MultilingualString.fromXmlElement(XmlUtils.getFirstElement(el, "explain"));
		question.headerAbove	= MultilingualString.fromXmlElement(XmlUtils.getFirstElement(el, "headerabove"));
		// A missing or unparsable index falls back to -1, meaning unanswered.
		question.userAnswerIndex = SbUtils.parseInteger(XmlUtils.getValue(el, "useranswerindex"), -1);
		question.userAnswerText  = XmlUtils.getValue(el, "useranswertext");
		// Seeds the pending copy just as handleXmlReadComplete does for the SAX path.
		question.resetUserAnswers();
		
		Element answersElement = XmlUtils.getFirstElement(el, "answers");
		if (answersElement == null)
			return null;
		
		// These are the same attributes toXmlString writes, with 0 and false as fallbacks when
		// they are absent.
		question.minimumRequiredAnswers	= SbUtils.parseInteger(answersElement.getAttribute("min"), 0);
		question.enableOtherOption		= SbUtils.parseBooleanFromString(answersElement.getAttribute("enableotheroption"), "true", false);
		question.suppressDKNA			= SbUtils.parseBooleanFromString(answersElement.getAttribute("suppressDKNA"), "true", false);
		NodeList answerNodes			= answersElement.getElementsByTagName("answer");
		if (answerNodes == null)
			return null;
		
		int numAnswers					= answerNodes.getLength();
		for (int i = 0; i < numAnswers; i++) {
			MetpexSurveyAnswer answer = MetpexSurveyAnswer.fromXmlElement((Element) answerNodes.item(i));
			if (answer != null)
				question.answersList.add(answer);
		}
		return question;
	}
	
	
	/**
	 * Key, identifier, serialno and the user answer are always written. With onlyUserData, type
	 * and texts are left out.
	 */
	public static String toXmlString(MetpexSurveyQuestion q, int initialPrefixSpaces, Boolean onlyUserData) {
		SBXmlBuilder xmlBuilder = new SBXmlBuilder();
		xmlBuilder.prefixSpaces = initialPrefixSpaces;
		
		xmlBuilder.addLine("<question>");
		xmlBuilder.depth++;
		xmlBuilder.addString(q.key, "key");
		xmlBuilder.addString(q.identifier, "identifier");
		xmlBuilder.addString(q.serialno, "serialno");
		
		if (!onlyUserData) {
			xmlBuilder.addString(q.type.toCode(), "type");
			xmlBuilder.addMultilingualString(q.text, "text");
			xmlBuilder.addMultilingualString(q.explain, "explain");
			xmlBuilder.addMultilingualString(q.headerAbove, "headerabove");
		} 
		xmlBuilder.addInteger(q.userAnswerIndex, "useranswerindex");
		xmlBuilder.addText(q.userAnswerText, "useranswertext");
		
		int min = q.minimumRequiredAnswers;
		// Attributes are written only when they differ from the fallbacks. Example: min 2 with the
		// other option enabled gives <answers min="2" enableotheroption="true">.
		xmlBuilder.addLine(String.format("<answers%s%s%s>", 
				(min > 0)? String.format(" min=\"%d\"", min): "",
				(q.enableOtherOption)? " enableotheroption=\"true\"": "",
				(q.suppressDKNA)? " suppressDKNA=\"true\"": ""
		));
		xmlBuilder.depth++;
		for (MetpexSurveyAnswer answer: q.answersList) {
			// Each answer gets absolute indentation of initialPrefixSpaces plus four spaces per
			// builder depth; at depth 2 with a prefix of 4, that is 12 spaces. The question type
			// is passed so each answer can write its own user data.
			xmlBuilder.addXmlString(answer.toXmlString(initialPrefixSpaces + (xmlBuilder.depth * 4), onlyUserData, q.type));
		}
		xmlBuilder.depth--;
		xmlBuilder.addLine("</answers>");		
		xmlBuilder.depth--;
		xmlBuilder.addLine("</question>");		
		
		return xmlBuilder.toString();
	}
	
	public String toXmlString(int initialPrefixSpaces, Boolean onlyUserData) {
		return toXmlString(this, initialPrefixSpaces, onlyUserData);
	}
	
	
	/**
	 * The base class handles the other tags; here the type code is converted, and unknown codes
	 * become Unknown.
	 */
	@Override
	public void setValueFromXml(String key, String value) {
		super.setValueFromXml(key, value);
		if (key.equals("type"))
			this.type = MetpexSurveyQuestion.QuestionType.fromCode(value);
	}
	
	/**
	 * Runs after parsing so the pending copy starts equal to the parsed answer.
	 */
	@Override
	public void handleXmlReadComplete() {
		resetUserAnswers();
	}
	
	
	/**
	 * Mirrors the attribute reading in fromXmlElement but takes values from the collection's
	 * stored attributes.
	 */
	@Override
	public void onCollectionSetByXmlParser(String tagName, Object valueOfCollection) {
		super.onCollectionSetByXmlParser(tagName, valueOfCollection);
		if (tagName.equals("answers")) {
			this.minimumRequiredAnswers	= SbUtils.parseInteger(this.answersList.xmlAttributes.get("min"), 0);
			this.enableOtherOption		= SbUtils.parseBooleanFromString(this.answersList.xmlAttributes.get("enableotheroption"), "true", false);
			this.suppressDKNA			= SbUtils.parseBooleanFromString(this.answersList.xmlAttributes.get("suppressDKNA"), "true", false);
		}
	}
}
