/*
 * Drives the survey screens against a local survey web service: making a journey with a leg,
 * reopening it from disk, submitting it, refreshing the server list and profile questionnaire,
 * interviewer mode, deleting journeys, the settings screen, and paged questionnaires. The survey
 * classes keep journeys, servers and questionnaires in statics, so the @Before method empties the
 * journey directory and the server list and resets every setting the tests rely on. openJourneys
 * is the shared entry point: it starts the list screen and waits for the server list fetch. Each
 * later screen is taken with next and closed with returnTo, so the result reaches the screen that
 * opened it.
 */
package net.evledex.surveys;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static net.evledex.testing.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import net.evledex.testing.WebService;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.datamodels.CountriesCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The survey screens against the survey-server stand-in (stubs/webservice/surveys), reached by the
// host names the CDS lists.
@RunWith(RobolectricTestRunner.class)
public class MetpexJourneysTest {
    /**
     * ws.data holds what the server writes, such as submitted journeys (314), and ws.server can be
     * stopped to make fetches fail (334).
     */
    @Rule public WebService ws = new WebService();

    @Before
    public void participant() {
        // The survey classes keep their lists in statics: start from an empty disk for each test.
        for (File f : MetpexJourneysCollection.metpexDir().listFiles()) f.delete();
        // Points the server list file into the app's storage directory so the fallback test can
        // read it back at 337.
        MetpexServersCDS.localServersFile = new File(sbNaviApplication.getStorageDirFile(), "metpex.cds");
        MetpexServersCDS.localServers.clear();
        // Both consents are given here. The settings test clears them to check that the screen
        // stores them.
        UserSettings.setMetpexConsentAge(true);
        UserSettings.setMetpexConsentAgree(true);
        // Clears the selection first, then selects s1 and s2 again, so a selection from an earlier
        // test cannot remain.
        UserSettings.clearMetpexSelectedServers();
        UserSettings.setMetpexSelectedServer(true, "s1");
        UserSettings.setMetpexSelectedServer(true, "s2");
        // An empty campaign ID is the participant default. The interviewer test sets one before
        // opening the list.
        UserSettings.setMetpexCampaignID("");
        UserSettings.setMetpexCountry("ES");
        // Profile answers are prefilled; a key with a colon stores one option's boolean. The
        // settings test clears them again.
        UserSettings.metpexUPAnswers().clear();
        UserSettings.metpexUPAnswers().putInt("UP01", 1);
        UserSettings.metpexUPAnswers().putInt("UP02", 2);
        UserSettings.metpexUPAnswers().putInt("UP03", 1);
        UserSettings.metpexUPAnswers().putBoolean("UP04:UP04_2", true);
    }

    static MetpexJourneysActivity openJourneys() throws Exception {
        // setup runs the activity through create, start and resume before the wait.
        MetpexJourneysActivity list = Robolectric.buildActivity(MetpexJourneysActivity.class, new Intent()).setup().get();
        waitFor(() -> list.findViewById(R.id.button_settings).getVisibility() == View.VISIBLE); // server list fetched
        return list;
    }

