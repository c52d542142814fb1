/*
 * Holds one survey journey (header fields, up to four questionnaires and a collection of travel
 * legs) and reads and writes it as an XML file. The field annotations map fields to XML tags for
 * the SAX parser in loadFromXml, which fills this object and then calls onCollectionSetByXmlParser
 * to pick the four questionnaires out of the parsed collection and link each leg back to the
 * journey. On first save, a journey with no file gets a random ID and a file "<ID>.xml" in the
 * surveys directory, and later saves overwrite that file with toXmlString(false). mLoadedXmlFile
 * ties the object to its file: reset clears it, and a load sets it only when parsing succeeds.
 * Answer counts and completeness checks walk questionnaires 02 and 03 and every leg.
 */
package net.evledex.surveys;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.util.Date;

import net.evledex.crypto.AESCryptography;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.xmlparser.SaxXmlBase;
import net.evledex.xmlparser.SaxXmlBooleanAsInt;
import net.evledex.xmlparser.SaxXmlDateFormat;
import net.evledex.xmlparser.SaxXmlObject;
import net.evledex.xmlparser.SaxXmlParser;
import net.evledex.xmlparser.SaxXmlTag;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SaxXmlObject("journey")
public class MetpexJourney extends SaxXmlBase {

	/**
	 * The file this journey was read from or first saved to; null until then, and cleared by
	 * reset. save reuses it, so later saves overwrite the same file even if ID changes.
	 */
	private File mLoadedXmlFile = null;
	
	@SaxXmlTag("id")
	public String ID;
	
	@SaxXmlTag("name")
	public String name;
	
	@SaxXmlDateFormat("yyyyMMddHHmmss")
	@SaxXmlTag("creationdate")
	public Date creationDate;
	
	@SaxXmlBooleanAsInt
	@SaxXmlTag("submittedflag")
	public Boolean submittedFlag;
	
	@SaxXmlDateFormat("yyyyMMddHHmmss")
	@SaxXmlTag("submissiondate")
    public Date submissionDate;

	// Application identifiers
	@SaxXmlTag("appID")
    public String appID = "ultinavi.android";
	/**
	 * Same text as the field defaults above; the no-arg constructor assigns these to appID and
	 * appName again.
	 */
	public static final String UltiNavi_Android_appID = "ultinavi.android";

	@SaxXmlTag("appName")
    public String appName = "UltiNavi for Android";
	public static final String UltiNavi_Android_appName = "UltiNavi for Android";
	
	// Server instance identifier
	@SaxXmlTag("serverID")
    public String serverID = null;
	
	@SaxXmlTag("campaignKey")
	public String campaignKey = null;
			
	@SaxXmlTag("campaignName")
	public String campaignName = null;

	@SaxXmlTag("langID")
	public String langID = null;
	
	@SaxXmlTag("interviewerIdentifier")
	public String interviewerID = null;
	
	@SaxXmlTag("username")
	public String evledexUserName = null;
	
	@SaxXmlBooleanAsInt
	@SaxXmlTag("interviewerMode")
	public Boolean interviewerMode = false;
	
	/**
	 * Filled by the XML parser from the questionnaires element; the four fields below are picked
	 * out of it by variable group, and only those four are written back by toXmlString.
	 */
	public MetpexSurveysCollection questionnaires;
	public MetpexSurvey questionnaire00_UP;
	public MetpexSurvey questionnaire01_BL;
	public MetpexSurvey questionnaire02_UM;
	public MetpexSurvey questionnaire03_T1;
	
	/**
	 * Created once in the constructor; reset does not clear it, so loadFromXmlSlow adds legs to
	 * whatever the collection already holds.
	 */
	public MetpexLegsCollection legs;

	
	// SCUs earned for each answer provided by a user
	public static final int SCUS_EARNED_PER_ANSWER = 20; 
	
	
	public MetpexJourney() {
		this.appID = MetpexJourney.UltiNavi_Android_appID;
		this.appName = MetpexJourney.UltiNavi_Android_appName;
		this.interviewerMode = false;
		this.legs = new MetpexLegsCollection();
		// reset leaves appID, appName, serverID, campaignKey, campaignName and langID untouched,
		// so the defaults set above survive it.
		reset();
	}
	
	public MetpexJourney(
		String ID,
		String name,
		Date creationDate,
		Boolean submittedFlag,
		Date submissionDate
	) {
	 	// Runs the default setup first, so a null submittedFlag passed here replaces the false
	 	// that reset stored.
	 	this();	// default init
		this.ID = ID;
		this.name = name;
		this.creationDate = creationDate;
		this.submittedFlag = submittedFlag;
		this.submissionDate = submissionDate;
	}

