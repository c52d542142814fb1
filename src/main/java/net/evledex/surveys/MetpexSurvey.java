/*
 * Holds one questionnaire: its metadata and its ordered questions. It loads them from XML, either
 * by DOM through loadFromXmlElement or by SAX through the annotated fields and setValueFromXml,
 * taking the XML from an asset, a string, a cache file or the web. buildGUI turns the questions
 * into sections and rows of a GroupedTableData. Each row points back to its question or answer
 * through userData, and each model object keeps its row in dataSection or dataItem. The GUI
 * callbacks write only the temp fields, and isGUIDirty compares those with the stored answers.
 * Answers go out and come back in as a flat map keyed by question key, or by
 * "questionKey:answerKey" for per-answer values.
 */
package net.evledex.surveys;

import android.content.Context;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import net.evledex.protocols.HttpRequest;
import net.evledex.protocols.HttpRequestParams;
import net.evledex.protocols.HttpRequestResult;
import net.evledex.protocols.HttpRequestResultListener;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.MultilingualString;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.xmlparser.SaxXmlBase;
import net.evledex.xmlparser.SaxXmlCustomHandler;
import net.evledex.xmlparser.SaxXmlInclude;
import net.evledex.xmlparser.SaxXmlObject;
import net.evledex.xmlparser.SaxXmlTag;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SaxXmlObject(value = "questionnaire")
public class MetpexSurvey extends SaxXmlBase implements HttpRequestResultListener
{
    public static final String servicePoint = "https://www.questionnaires.example/service/service.php";
    public static final String staticQuestionnairesWebDir = "https://www.questionnaires.example/admin/questionnaires/";

    /**
     * Receives surveryFinished from processHttpRequestResult after loadFromWeb; when null, the
     * outcome is simply not reported.
     */
    public MetpexSurveyListener delegate = null;

    /**
     * Ordinal order is part of the contract, because ToInt and FromInt convert through ordinal();
     * inserting or reordering constants changes every stored integer.
     */
    public enum VariableGroup {
        GroupUnknown,
        Group00UP,
        Group01BL,
        Group02UM,
        Group03T1,
        Group04TM,
        Group05UG,
        Group06T2;

        public int ToInt(){ return ordinal();}
        /**
         * Indexes values() directly, so x must lie in 0..7; any other value throws
         * ArrayIndexOutOfBoundsException instead of falling back to GroupUnknown.
         */
        public static VariableGroup FromInt(int x) {
            return VariableGroup.values()[x];
        }

        public String toCode() { return toCode(this); }

        /**
         * Produces the two-letter code written to XML by toXmlString; GroupUnknown maps to "?",
         * which fromCode turns back into GroupUnknown.
         */
        public static String toCode(VariableGroup group) {
            switch(group)
            {
                case Group00UP: return "UP";
                case Group01BL: return "BL";
                case Group02UM: return "UM";
                case Group03T1: return "T1";
                case Group04TM: return "TM";
                case Group05UG: return "UG";
                case Group06T2: return "T2";
                default: return "?";
            }
        }

        /**
         * Inverse of toCode, with case-sensitive exact matches; for example "T1" gives Group03T1,
         * while "t1" or "?" gives GroupUnknown. The code must be non-null, since code.equals is
         * called on it.
         */
        public static VariableGroup fromCode(String code) {
            VariableGroup result = VariableGroup.GroupUnknown;

            if (code.equals("UP")) { result = VariableGroup.Group00UP; }
            else if (code.equals("BL")) { result = VariableGroup.Group01BL; }
            else if (code.equals("UM")) { result = VariableGroup.Group02UM; }
            else if (code.equals("T1")) { result = VariableGroup.Group03T1; }
            else if (code.equals("TM")) { result = VariableGroup.Group04TM; }
            else if (code.equals("UG")) { result = VariableGroup.Group05UG; }
            else if (code.equals("T2")) { result = VariableGroup.Group06T2; }

            return result;
        }
    }

    /**
     * Question order is display order: buildGUI numbers the questions in this sequence and each
     * serialization writes them in it.
     */
    public MetpexSurveyQuestionsCollection questionsList = new MetpexSurveyQuestionsCollection();


    /**
     * Also names the cache file built by getUpdateFile.
     */
    @SaxXmlTag(value = "key")   public String key = null;
    @SaxXmlTag(value = "campaignKey")   public String campaignKey = null;

    /**
     * The custom-handler mark routes this tag through setValueFromXml, which converts the
     * two-letter code into the enum.
     */
    @SaxXmlCustomHandler
    @SaxXmlTag(value = "variableGroup")   public VariableGroup variableGroup = VariableGroup.GroupUnknown;