    @Test
    public void newJourneyWithALegIsSavedReopenedAfterARestartAndSubmitted() throws Exception {
        MetpexJourneysActivity list = openJourneys();
        // Both servers, s1 and s2, are in the fetched list.
        assertEquals(2, MetpexServersCDS.localServers.size());

        // A new journey first asks for a server and then one of its campaigns. Returning from the
        // selector hands its result to the list.
        click(list, "Add new journey");
        MetpexServerSelectorActivity selector = next(list, MetpexServerSelectorActivity.class);
        click(selector, "Transit survey A");
        waitFor(() -> texts(selector).contains("Commuting 2026"));
        click(selector, "Commuting 2026");
        returnTo(list, selector);

        // Waits for the dialog's agree checkbox. It is ticked before the positive button is
        // pressed.
        waitFor(() -> dialog().findViewById(R.id.checkbox_agree) != null); // PI statement
        ((CheckBox) dialog().findViewById(R.id.checkbox_agree)).setChecked(true);
        press(BUTTON_POSITIVE);
        // The list starts the questionnaires only after the dialog closes, so the test waits for
        // the pending activity.
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        MetpexQuestionnairesActivity general = next(list, MetpexQuestionnairesActivity.class);
        click(general, "Work");
        click(general, "Daily"); // combo
        general.findViewById(R.id.button_next).performClick();
        slide(general, "Comfort", 4); // multinumeric, 2 answers needed
        slide(general, "Punctuality", 5);
        general.findViewById(R.id.button_next).performClick();
        slide(general, "How satisfied", 3); // the T1 text is left for later
        // Saves with the text question still blank, so 249 expects the "* " prefix of an
        // unfinished journey.
        general.findViewById(R.id.button_right).performClick();
        returnTo(list, general);
        // texts(list) is the failure message, so a mismatch shows what the list does show.
        assertTrue(texts(list).toString(), texts(list).contains("* Commuting 2026 Survey"));

        click(list, "Commuting 2026 Survey");
        EditMetpexJourneyActivity journey = next(list, EditMetpexJourneyActivity.class);
        click(journey, "Answer the general questionnaires");
        general = next(journey, MetpexQuestionnairesActivity.class);
        // Two next clicks skip the pages answered before and reach the page with the open text
        // question.
        general.findViewById(R.id.button_next).performClick();
        general.findViewById(R.id.button_next).performClick();
        type(general, "Where does it start", "Home to office");
        general.findViewById(R.id.button_right).performClick();
        returnTo(journey, general);
        assertTrue(texts(journey).contains("You can edit these answers until you add the first leg."));

        click(journey, "Add new leg");
        // Zero-based in the order given: 0 walking, 1 bicycle, 2 train, 3 bus. That matches the
        // "By Bus" row at 274 and pt_road at 315.
        choose(3); // transport modes in their order: walking, bicycle, train, bus, …
        press(BUTTON_POSITIVE);
        waitFor(() -> shadowOf(journey).peekNextStartedActivity() != null);
        MetpexQuestionnairesActivity legQuestions = next(journey, MetpexQuestionnairesActivity.class);
        click(legQuestions, "Yes");
        legQuestions.findViewById(R.id.button_next).performClick();
        tick(legQuestions, "More services");
        legQuestions.findViewById(R.id.button_next).performClick();
        slide(legQuestions, "Overall", 4);
        legQuestions.findViewById(R.id.button_right).performClick();
        returnTo(journey, legQuestions);
        click(journey, "By Bus");
        EditMetpexSurveyActivity cancelled = next(journey, EditMetpexSurveyActivity.class);
        // The left button leaves the leg editor without saving. 278 checks the leg added earlier
        // is still in the journey.
        cancelled.findViewById(R.id.button_left).performClick();
        returnTo(journey, cancelled);
        assertEquals(1, MetpexJourneysCollection.sharedInstance().get(0).legs.count()); // the unsaved leg survives a cancelled leg editor
        assertTrue(texts(journey).toString(), texts(journey).stream().anyMatch(t -> t.endsWith("By Bus")));

        click(journey, "By Bus");
        EditMetpexSurveyActivity leg = next(journey, EditMetpexSurveyActivity.class);
        type(leg, "Origin/City", "Valencia");
        type(leg, "Origin/Area", "Ruzafa");
        type(leg, "Destination/City", "Valencia");
        type(leg, "Destination/Area", "Benimaclet");
        click(leg, "Date and time");
        ((DatePickerDialog) dialog()).updateDate(2026, 11, 15);
        press(BUTTON_POSITIVE);
        ((TimePickerDialog) dialog()).updateTime(8, 30);
        press(BUTTON_POSITIVE);
        assertTrue(texts(leg).contains("15/12/2026 08:30"));
        leg.findViewById(R.id.button_right).performClick();
        returnTo(journey, leg);
        journey.findViewById(R.id.button_right).performClick();
        returnTo(list, journey);
        // Read before the restart because the submitted file is named after the journey's ID
        // (314).
        String id = MetpexJourneysCollection.sharedInstance().get(0).ID;

        // Restart: a new list screen reads the journey back from its file.
        list.finish();
        // Emptying the static collection makes the new list screen rebuild it from the journey
        // files.
        MetpexJourneysCollection.sharedInstance().clear();
        MetpexJourneysActivity restarted = openJourneys();
        assertTrue(texts(restarted).contains("Commuting 2026 Survey")); // complete: no "* "
        click(restarted, "Commuting 2026 Survey");
        EditMetpexJourneyActivity reopened = next(restarted, EditMetpexJourneyActivity.class);
        click(reopened, "General questionnaires");
        general = next(reopened, MetpexQuestionnairesActivity.class);
        assertFalse(texts(general).contains("null") || subtitles(general).contains("null")); // blank headers and footers stay blank
        // Ticking the row selects the journey for the submit button.
        tick(restarted, "Commuting 2026 Survey");
        restarted.findViewById(R.id.button_submit).performClick();
        // Waits until the dialog shows with the Success title, since submission finishes after the
        // click.
        waitFor(() -> dialog().isShowing() && "Success".equals(shadowOf(dialog()).getTitle().toString()));
        assertEquals("Your journeys were submitted. You earned 120 SCUs. Thank you!", shadowOf(dialog()).getMessage().toString());
        assertTrue(subtitles(restarted).stream().anyMatch(t -> t.endsWith("[120 SCUs earned]")));
        // The server writes each submitted journey under its server's directory, here s1, named by
        // journey ID.
        String xml = new String(Files.readAllBytes(new File(ws.data.getRoot(), "surveys/s1/" + id + ".xml").toPath()));
        // Each fragment must appear in the XML as written. The start date is matched as a prefix
        // holding the picked year, month, day, hour and minute.
        for (String s : new String[] {"<submittedflag>1</submittedflag>", "<campaignKey>c-commute</campaignKey>", "<transporttype>pt_road</transporttype>",
                "<originCity><![CDATA[Valencia]]></originCity>", "<destinationArea><![CDATA[Benimaclet]]></destinationArea>", "<startdate>202612150830",
                "<useranswertext><![CDATA[Home to office]]></useranswertext>", "<userchecked>1</userchecked>"}) {
            // Uses the fragment as the message, so a failure names the missing one.
            assertTrue(s, xml.contains(s));
        }
        // Checks that no unset field was written out as the text "null".
        assertFalse(xml.contains("null"));
    }