	/**
	 * Booleans go to false rather than null. The app, server, campaign and language fields, the
	 * questionnaires and the legs keep their values.
	 */
	public void reset() {
		this.ID = null;
		this.name = null;
		this.creationDate = null;
		this.submittedFlag = false;
		this.submissionDate = null;
		this.interviewerID = null;
		this.evledexUserName = null;
		this.interviewerMode = false;
		this.mLoadedXmlFile = null;
	}
	
	public File loadedXmlFile() {
		return mLoadedXmlFile;
	}
	/**
	 * Gives "(null)" instead of a name when no file is linked, so the result can go straight into
	 * a log line.
	 */
	public String loadedXmlFileName() {
		if (mLoadedXmlFile == null) {
			return "(null)";
		}
		return mLoadedXmlFile.getName();
	}
	
	/**
	 * Questionnaires 00 and 01 are not counted. toXmlString multiplies the result by
	 * SCUS_EARNED_PER_ANSWER, so 7 answers give scusearned 140.
	 */
	public int getNumberOfUserAnswers() {
		int count = 0;
		if (this.questionnaire02_UM != null) {
			count = this.questionnaire02_UM.getNumberOfUserAnswers();
		}
		if (this.questionnaire03_T1 != null) {
			count += this.questionnaire03_T1.getNumberOfUserAnswers();
		}
		for (MetpexLeg leg : this.legs) {
			count += leg.getNumberOfUserAnswers();
		}
		return count;
	}
	
	/**
	 * Checks questionnaires 01, 02 and 03 in that order and stops at the first incomplete one;
	 * questionnaire 00 is not checked.
	 */
	public Boolean hasAllGeneralQuestionnairesAnswers() {
		if (this.questionnaire01_BL.hasAllRequiredAnswers() == false) {
			return false;
		}
		if (this.questionnaire02_UM.hasAllRequiredAnswers() == false) {
			return false;
		}
		if (this.questionnaire03_T1.hasAllRequiredAnswers() == false) {
			return false;
		}
		// all completed
		return true;
	}
	
	/**
	 * A null questionnaire 02 or 03 is skipped rather than counted as incomplete, but a journey
	 * with no legs is never complete.
	 */
	public Boolean hasAllRequiredAnswers() {
		if (this.questionnaire02_UM != null) {
			if (this.questionnaire02_UM.hasAllRequiredAnswers() == false) {
				return false;
			}
		}
		if (this.questionnaire03_T1 != null) {
			if (this.questionnaire03_T1.hasAllRequiredAnswers() == false) {
				return false;
			}
		}
		if (this.legs.count() == 0) {
			// No travel legs!
			return false;
		}
		for (MetpexLeg leg : this.legs) {
			if (leg.hasAllRequiredAnswers() == false) {
				// leg has some unanswered questions
				return false;
			}
		}
		// all complete
		return true;
	}

	/**
	 * Same rules as hasAllRequiredAnswers, except that each leg is asked through its
	 * questionnaires-only check.
	 */
	public Boolean hasAllRequiredAnswersInQuestionnairesOnly() {
		if (this.questionnaire02_UM != null) {
			if (this.questionnaire02_UM.hasAllRequiredAnswers() == false) {
				return false;
			}
		}
		if (this.questionnaire03_T1 != null) {
			if (this.questionnaire03_T1.hasAllRequiredAnswers() == false) {
				return false;
			}
		}
		if (this.legs.count() == 0) {
			// No travel legs!
			return false;
		}
		for (MetpexLeg leg : this.legs) {
			if (leg.hasAllRequiredAnswersInQuestionnairesOnly() == false) {
				// leg has some unanswered questions
				return false;
			}
		}
		// all complete
		return true;
	}

	/**
	 * Only the file is removed; mLoadedXmlFile still points at it, so a later save writes the
	 * journey back to the same path.
	 */
	public void deleteFile() {
		if (mLoadedXmlFile != null && mLoadedXmlFile.exists()) {
			mLoadedXmlFile.delete();
		}
	}