    @SaxXmlTag(value = "lat") public double lat = 0.0;
    @SaxXmlTag(value = "lon") public double lon = 0.0;

    @SaxXmlTag(value = "routefile")   public String routeFile = null;


    @SaxXmlTag(value = "identifier") public String identifier = null;

    /**
     * Parsed as a nested element rather than a plain value; buildGUI and copyTextsFrom both call
     * into it, so it must be set before either runs.
     */
    @SaxXmlInclude
    @SaxXmlTag(value = "name") public MultilingualString name = null;

    @SaxXmlTag(value = "version") public int version = 0;

    // methods
    public void empty() {
        // Resets only the questions and the listed scalars; identifier, name and variableGroup
        // keep their values.
        questionsList.clear();
        key = null;
        campaignKey = null;
        routeFile = null;
        lat = 0.0; lon = 0.0; version = 0;
    }

    public int count() {return questionsList.size();}

    /**
     * Out-of-range indexes, including every index on an empty survey, give null rather than an
     * exception.
     */
    public MetpexSurveyQuestion itemAt(int i) {
        MetpexSurveyQuestion result;

        if (i<0 || i>=count()){
            result = null;
        } else
        {
            result = questionsList.get(i);
        }
        return result;
    }

    /**
     * Linear search that returns the first question whose key matches; every question key must be
     * non-null because equals is called on it.
     */
    public MetpexSurveyQuestion itemWithKey(String k) {
        for(MetpexSurveyQuestion q: questionsList) {
            if (q.key.equals(k)){return q;}
        }
        return null;
    }

    /**
     * Appends without checking for an existing key, so a duplicate key makes itemWithKey return
     * only the earlier question.
     */
    public MetpexSurveyQuestion addQuestion(MultilingualString text, String k){
        MetpexSurveyQuestion result = new MetpexSurveyQuestion(text, k);
        questionsList.add(result);
        return result;
    }

    /**
     * Counts questions, not answer rows: a Checkbox question with three ticked boxes still adds 1.
     */
    public int getNumberOfUserAnswers() {
        int result = 0;

        for (MetpexSurveyQuestion q: questionsList) {
            if (q.hasAnswer()) {result ++;}
        }
        return result;
    }

    /**
     * Returns false at the first question reporting no answer, whatever its
     * minimumRequiredAnswers; an empty survey gives true.
     */
    public Boolean hasAllRequiredAnswers() {
        Boolean result = true;
        for (MetpexSurveyQuestion q : questionsList) {
            if (!q.hasAnswer()) {
                result = false;
                break;
            }
        }
        return result;
    }


    /**
     * Checkbox and MultiNumeric keep their state on each answer rather than on the question, so
     * those answers are reset individually as well.
     */
    public void resetUserAnswers() {
        for (MetpexSurveyQuestion q: questionsList) {
            q.resetUserAnswers();
            if ((q.type == MetpexSurveyQuestion.QuestionType.Checkbox) ||
                    (q.type == MetpexSurveyQuestion.QuestionType.MultiNumeric)) {
                for (MetpexSurveyAnswer a : q.answersList) {
                    a.resetUserAnswers();
                }
            }
        }
    }

    /**
     * Mirrors resetUserAnswers: the question is processed first, then the per-answer state of
     * Checkbox and MultiNumeric questions.
     */
    public void acceptUserAnswers() {
        for (MetpexSurveyQuestion q: questionsList) {
            q.acceptUserAnswers();
            if ((q.type == MetpexSurveyQuestion.QuestionType.Checkbox) ||
                    (q.type == MetpexSurveyQuestion.QuestionType.MultiNumeric)) {
                for (MetpexSurveyAnswer a : q.answersList) {
                    a.acceptUserAnswers();
                }
            }
        }
    }


    /**
     * Same rule as hasAllRequiredAnswers: any question without an answer makes the result false,
     * and an empty list gives true.
     */
    public Boolean gotAllRequiredAnswers() {
        Boolean result = true;
        for (MetpexSurveyQuestion q: questionsList) {
            if (! q.hasAnswer()) {
                result = false;
                break;
            }
        }
        return result;
    }

    public void addDoNotWantToTellAnswer(GroupedTableDataSection section, Context context) {
        // The row carries null userData, so handlers that check for MetpexSurveyQuestion or
        // MetpexSurveyAnswer do not match it.
        GroupedTableDataItem item = section.addRadioSelection(context.getString(R.string.metpex_settings_notell), null,0);
        item.userData = null;
    }