    @Test
    public void theServerListAndTheProfileQuestionnaireAreRefreshedAndAFailedFetchKeepsTheLocalList() throws Exception {
        // Resets the static local questionnaire to version 1 and deletes its update file, so the
        // fetch at 327 finds the server's version newer.
        MetpexSurvey.questionnaire_UP_local().version = 1; // the one the app ships
        MetpexSurvey.questionnaire_UP_local().getUpdateFile().delete();
        openJourneys();
        assertEquals("Transit survey B", MetpexServersCDS.localServers.itemWithID("s2").Name);
        assertEquals(2, MetpexSurvey.questionnaire_UP_local().version); // the web's is newer
        assertEquals("Gender (as you describe it)", MetpexSurvey.questionnaire_UP_local().itemWithKey("UP01").text.getText());
        assertTrue(MetpexSurvey.questionnaire_UP_local().getUpdateFile().exists());
        // Searches all dialogs shown so far, because the update notice need not be the current
        // one.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> "Questionnaire updated".equals(shadowOf((AlertDialog) d).getTitle().toString())));

        // With the server stopped the fetch fails. 336 and 337 check that the server list from the
        // earlier fetch is still in memory and in its file.
        ws.server.stop();
        openJourneys();
        assertEquals(2, MetpexServersCDS.localServers.size());
        assertTrue(new String(Files.readAllBytes(MetpexServersCDS.localServersFile.toPath())).contains("<id>s2</id>"));
    }