	/**
	 * When omitQuestionnaireTextInfo is true, the journey header fields and the evledex block are
	 * left out, and the flag is passed on to every questionnaire and leg. Nested parts are
	 * indented by depth * 4 spaces, for example 8 spaces at depth 2.
	 */
	public String toXmlString(Boolean omitQuestionnaireTextInfo) {
		
		SBXmlBuilder xml = new SBXmlBuilder();
		xml.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");
		xml.addLine("<journey>");
		xml.depth ++;
		
		// Header fields and the evledex block go out only when question text is not being omitted.
		if (omitQuestionnaireTextInfo == false) {
			xml.addString(this.ID, "id");
			xml.addDate(this.creationDate, "creationdate");
			xml.addText(this.name, "name");
			xml.addBoolean(this.submittedFlag, "submittedflag");
			xml.addDate(this.submissionDate, "submissiondate");
			xml.addBoolean(this.interviewerMode, "interviewerMode");
			xml.addString(this.serverID, "serverID");
			xml.addString(this.campaignKey, "campaignKey");
			xml.addString(this.campaignName, "campaignName");
			xml.addString(this.langID, "langID");
			xml.addString(this.appID, "appID");
			xml.addString(this.appName, "appName");
			// The interviewer identifier and the evledex block are written only when their strings
			// are non-empty.
			if (this.interviewerID != null && this.interviewerID.length() > 0) {
				xml.addString(this.interviewerID, "interviewerIdentifier");
			}
			if (this.evledexUserName != null && this.evledexUserName.length() > 0) {
				xml.addLine("<evledex>");
				xml.depth ++;
				xml.addString(this.evledexUserName, "username");
				xml.addInteger(this.getNumberOfUserAnswers() * SCUS_EARNED_PER_ANSWER, "scusearned");
				xml.depth --;
				xml.addLine("</evledex>");
			}
		}
		
		xml.addLine("<questionnaires>");
		xml.depth ++;
		// Questionnaires are written in the fixed order 00, 01, 02, 03, and any that are null are
		// skipped.
		if (this.questionnaire00_UP != null) {
			xml.addXmlString(this.questionnaire00_UP.toXmlString(false, xml.depth * 4, omitQuestionnaireTextInfo));
		}
		if (this.questionnaire01_BL != null) {
			xml.addXmlString(this.questionnaire01_BL.toXmlString(false, xml.depth * 4, omitQuestionnaireTextInfo));
		}
		if (this.questionnaire02_UM != null) {
			xml.addXmlString(this.questionnaire02_UM.toXmlString(false, xml.depth * 4, omitQuestionnaireTextInfo));
		}
		if (this.questionnaire03_T1 != null) {
			xml.addXmlString(this.questionnaire03_T1.toXmlString(false, xml.depth * 4, omitQuestionnaireTextInfo));
		}
		xml.depth --;
		xml.addLine("</questionnaires>");
		
		xml.addLine("<legs>");
		xml.depth ++;
		for (MetpexLeg leg : this.legs) {
			xml.addXmlString(leg.toXmlString(false, xml.depth * 4, omitQuestionnaireTextInfo));
		}
		xml.depth --;
		xml.addLine("</legs>");

		xml.depth --;
		xml.addLine("</journey>");
		// The empty last line makes the output end with a line break.
		xml.addLine("");

		return xml.toString();
	}
		
	/**
	 * Returns null on success or an error message. A null destination gives a message without
	 * writing anything.
	 */
	public String saveToXml(File destFile) {
		String result = null;
		if (destFile != null) {
			result = SbUtils.writeToFile(destFile, this.toXmlString(false));
		} else {
			result = "destination file was (null)";
		}
		return result; // error message, or null
	}
	
	/**
	 * Errors are collected one per line, and an empty collection becomes null so callers can treat
	 * null as success.
	 */
	public String save() {
		String result = "";
		if (this.mLoadedXmlFile == null) {
			if (this.ID == null) {
				// Create a new unique ID for this journey
				this.ID = Base64.encodeToString(
					AESCryptography.randomDataOfLength(20), 
					Base64.NO_PADDING | Base64.NO_WRAP
				);
				this.ID = this.ID.replace('/', 'A');
				this.ID = this.ID.replace('+', 'B');
				this.ID = this.ID.replace('=', 'C');
				this.ID = this.ID.replace('\n', 'D');
				this.ID = this.ID.replace('\r', 'E');
			}
			if (this.ID == null) {
				result += "ID is (null)\n";
			}
			String questionnaireFileName = String.format("%s.xml", this.ID);
			this.mLoadedXmlFile = new File(MetpexJourneysCollection.metpexDir(), questionnaireFileName);
		}
		if (this.mLoadedXmlFile == null) {
			result += "LoadedXmlFile is (null)\n";
		}
		String saveResult = this.saveToXml(this.mLoadedXmlFile);
		if (saveResult != null) {
			result += saveResult + "\n";
		}
		if (result.length() == 0) {
			// a 'null' result means 'everything OK'. 
			result = null;
		}
		return result;
	}
	
	
	/**
	 * reset runs first, so a failed parse leaves the file link null. The parser writes into this
	 * instance, and its root object is set before parseFile. The setup and parse times are logged.
	 */
	public Boolean loadFromXml(File file) {
		
		this.reset();

		long t0 = System.currentTimeMillis();
		SaxXmlParser xmlParser = new SaxXmlParser(MetpexJourney.class);
		xmlParser.root.object = this;
		long tInit = System.currentTimeMillis() - t0;
		
		boolean retVal = false;
		t0 = System.currentTimeMillis();
		if (xmlParser.parseFile(file)) {
			// The link is set only after a successful parse; a new File from the absolute path
			// keeps it valid whatever the caller later does with its relative path.
			this.mLoadedXmlFile = new File(file.getAbsolutePath());
			retVal = true;
		}
		long tParse = System.currentTimeMillis() - t0;

		Log.i("Journey.loadFromXml",
			String.format("init: %dms\nparse: %dms", tInit, tParse)
		);

		return retVal;
	}
	

