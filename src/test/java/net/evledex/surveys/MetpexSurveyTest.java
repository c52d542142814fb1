/*
 * Parses the questionnaire XML files the survey servers send and writes them back with user
 * answers, checking that texts and answers survive the round trip. It then checks how hasAnswer
 * decides per question type: radio or numeric needs an index other than -1, multi-rating needs its
 * minimum number of rated items, checkbox lists need a ticked item, and text needs a non-empty
 * string unless no answer is required. gotAllRequiredAnswers is true only after each required
 * question of a questionnaire has one.
 */
package net.evledex.surveys;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import net.evledex.surveys.MetpexSurveyQuestion.QuestionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The questionnaire format the survey servers send (stubs/webservice/surveys) and the rule that a
// question counts as answered once it has its minimum number of answers.
@RunWith(RobolectricTestRunner.class)
public class MetpexSurveyTest {
    /**
     * Reads a questionnaire file named after its variable group code, relative to the working
     * directory of the test run.
     */
    static MetpexSurvey read(String vg) throws Exception {
        return MetpexSurvey.surveyFromXmlString(new String(Files.readAllBytes(new File("stubs/webservice/surveys/" + vg + ".xml").toPath())));
    }

    @Test
    public void questionnaireIsParsedAndWrittenBackWithItsAnswers() throws Exception {
        MetpexSurvey bl = read("BL");
        assertEquals("bl-2026", bl.key);
        assertEquals(MetpexSurvey.VariableGroup.Group01BL, bl.variableGroup);
        assertEquals("Your journey", bl.name.getText());
        MetpexSurveyQuestion purpose = bl.itemAt(0), often = bl.itemAt(1);
        assertEquals(QuestionType.Radio, purpose.type);
        assertTrue(purpose.enableOtherOption);
        assertEquals("Leisure", purpose.itemAt(2).text.getText());
        assertEquals(QuestionType.Combo, often.type);
        assertTrue(often.suppressDKNA);
        assertEquals(1, often.minimumRequiredAnswers);

        // Index 4 is the question's other option, whose text goes into userAnswerText.
        purpose.userAnswerIndex = 4; // "other", with its text
        purpose.userAnswerText = "Shopping";
        bl.name.setText("Bob's journey"); // texts are kept as they are, inside CDATA
        // Writes the survey with its answers and parses the output, so the three assertions after
        // it test both directions.
        MetpexSurvey again = MetpexSurvey.surveyFromXmlString(bl.toXmlString(true, 0, false));
        assertEquals("Bob's journey", again.name.getText());
        assertEquals(4, again.itemAt(0).userAnswerIndex);
        assertEquals("Shopping", again.itemAt(0).userAnswerText);
        assertEquals(2, again.count());
        // A questionnaire without questions parses to null instead of an empty survey.
        assertNull(MetpexSurvey.surveyFromXmlString("<questionnaire><key>x</key><name>x</name></questionnaire>")); // no questions
    }

    @Test
    public void aQuestionIsAnsweredOnceItHasItsMinimumAnswers() throws Exception {
        // Each file's first question has a different type, so each hasAnswer rule is tested on its
        // own question.
        MetpexSurveyQuestion radio = read("TM").itemAt(0), rates = read("UM").itemAt(0), ticks = read("UG").itemAt(0);
        MetpexSurveyQuestion numeric = read("T1").itemAt(0), text = read("T1").itemAt(1);
        assertFalse(radio.hasAnswer());
        radio.userAnswerIndex = 1;
        assertTrue(radio.hasAnswer());

        rates.itemAt(0).userAnswerIndex = 3; // 2 of 3 needed
        assertFalse(rates.hasAnswer());
        // Index 0 counts as an answer, so two of the three items are now rated.
        rates.itemAt(2).userAnswerIndex = 0;
        assertTrue(rates.hasAnswer());

        assertFalse(ticks.hasAnswer());
        ticks.itemAt(1).userChecked = true;
        assertTrue(ticks.hasAnswer());

        assertFalse(numeric.hasAnswer()); // -1: not answered
        numeric.userAnswerIndex = 0;
        assertTrue(numeric.hasAnswer());

        // An empty string does not count as an answer while an answer is still required.
        text.userAnswerText = "";
        assertFalse(text.hasAnswer());
        text.userAnswerText = "Home";
        assertTrue(text.hasAnswer());
        text.minimumRequiredAnswers = 0;
        text.userAnswerText = null;
        assertTrue(text.hasAnswer()); // optional

        MetpexSurvey t1 = read("T1");
        // Read again so that the edits to the earlier T1 copies do not apply. Both of its
        // questions need an answer.
        assertFalse(t1.gotAllRequiredAnswers());
        t1.itemAt(0).userAnswerIndex = 2;
        t1.itemAt(1).userAnswerText = "Home";
        assertTrue(t1.gotAllRequiredAnswers());
    }
}