    @Test
    public void interviewerModeTakesTheCampaignFromSettingsAndTheProfileQuestionnaireFromTheServer() throws Exception {
        // With a campaign ID set and s2 deselected, the list skips the server selector and the PI
        // statement and opens the questionnaires directly.
        UserSettings.setMetpexCampaignID("c-night");
        UserSettings.setMetpexSelectedServer(false, "s2");
        MetpexJourneysActivity list = openJourneys();
        click(list, "Add new journey");
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null); // no server selector, no PI statement
        MetpexQuestionnairesActivity questions = next(list, MetpexQuestionnairesActivity.class);
        // The footer counts questionnaire pages. The profile one comes first here, so it is taken
        // from the server.
        assertEquals("1 of 4", ((TextView) questions.findViewById(R.id.text_footer_label)).getText().toString()); // UP, BL, UM, T1
        assertTrue(texts(questions).contains("About you (2026 edition)"));
        questions.findViewById(R.id.button_right).performClick();
        returnTo(list, questions);
        // The list labels an unfinished interviewer journey with the campaign key from settings.
        assertTrue(texts(list).contains("* c-night Survey"));
        MetpexJourney journey = MetpexJourneysCollection.sharedInstance().get(0);
        assertTrue(journey.interviewerMode);
        assertEquals("c-night", journey.questionnaire03_T1.campaignKey);
    }

    @Test
    public void aJourneyIsDeletedAndAFileThatFailsToLoadIsDropped() throws Exception {
        // Saves a journey with no legs, which the list shows with the "* " prefix.
        new MetpexJourney(null, "Old trip", new Date(), false, null).save();
        // A truncated XML file that cannot be parsed as a journey.
        Files.write(new File(MetpexJourneysCollection.metpexDir(), "broken.xml").toPath(), "<journey><name>".getBytes());
        MetpexJourneysActivity list = openJourneys();
        assertTrue(texts(list).contains("* Old trip")); // no legs yet
        assertEquals(1, MetpexJourneysCollection.sharedInstance().size());
        assertEquals(1, MetpexJourneysCollection.metpexDir().list().length); // the broken file is gone
        // A long click asks for confirmation, and the positive button deletes both the list entry
        // and its file.
        longClick(list, "Old trip");
        press(BUTTON_POSITIVE);
        assertFalse(texts(list).contains("* Old trip"));
        assertEquals(0, MetpexJourneysCollection.metpexDir().list().length);
    }

    @Test
    public void settingsKeepServersProfileAnswersConsentCountryCampaignAndInterviewer() throws Exception {
        // Clears servers, profile answers and consent, so everything checked after 400 must have
        // come from the settings screen.
        UserSettings.clearMetpexSelectedServers();
        UserSettings.metpexUPAnswers().clear();
        UserSettings.setMetpexConsentAge(false);
        UserSettings.setMetpexConsentAgree(false);
        MetpexJourneysActivity list = openJourneys();
        list.findViewById(R.id.button_settings).performClick();
        MetpexSettingsActivity settings = next(list, MetpexSettingsActivity.class);
        tick(settings, "Transit survey A");
        click(settings, "Female");
        click(settings, "18 to 34");
        click(settings, "Student");
        click(settings, "Bus");
        slide(settings, "public transport where you live", 4);
        type(settings, "Anything else", "More night buses");
        click(settings, "I am 18");
        click(settings, "I agree");
        click(settings, "Country");
        // The dialog lists countries in the sorted collection's order, so the index is looked up
        // by code and not fixed.
        choose(CountriesCollection.sortedInstance().indexForCode("GR"));
        press(BUTTON_POSITIVE);
        ImageView flag = find(settings, "Greece", R.id.imageFeature);
        // Checks the flag row shows the drawable for the chosen country.
        assertEquals(R.drawable.country_gr, shadowOf(flag.getDrawable()).getCreatedFromResId());
        type(settings, "Campaign ID", "c-night");
        type(settings, "Interviewer ID", "int-7");
        // The right button saves and finishes the screen. 400 reloads the stored settings to prove
        // they were written.
        settings.findViewById(R.id.button_right).performClick();
        assertTrue(settings.isFinishing());

        UserSettings.loadSettings();
        assertTrue(UserSettings.getMetpexSelectedServer("s1"));
        assertFalse(UserSettings.getMetpexSelectedServer("s2"));
        assertEquals(1, UserSettings.metpexUPAnswers().get("UP01"));
        assertEquals(true, UserSettings.metpexUPAnswers().get("UP04:UP04_2"));
        assertEquals(3, UserSettings.metpexUPAnswers().get("UP05"));
        assertEquals("More night buses", UserSettings.metpexUPAnswers().get("UP06"));
        assertTrue(UserSettings.metpexConsentIsOK());
        assertEquals("GR", UserSettings.metpexCountry());
        assertEquals("c-night", UserSettings.metpexCampaignID());
        assertEquals("int-7", UserSettings.metpexInterviewerID());
    }

    @Test
    public void cancellingSettingsUndoesACountryPickedInTheDialog() throws Exception {
        // Stores the @Before settings with ES as country, so the stored value can be compared
        // after the screen is cancelled.
        UserSettings.saveSettings();
        MetpexJourneysActivity list = openJourneys();
        list.findViewById(R.id.button_settings).performClick();
        MetpexSettingsActivity settings = next(list, MetpexSettingsActivity.class);
        click(settings, "Country");
        choose(CountriesCollection.sortedInstance().indexForCode("GR"));
        press(BUTTON_POSITIVE);
        // The left button cancels. 424 expects the country from before the dialog, not the one
        // picked in it.
        settings.findViewById(R.id.button_left).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("ES", UserSettings.metpexCountry());
    }

    @Test
    public void questionnairesArePagedAndTheMinimumAnswersAreChecked() throws Exception {
        ArrayList<MetpexSurvey> surveys = new ArrayList<>();
        for (String vg : new String[] {"UM", "T1"}) {
            surveys.add(MetpexSurvey.surveyFromXmlString(new String(Files.readAllBytes(new File("stubs/webservice/surveys/" + vg + ".xml").toPath()))));
        }
        // The activity takes its questionnaires from ParametersPasser under this key, not from the
        // intent.
        ParametersPasser.globalInstance().put("MetpexQuestionnairesActivity.questionnaires", surveys);
        // With allowIncompleteQuestionnaires false, the right button on an incomplete set shows a
        // warning and does not finish (442, 443).
        Intent intent = new Intent().putExtra("startedModal", true).putExtra("allowIncompleteQuestionnaires", false);
        MetpexQuestionnairesActivity questions = Robolectric.buildActivity(MetpexQuestionnairesActivity.class, intent).setup().get();
        slide(questions, "Comfort", 2); // one of the two answers needed
        questions.findViewById(R.id.button_next).performClick();
        assertEquals("2 of 2", ((TextView) questions.findViewById(R.id.text_footer_label)).getText().toString());
        slide(questions, "How satisfied", 5);
        type(questions, "Where does it start", "Station");
        questions.findViewById(R.id.button_right).performClick();
        assertFalse(questions.isFinishing());
        assertEquals("Warning", shadowOf(dialog()).getTitle().toString());

        questions.findViewById(R.id.button_prev).performClick();
        // Slider position 2 is stored as answer index 1, and the value stays in the survey object
        // after paging back.
        assertEquals(1, surveys.get(0).itemAt(0).answersList.get(0).userAnswerIndex); // kept across pages
        // A second rating meets the question's two required answers, so the right button now
        // finishes with questionnairesAreComplete true.
        slide(questions, "Price", 1);
        questions.findViewById(R.id.button_right).performClick();
        assertTrue(questions.isFinishing());
        assertTrue(shadowOf(questions).getResultIntent().getBooleanExtra("questionnairesAreComplete", false));
        assertEquals("Station", surveys.get(1).itemAt(1).userAnswerText);
    }
}