    /**
     * The first section is the survey title, followed by an optional coloured header per question
     * and one section per question. The tableData.questionCounter lives on the table, not here, so
     * several surveys built into the same table keep numbering on from each other.
     */
    public void buildGUI(GroupedTableData tableData){
        Context context = sbNaviApplication.getAppContext();
        String sectionText;
        // name must be non-null here, since its text is read unconditionally.
        tableData.addSection(name.getTextInUserLanguage(), null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        for(MetpexSurveyQuestion q: questionsList) {
            sectionText = q.headerAbove.getTextInUserLanguage();
            // An empty or null headerAbove text adds no header section.
            if (sectionText != null && sectionText.length() > 0) {
                GroupedTableDataSection section = tableData.addSection(sectionText, null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
                section.mTitleTypefaceStyle = Typeface.BOLD;
                section.mTitleColor = 0xff5080c0;
            }

            // With questionCounter at 2 and a required question, this gives "3. <text> *"; the
            // asterisk appears only when minimumRequiredAnswers is above 0.
            sectionText = String.format("%d. %s%s", tableData.questionCounter + 1, q.text.getTextInUserLanguage(), q.minimumRequiredAnswers > 0 ? " *" : "");
            // Run before any row is created, so each row starts from the question's current state.
            q.resetUserAnswers();
            switch(q.type) {

                case Text:
                    GroupedTableDataSection section = tableData.addSection(sectionText, q.explain.getTextInUserLanguage(), GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
                    // The back reference lets the GUI callbacks find the question; the forward
                    // reference lets setGUIValues update this row later.
                    section.userData = q;
                    q.dataSection = section;

                    section.mTitleColor = 0xff000000;

                    GroupedTableDataItem itemText  = section.addTextField("...", null, 0);
                    itemText.userData = q;
                    itemText.setTextValue(q.userAnswerText);
                    itemText.mTextSingleLine = false;
                    itemText.mTextMaxLines = 4;
                    q.dataItem = itemText;

                    // An unanswered question gets an opaque red title instead of black, marking it
                    // as still needed.
                    if (!q.hasAnswer()) {section.mTitleColor = 0xffff0000;}
                    break;
                // Combo falls through to Radio and is built as the same radio section.
                case Combo: // one choice of a list, shown as a radio selection
                case Radio:
                    GroupedTableDataSection sectionRadio  = tableData.addSection(sectionText, q.explain.getTextInUserLanguage(), GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
                    sectionRadio.userData = q;
                    q.dataSection = sectionRadio;

                    // Stored radio indexes count the "do not want to tell" row as 0, the answers
                    // as 1..n and "other" as n+1. When that row is suppressed, the displayed rows
                    // shift up by one, so a stored 2 is shown as selection 1.
                    int selectedIndex = q.userAnswerIndex;
                    // The selection is set before any rows are added; it is an index, not a
                    // reference to a row.
                    sectionRadio.setSelectedIndex(selectedIndex);
                    // without the "do not want to tell" entry every item moves up by one
                    if (q.suppressDKNA) {
                        sectionRadio.setSelectedIndex(sectionRadio.getSelectedIndex() - 1);
                    }

                    sectionRadio.mTitleColor = 0xff000000;
                    if (!q.hasAnswer()) { sectionRadio.mTitleColor = 0xffff0000;}
                    if (!q.suppressDKNA) {addDoNotWantToTellAnswer(sectionRadio, context);}
                    for (MetpexSurveyAnswer a : q.answersList) {
                        GroupedTableDataItem item = sectionRadio.addRadioSelection(a.text.getTextInUserLanguage(), null, 0);
                        item.userData = a;
                        a.dataItem = item;
                    }

                    if (q.enableOtherOption){
                        GroupedTableDataItem other = sectionRadio.addRadioSelection(context.getString(R.string.metpex_word_other), null, 0);
                        // Marked with a plain string so it is told apart from the answer rows,
                        // which carry MetpexSurveyAnswer.
                        other.userData = "other";

                        GroupedTableDataItem otherText  = sectionRadio.addTextField("...", null, 0);
                        otherText.userData = q;
                        otherText.mTextSingleLine = false;
                        otherText.mTextMaxLines = 4;
                        otherText.setTextValue(q.userAnswerText);
                        // In this case dataItem is the free-text field for "other", not a radio
                        // row; setGUIValues writes the other-text through it.
                        q.dataItem = otherText;
                    }
                    break;

                case Checkbox:
                    section = tableData.addSection(sectionText, q.explain.getTextInUserLanguage(), GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
                    section.userData = q;
                    q.dataSection = section;

                    section.mTitleColor = 0xff000000;
                    for (MetpexSurveyAnswer a : q.answersList) {
                        // Each answer is reset before its checkbox is built, so the row shows the
                        // answer's state after the reset.
                        a.resetUserAnswers();
                        // The row is made checkable by either the tick box or a tap anywhere on
                        // the row.
                        GroupedTableDataItem item  = section.addSimpeItem(a.text.getTextInUserLanguage(), null, 0, false);
                        item.setCanBeChecked(true);
                        item.setCanBeCheckedByRow(true);
                        item.userData = a;
                        item.setChecked(a.userChecked);
                        a.dataItem = item;
                        a.userChecked.booleanValue();
                    }
                    if (!q.hasAnswer()) {section.mTitleColor = 0xffff0000;}

                    break;
                case Numeric:
                    section = tableData.addSection(sectionText, q.explain.getTextInUserLanguage(), GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
                    section.userData = q;
                    q.dataSection = section;

                    section.mTitleColor = 0xff000000;
                    // The slider value is the stored userAnswerIndex; mSuppressDKNA tells the
                    // slider whether the "do not want to tell" position is offered.
                    GroupedTableDataItem itemSlider  = section.addSlider("", null, 0);
                    itemSlider.userData = q;
                    itemSlider.setIntValue(q.userAnswerIndex);
                    itemSlider.mSuppressDKNA = q.suppressDKNA;
                    q.dataItem = itemSlider;

                    if (!q.hasAnswer()) {section.mTitleColor = 0xffff0000;}
                    break;

                case MultiNumeric:
                    section = tableData.addSection(sectionText, q.explain.getTextInUserLanguage(), GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
                    section.userData = q;
                    q.dataSection = section;

                    section.mTitleColor = 0xff000000;
                    for (MetpexSurveyAnswer a : q.answersList) {
                        a.resetUserAnswers();
                        // Each answer gets two rows: a label with its text, then a slider. Only
                        // the slider is linked through userData and dataItem, because item is
                        // reassigned.
                        GroupedTableDataItem item  = section.addSimpeItem(a.text.getTextInUserLanguage(), null, 0, false);
                        item = section.addSlider("", null, 0);
                        item.userData = a;
                        item.setIntValue(a.userAnswerIndex);
                        item.mSuppressDKNA = q.suppressDKNA;
                        a.dataItem = item;
                    }
                    if (!q.hasAnswer()) {section.mTitleColor = 0xffff0000;}
                    break;
            }
            // Incremented for every question, including types with no case here, so numbering
            // never skips.
            tableData.questionCounter ++;
        }
    }

    public void addMandatoryNote(GroupedTableData tableData, Context context){
        tableData.addSection(context.getString(R.string.metpex_msg_mandatoryquestions), null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
    }

    /**
     * Fills the stored answers from a map shaped like getValuesFromGUI's output, without touching
     * any GUI rows. Values must have the expected boxed types (String, Integer or Boolean);
     * anything else throws ClassCastException. Missing keys give null text, radio index -1, slider
     * 0 and unchecked boxes.
     */
    public void setValuesFromDictionary(HashMap<String,Object> dic) {
        Object o;

        for (MetpexSurveyQuestion q: questionsList) {
            o = dic.get(q.key);
            switch(q.type) {

                case Text:
                    String sTextValue = (o == null) ? null : (String) o;
                    q.userAnswerText = sTextValue;
                    break;

                case Radio:
                    // A missing radio value becomes -1, which matches no row, not even the "do not
                    // want to tell" row at 0.
                    q.userAnswerIndex = (o == null) ? -1 : ((Integer) o).intValue();
                    if (q.enableOtherOption){
                        Object oOther = dic.get(String.format("%s:otherText", q.key));
                        String otherAnswerText = (oOther == null) ? null : (String) oOther;
                        // With n answers, "other" is stored as n+1, so only an index above n keeps
                        // the other-text; for 3 answers, index 4 keeps it and 0..3 clear it.
                        if(q.userAnswerIndex > q.answersList.size()) {
                            q.userAnswerText = otherAnswerText;
                        } else {
                            q.userAnswerText = null;
                        }
                    }
                    break;

                case Numeric:
                    q.userAnswerIndex = (o == null) ? 0: ((Integer) o).intValue();
                    break;

                case MultiNumeric:
                    for(MetpexSurveyAnswer a: q.answersList) {
                        // Per-answer values are keyed "questionKey:answerKey", for example
                        // "q5:a2".
                        o = dic.get(String.format("%s:%s", q.key, a.key));
                        a.userAnswerIndex = (o == null) ? 0 : ((Integer) o).intValue();
                        a.resetUserAnswers();
                    }
                    break;

                case Checkbox:
                    for(MetpexSurveyAnswer a: q.answersList) {
                        o = dic.get(String.format("%s:%s", q.key, a.key));
                        a.userChecked = (o == null) ? false : ((Boolean) o).booleanValue();
                        a.resetUserAnswers();
                    }
                    break;
            }
            // Runs after the stored values are set, so the question's reset starts from the values
            // just loaded.
            q.resetUserAnswers();
        }
    }

    /**
     * Like setValuesFromDictionary, but also pushes each value into the rows that buildGUI linked.
     * Rows are updated only when the link is non-null, so calling this before buildGUI changes the
     * model alone.
     */
    public void setGUIValues(HashMap<String,Object> dic) {
        Object o;

        for (MetpexSurveyQuestion q: questionsList) {
            GroupedTableDataSection section = q.dataSection;
            o = dic.get(q.key);
            switch (q.type) {

                case Text:
                    String sTextValue = (o == null) ? null : (String) o;
                    q.userAnswerText = sTextValue;
                    q.resetUserAnswers();

                    GroupedTableDataItem itemText = q.dataItem;
                    if (itemText != null) {
                        itemText.setTextValue(q.userAnswerText);
                    }
                    break;

                case Radio:
                    q.userAnswerIndex = (o == null) ? -1 : ((Integer) o).intValue();
                    q.resetUserAnswers();

                    if (section != null) {
                        // Converts the stored index back to the displayed one, as buildGUI does;
                        // with the DKNA row suppressed, a stored 1 selects row 0.
                        section.setSelectedIndex(q.suppressDKNA ? q.userAnswerIndex - 1 : q.userAnswerIndex);
                    }

                    if (q.enableOtherOption){
                        Object oOther = dic.get(String.format("%s:otherText", q.key));
                        String otherAnswerText = (oOther == null) ? null : (String) oOther;
                        if(q.userAnswerIndex > q.answersList.size()) {
                            q.userAnswerText = otherAnswerText;
                        } else {
                            q.userAnswerText = null;
                        }
                        // A second reset follows the change to userAnswerText, so the reset sees
                        // the updated text too.
                        q.resetUserAnswers();
                        GroupedTableDataItem other = q.dataItem;
                        if (other != null) {
                            other.setTextValue(q.userAnswerText);
                        }
                    }

                    break;

                case Numeric:

                    q.userAnswerIndex = (o == null) ? 0 : ((Integer) o).intValue();
                    q.resetUserAnswers();

                    GroupedTableDataItem item = q.dataItem;
                    if (item != null) {
                        item.setIntValue(q.userAnswerIndex);
                    }
                    break;

                case MultiNumeric:
                    for(MetpexSurveyAnswer a: q.answersList) {
                        // item is the slider that buildGUI stored in dataItem, not the label row
                        // above it.
                        item = a.dataItem;
                        o = dic.get(String.format("%s:%s", q.key, a.key));
                        a.userAnswerIndex = (o == null) ? 0 : ((Integer) o).intValue();
                        a.resetUserAnswers();
                        if (item != null) {
                            item.setIntValue(a.userAnswerIndex);
                        }
                    }
                    break;

                case Checkbox:
                    for(MetpexSurveyAnswer a: q.answersList) {
                        item = a.dataItem;
                        o = dic.get(String.format("%s:%s", q.key, a.key));
                        a.userChecked = (o == null) ? false : ((Boolean) o).booleanValue();
                        a.resetUserAnswers();
                        if (item != null) {item.setChecked(a.userChecked);}
                    }
                    break;
            }
        }
    }


    /**
     * Reads the stored user* fields, not the temp fields the GUI callbacks write, so edits appear
     * here only after they have been copied into the stored fields. Text answers are never null in
     * the result, and types without a case here add no entry.
     */
    public HashMap<String,Object> getValuesFromGUI(){
        HashMap<String,Object> result = new HashMap<>();


        for (MetpexSurveyQuestion q: questionsList) {
            // Starts as the empty string so the Text case and the other-text can fall back to "".
            Object oValue = "";
            switch (q.type) {

                case Text:
                    oValue = (q.userAnswerText != null)? q.userAnswerText : "";
                    result.put(q.key, oValue);
                    break;

                case Radio:
                    Integer int1 = q.userAnswerIndex;
                    result.put(q.key, int1.intValue());

                    if (q.enableOtherOption){
                        String key2 = String.format("%s:otherText", q.key);
                        // Same "other is n+1" rule as in setValuesFromDictionary: the other-text
                        // entry is always written when the option is enabled, and it is empty
                        // unless "other" was chosen.
                        if(int1.intValue() > q.answersList.size()) {
                            oValue = q.userAnswerText != null ? q.userAnswerText : "";
                            result.put(key2, oValue);
                        }
                        else {
                            result.put(key2, "");
                        }
                    }
                    break;

                case Numeric:
                    Integer int3Answer = q.userAnswerIndex;
                    // With the DKNA position suppressed, a slider still at 0 is sent as -1; for
                    // example a stored 0 is written as -1, while 3 stays 3.
                    if (q.suppressDKNA == true && int3Answer == 0) {int3Answer = -1;}
                    result.put(q.key, int3Answer.intValue());
                    break;

                case MultiNumeric:
                    for(MetpexSurveyAnswer a: q.answersList) {
                        Integer _int3Answer= a.userAnswerIndex;
                        if (q.suppressDKNA == true && _int3Answer == 0) {_int3Answer = -1;}
                        result.put(String.format("%s:%s", q.key, a.key),  _int3Answer.intValue());
                    }
                    break;

                case Checkbox:
                    for(MetpexSurveyAnswer a: q.answersList) {
                        // Each checkbox is written as a Boolean under "questionKey:answerKey";
                        // userChecked must be non-null because it is unboxed here.
                        result.put(String.format("%s:%s", q.key, a.key),  a.userChecked.booleanValue());
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Compares each stored answer with its temp counterpart and stops at the first difference.
     * Radio and Numeric compare indexes, Text compares strings with null counting as a value, and
     * Checkbox and MultiNumeric check every answer.
     */
    public Boolean isGUIDirty() {
        Boolean result = false;
        for (MetpexSurveyQuestion q: questionsList) {
            switch (q.type) {
                case Text:
                    // The null-aware comparison counts null versus "" as a change, but null versus
                    // null as no change.
                    if (q.userAnswerText == null ? q.tempUserAnswerText != null : ! q.userAnswerText.equals(q.tempUserAnswerText)) {
                        result = true;
                    }
                    break;

                case Radio:
                    if (q.userAnswerIndex != q.tempUserAnswerIndex){
                        result = true;
                    }
                    break;

                case Numeric:
                    if (q.userAnswerIndex != q.tempUserAnswerIndex){
                        result = true;
                    }
                    break;

                case MultiNumeric:
                    for(MetpexSurveyAnswer a: q.answersList) {
                        if (a.userAnswerIndex != a.tempUserAnswerIndex) {
                            result = true;
                            // This break leaves only the inner loop; the check after the switch
                            // then ends the outer loop.
                            break;
                        }
                    }
                    break;

                case Checkbox:
                    for(MetpexSurveyAnswer a: q.answersList) {
                        // Compared with != on the fields as declared on MetpexSurveyAnswer; if
                        // they are boxed Booleans, that compares object references.
                        if (a.userChecked != a.tempUserChecked) {
                            result = true;
                            break;
                        }
                    }
                    break;

            }
            // Stops at the first dirty question, since one difference decides the result.
            if (result == true) {break;}
        }
        return result;
    }

    /**
     * The class is matched exactly, so subclasses of MetpexSurveyQuestion or MetpexSurveyAnswer
     * are ignored. The contains check stops sections that belong to another survey in the same
     * table from updating this one.
     */
    public void GUICheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item){
        if (section.userData != null && section.userData.getClass().equals(MetpexSurveyQuestion.class)){
            MetpexSurveyQuestion q = (MetpexSurveyQuestion) section.userData;

            if (questionsList.contains(q)) {
                if (item.userData.getClass().equals(MetpexSurveyAnswer.class)) {
                    MetpexSurveyAnswer a = (MetpexSurveyAnswer) item.userData;
                    if (q.type == MetpexSurveyQuestion.QuestionType.Checkbox) {
                        // Only the temp flag is updated; the stored userChecked stays the same, so
                        // isGUIDirty can see the change.
                        a.tempUserChecked = item.getChecked();
                    }
                }
            }
        }
    }


    /**
     * Converts the displayed row index back to the stored numbering, where the DKNA row is 0; with
     * the DKNA row suppressed, picking displayed row 0 stores 1.
     */
    public void GUIRadioSelection(GroupedTableDataSection section, int selectedIndex){
        if (section.userData != null && section.userData.getClass().equals(MetpexSurveyQuestion.class)){
            MetpexSurveyQuestion q = (MetpexSurveyQuestion) section.userData;

            if (questionsList.contains(q)) {
                q.tempUserAnswerIndex = selectedIndex;
                if (q.suppressDKNA == true) {q.tempUserAnswerIndex ++;}
            }
        }
    }

    public void GUISliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem item){
        if (section.userData != null && section.userData.getClass().equals(MetpexSurveyQuestion.class)){
            MetpexSurveyQuestion q = (MetpexSurveyQuestion) section.userData;

            if (questionsList.contains(q)) {
                switch (q.type) {
                    case Numeric:
                        // Takes the slider value as is, except that 0 becomes -1 when the DKNA
                        // position is suppressed, matching getValuesFromGUI.
                        q.tempUserAnswerIndex = item.getIntValue();
                        if (q.suppressDKNA == true && q.tempUserAnswerIndex == 0) {q.tempUserAnswerIndex = -1;}
                        break;
                    case MultiNumeric:
                        // The answer is found through the slider's userData, which buildGUI set on
                        // the slider and not on its label row.
                        if (item.userData.getClass().equals(MetpexSurveyAnswer.class)) {
                            MetpexSurveyAnswer a = (MetpexSurveyAnswer) item.userData;
                            a.tempUserAnswerIndex = item.getIntValue();
                            if (q.suppressDKNA == true && a.tempUserAnswerIndex == 0) {a.tempUserAnswerIndex = -1;}
                        }
                        break;
                }
            }
        }
    }


    public void GUITextFieldChanged(GroupedTableDataSection section, GroupedTableDataItem item, String editText){
        if (section.userData != null && section.userData.getClass().equals(MetpexSurveyQuestion.class)){
            MetpexSurveyQuestion q = (MetpexSurveyQuestion) section.userData;

            if (questionsList.contains(q)) {
                // The text is stored on the question, whether it comes from a Text field or from
                // the "other" field of a Radio question.
                q.tempUserAnswerText = editText;
            }
        }
    }


    /*  XML BEGIN  */
        /* XML SERIALIZATION BEGIN */
    public String toXmlString(Boolean includeHeader, int prefixSpaces, Boolean brief) {
        return MetpexSurvey.toXmlString(this, includeHeader, prefixSpaces, brief);
    }

    /**
     * In brief mode, variableGroup, name, lat, lon and routefile are left out, and brief is passed
     * to each question. Each question is indented by depth*4 plus prefixSpaces; with prefixSpaces
     * 2 and depth 2 inside <questions>, that gives 10 spaces.
     */
    public static String toXmlString(MetpexSurvey survey, Boolean includeHeader, int prefixSpaces, Boolean brief) {
        SBXmlBuilder xml = new SBXmlBuilder();
        xml.prefixSpaces = prefixSpaces;
        if (includeHeader) {xml.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");}
        // Each depth increment must be paired with a decrement before the closing tag, so nested
        // lines stay indented consistently.
        xml.addLine("<questionnaire>"); xml.depth ++;
            xml.addString( survey.key, "key");
            xml.addString( survey.campaignKey, "campaignKey");
            xml.addString( survey.identifier,"identifier");
            xml.addInteger( survey.version,"version");
            if (!brief) {
                xml.addString(survey.variableGroup.toCode(), "variableGroup");

                xml.addMultilingualString(survey.name,"name");

                xml.addDouble(survey.lat, "lat");
                xml.addDouble(survey.lon, "lon");

                xml.addString(survey.routeFile, "routefile");
            }

            xml.addLine("<questions>"); xml.depth++;
            for(MetpexSurveyQuestion question: survey.questionsList) {
                xml.addXmlString(question.toXmlString(xml.depth*4 + prefixSpaces, brief));
            }
            xml.depth--; xml.addLine("</questions>");

        xml.depth --; xml.addLine("</questionnaire>");
        return xml.toString();
    }
    /* XML SERIALIZATION END */

    /* XML PARSING BEGIN */

    public static MetpexSurvey surveyFromXmlElement(Element xmlNode){
        // Returns null, not a partly filled survey, when loading fails.
        MetpexSurvey result = new MetpexSurvey();
        if (result.loadFromXmlElement(xmlNode)) { return result;}
        return null;
    }

    /**
     * Appends parsed questions to questionsList without clearing it, so reloading an instance
     * needs empty() first. Missing scalar values fall back to 0 through the parse helpers. The
     * result is false only when the questions/question path is absent; questions that fail to
     * parse are skipped.
     */
    public Boolean loadFromXmlElement(Element xmlNode){
        Boolean result = true;

        key = XmlUtils.getValue(xmlNode, "key");
        campaignKey = XmlUtils.getValue(xmlNode, "campaignKey");
        identifier = XmlUtils.getValue(xmlNode, "identifier");
        String temp = XmlUtils.getValue(xmlNode, "version");
        version = SbUtils.parseInteger(temp, 0);


        variableGroup = VariableGroup.fromCode(XmlUtils.getValue(xmlNode, "variableGroup"));
        // Reads the first <name> child as a nested multilingual element.
        name = MultilingualString.fromXmlElement(XmlUtils.getFirstElement(xmlNode, "name"));

        routeFile = XmlUtils.getValue(xmlNode, "routefile");

        String strlat =  XmlUtils.getValue(xmlNode, "lat");
        String strlon =  XmlUtils.getValue(xmlNode, "lon");

        // A missing or unparseable coordinate becomes 0.0 rather than failing the load.
        double latFallback = 0.0, lonFallback = 0.0;

        lat = SbUtils.parseDouble(strlat, latFallback);
        lon = SbUtils.parseDouble(strlon, lonFallback);

        NodeList nodes = XmlUtils.getElementsInPath(xmlNode, "questions", "question");
        if (nodes == null) { return false;}

        for (int i = 0, childCount = nodes.getLength(); i < childCount; i++) {
            MetpexSurveyQuestion question = MetpexSurveyQuestion.fromXmlElement((Element) nodes.item(i));
            if (question != null) {questionsList.add(question);}
        }

        return result;
    }

    /**
     * Returns false for a null string, for XML that the DOM helper cannot parse, or when there is
     * no questionnaire element.
     */
    public Boolean loadFromXmlString(String xmlString){
        Element node;
        if (xmlString == null) {return false;}
        Document doc = XmlUtils.getDomElement(xmlString);
        if (doc == null) { return false;}

        node = XmlUtils.getFirstElement(doc, "questionnaire");
        if (node == null) { return false;}

        return loadFromXmlElement(node);
    }

    public static MetpexSurvey surveyFromXmlString(String xmlString){
        MetpexSurvey result = new MetpexSurvey();
        if (result.loadFromXmlString(xmlString)) { return result;}

        return null;
    }

    /**
     * Whatever the asset reader returns, including null, goes straight to the string parser, which
     * returns null on failure.
     */
    public static MetpexSurvey surveyFromAssetFile(String filePath){
        String fileContents = SbUtils.readFromAssets(filePath);
        return surveyFromXmlString(fileContents);
    }
    /* XML PARSING END */
    /*  XML END  */

    /* SYNCHRONIZATION */

    private ByteArrayOutputStream httpData = null;
    public String httpBody;
    private HttpRequest httpRequest = null;

    /**
     * Starts a fresh request on each call, with this instance as the request's delegate. The
     * outcome arrives later in processHttpRequestResult, not as a return value.
     */
    public void loadFromWeb(String url) {
        httpData = null; httpData = new ByteArrayOutputStream();
        httpBody = null;
        httpRequest = null;
        httpRequest = new HttpRequest();
        httpRequest.delegate = this;

        HttpRequestParams params = new HttpRequestParams();
        params.url = url;
        httpRequest.execute(params);
    }

    @Override
    public void processHttpRequestResult(HttpRequestResult result) {
        // Success needs both a successful request and a body that parses; otherwise the delegate
        // is told the load failed. Parsing fills this same instance.
        if (result.success == true && loadFromXmlString(result.httpBody)){
            if (delegate != null) {delegate.surveryFinished(this, MetpexSurveyListener.SurveyDelegateFinishStatus.SurveyDelegateFinishStatusSuccess);}
        } else {
            if(delegate != null) {delegate.surveryFinished(this, MetpexSurveyListener.SurveyDelegateFinishStatus.SurveyDelegateFinishStatusFailure);}
        }
    }

    /**
     * Updates texts and version from another survey, matching questions by key; questions that
     * exist only in the other survey are ignored, and a null other changes nothing. name must be
     * non-null on this instance.
     */
    public void copyTextsFrom(MetpexSurvey other){
        if (other != null) {
            name.copyTextsFrom(other.name);
            version = other.version;

            for (MetpexSurveyQuestion q : questionsList) {
                MetpexSurveyQuestion oq = other.itemWithKey(q.key);
                if (oq != null) {
                    q.copyTextsFrom(oq);
                }
            }
        }
    }

    public File getUpdateFile(){
        // The file is named after the key inside the METPEX cache directory; for key "abc" this
        // gives "abc.xml".
        return new File(MetpexJourneysCollection.metpexCacheDir(), String.format("%s.xml", key));
    }

    public void updateFromCache(){
        File file = getUpdateFile();
        // Without a cached file the texts from the asset stay as they are.
        if (file.exists() == false) { return;}

        MetpexSurvey other = surveyFromXmlString(SbUtils.readFromFile(file));
        copyTextsFrom(other);
    }

    private static MetpexSurvey sharedQuestionnaire_UP_local = null;
    /**
     * Built once from the bundled asset, then overlaid with any cached texts; later calls return
     * the same instance with its answers.
     */
    public static MetpexSurvey questionnaire_UP_local() {
        if (sharedQuestionnaire_UP_local == null) {
            sharedQuestionnaire_UP_local = MetpexSurvey.surveyFromAssetFile("METPEX/Questionnaires/metpex_questionnaire_UP.xml");
            sharedQuestionnaire_UP_local.updateFromCache();
        }
        return sharedQuestionnaire_UP_local;
    }


    @Override
    public void setValueFromXml(String name, String value) {
        // The base class handles the ordinary tags first; variableGroup then overrides the field
        // with the code converted by fromCode.
        super.setValueFromXml(name, value);
        if (name.equals("variableGroup")) {
            this.variableGroup = VariableGroup.fromCode(value);
        }
    }
}