	/**
	 * The parser calls this after assigning a collection field. For "legs" it sets parentJourney
	 * on the collection and on every leg, so the legs can reach their journey.
	 */
	@Override
	public void onCollectionSetByXmlParser(String collectionName, Object collection) {
		super.onCollectionSetByXmlParser(collectionName, collection);
		if (collectionName.equals("questionnaires")) {
			this.questionnaire00_UP = this.questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group00UP); 
			this.questionnaire01_BL = this.questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group01BL); 
			this.questionnaire02_UM = this.questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group02UM); 
			this.questionnaire03_T1 = this.questionnaires.getByVariableGroup(MetpexSurvey.VariableGroup.Group03T1);
			
		} else if (collectionName.equals("legs")) {
			this.legs.parentJourney = this;
			for (MetpexLeg leg : this.legs) {
				leg.parentJourney = this;
			}
		}
		
	}
	

	/**
	 * DOM-based reader for the same tags. Booleans count as false only for the text "0". The
	 * interviewer identifier and username are not read. Questionnaires are assigned by variable
	 * group and other groups are ignored. It returns false only when no document can be built.
	 */
	public Boolean loadFromXmlSlow(File file) {
		
		this.reset();
		
		String fileContents =SbUtils.readFromFile(file);
		Document xmldoc = XmlUtils.getDomElement(fileContents);
		if (xmldoc == null) {
			return false;
		}
		
		Element element = XmlUtils.getFirstElement(xmldoc, "journey");
		
		this.ID = XmlUtils.getValue(element, "id");
		this.appID = XmlUtils.getValue(element, "appID");
		this.appName = XmlUtils.getValue(element, "appName");
		this.interviewerMode = (XmlUtils.getValue(element, "interviewerMode").equals("0")) ? false : true;
		this.serverID = XmlUtils.getValue(element, "serverID");
		this.campaignKey = XmlUtils.getValue(element, "campaignKey");
		this.campaignName = XmlUtils.getValue(element, "campaignName");
		this.langID = XmlUtils.getValue(element, "langID");
		this.creationDate = SbUtils.parseDate(XmlUtils.getValue(element, "creationdate"), "yyyyMMddHHmmss");
		this.name = XmlUtils.getValue(element, "name");
		this.submittedFlag = (XmlUtils.getValue(element, "submittedflag").equals("0")) ? false : true;
		this.submissionDate = SbUtils.parseDate(XmlUtils.getValue(element, "submissiondate"), "yyyyMMddHHmmss");
		
		NodeList listQuests = XmlUtils.getElementsInPath(element, "questionnaires", "questionnaire");
		for (int q = 0; q < listQuests.getLength(); q++) {
			MetpexSurvey quest = MetpexSurvey.surveyFromXmlElement((Element) listQuests.item(q));
			switch (quest.variableGroup) {
			case Group00UP:
				this.questionnaire00_UP = quest;
				break;
			case Group01BL:
				this.questionnaire01_BL = quest;
				break;
			case Group02UM:
				this.questionnaire02_UM = quest;
				break;
			case Group03T1:
				this.questionnaire03_T1 = quest;
				break;
			default:
				break;
			}
		}
		
		NodeList listLegs = XmlUtils.getElementsInPath(element, "legs", "leg");
		for (int d = 0; d < listLegs.getLength(); d++) {
			MetpexLeg leg = MetpexLeg.fromXmlElement((Element) listLegs.item(d));
			this.legs.add(leg);
		}
		this.mLoadedXmlFile = new File(file.getAbsolutePath());
		return true;
	}
	
}
