/*
 * Shows a list of questionnaires one at a time in a table form, with previous and next buttons in
 * a footer. The caller stores the list in ParametersPasser, and the calling intent carries the
 * modal, read-only and allow-incomplete flags. Before each page change, pending table input is
 * pushed into all questionnaires, and then the table is rebuilt for the active one. Table change
 * events are forwarded to every questionnaire. Saving checks the required answers of all of them
 * and returns questionnairesAreComplete in the result. Cancelling asks for confirmation through
 * dialog code 200.
 */
package net.evledex.surveys;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Acts as its own AlertDialogDelegate so the discard confirmation comes back to
 * alertDialogFinished.
 */
public class MetpexQuestionnairesActivity extends TableViewActivity implements AlertDialogDelegate {
    /**
     * Bundle key that keeps the page index across activity recreation.
     */
    static final String STATE_ACTIVEQUESTIONNAIREINDEX = "activeQuestionnaireIndex";
    /**
     * Reference to the activity used from inside the anonymous click listeners in onCreate.
     */
    protected final MetpexQuestionnairesActivity self = this;
    private TextView textFooterLabel;
    private ImageButton buttonPrev;
    private ImageButton buttonNext;

    /**
     * The questionnaires handed in by the caller; all of them, not only the one on screen, receive
     * answers and GUI events.
     */
    private ArrayList<MetpexSurvey> questionnaires = null;
    /**
     * Set once from questionnaires.size() in onCreate; the upper bound for next-button navigation.
     */
    private int numOfQuestionnaires;
    /**
     * Zero-based page index; index 1 of 3 questionnaires is shown as "2 of 3" in the footer.
     */
    private int activeQuestionnaireIndex = 0;

    // Input parameters
    public Boolean startedModal = false;
    public Boolean readOnly = false;
    /**
     * When true, Save is accepted even if some required answers are missing, and the result then
     * carries false.
     */
    public Boolean allowIncompleteQuestionnaires = false;

    // Output parameters
    public Boolean questionnairesAreComplete = false;

    /**
     * Called after setFooter in onCreate, because these ids belong to the footer layout set there.
     */
    private void findAllViewsById() {
        textFooterLabel = (TextView) findViewById(R.id.text_footer_label);

        buttonPrev = (ImageButton) findViewById(R.id.button_prev);
        buttonNext = (ImageButton) findViewById(R.id.button_next);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the page index is saved; the questionnaires themselves are fetched again from
        // ParametersPasser in onCreate.
        outState.putInt(STATE_ACTIVEQUESTIONNAIREINDEX, activeQuestionnaireIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The footer must be in place before findAllViewsById looks up its label and buttons.
        setFooter(R.layout.activity_metpex_questionnaires_footer);

        startedModal = callingIntent.getBooleanExtra("startedModal", false);
        readOnly = callingIntent.getBooleanExtra("readOnly", false);
        allowIncompleteQuestionnaires = callingIntent.getBooleanExtra("allowIncompleteQuestionnaires", false);

        // A non-modal start slides in from the right and stores the matching push-out animation in
        // outAnimation for closing.
        if (!startedModal) {
            overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
            this.outAnimation = R.anim.push_out_to_right;
        }

        setButtonLeftText(R.string.metpex_button_cancel);
        setMainTitle(R.string.title_activity_metpex_questionnaires);

        // Read-only mode offers no Save button, so rightButtonPressed is not reachable from the
        // title bar.
        if (readOnly) {
            setButtonRightVisible(false);
        } else {
            setButtonRightVisible(true);
            setButtonRightText(R.string.metpex_button_save);
        }

        findAllViewsById();

        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps on the first page; enableButtons also hides the button there.
                if (activeQuestionnaireIndex > 0) {
                    activeQuestionnaireIndex--;
                    self.loadCurrentQuestionnaire();
                }
            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps on the last page; with 3 questionnaires the index stops at 2.
                if (activeQuestionnaireIndex < numOfQuestionnaires - 1) {
                    activeQuestionnaireIndex++;
                    self.loadCurrentQuestionnaire();
                }
            }
        });

        // The caller must store an ArrayList of MetpexSurvey under this key before starting the
        // activity; the cast is unchecked.
        questionnaires = (ArrayList<MetpexSurvey>) ParametersPasser.globalInstance().get("MetpexQuestionnairesActivity.questionnaires");
        numOfQuestionnaires = questionnaires.size();
        // A restored index is not compared with the list size here; loadCurrentQuestionnaire
        // leaves the table empty if it is out of range.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            activeQuestionnaireIndex = savedInstanceState.getInt(STATE_ACTIVEQUESTIONNAIREINDEX);
        } else {
            activeQuestionnaireIndex = 0; // First questionnaire
        }

        // In read-only mode the table shows the answers but ignores user input.
        tableData.setDisableUserInteraction(readOnly);
        // Localized label that the table uses for the don't-know or no-answer choice.
        tableData.dontKnowNotAnswer = sbNaviApplication.getAppContext().getString(R.string.metpex_dontknow_noanswer);

        loadCurrentQuestionnaire();
    }

    /**
     * INVISIBLE keeps the button's space in the footer, so the label does not shift when a button
     * hides.
     */
    private int getVisibility(Boolean isActive) {
        return isActive ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * With 3 questionnaires, index 0 hides Prev and shows Next, index 1 shows both, and index 2
     * hides Next.
     */
    private void enableButtons() {
        buttonPrev.setEnabled(activeQuestionnaireIndex > 0);
        buttonPrev.setVisibility(getVisibility(activeQuestionnaireIndex > 0));

        buttonNext.setEnabled(activeQuestionnaireIndex < numOfQuestionnaires - 1);
        buttonNext.setVisibility(getVisibility(activeQuestionnaireIndex < numOfQuestionnaires - 1));
    }

    /**
     * The order matters: table input is flushed and accepted by every questionnaire before the
     * table is emptied, otherwise edits made on the page being left would be lost.
     */
    private void loadCurrentQuestionnaire() {
        enableButtons();

        // Force update of current (not saved) user input
        tableData.updateUserValues();

        // Accept answers of all questionnaires
        for (MetpexSurvey questionnaire : questionnaires) {
            questionnaire.acceptUserAnswers();
        }

        tableData.empty();

        // Covers an empty list or an out-of-range index: the table stays empty and the footer
        // label keeps its old text.
        if (!(activeQuestionnaireIndex < numOfQuestionnaires)) {
            return;
        }

        MetpexSurvey questionnaire = questionnaires.get(activeQuestionnaireIndex);
        // For index 0 of 4 this builds "1 <word> 4", with the localized word for "of".
        textFooterLabel.setText(String.format("%d %s %d", activeQuestionnaireIndex + 1, sbNaviApplication.getAppContext().getString(R.string.metpex_word_of), numOfQuestionnaires));
        questionnaire.buildGUI(tableData);
        // The mandatory-field note is added after the questions so it follows them in the table.
        questionnaire.addMandatoryNote(tableData, this);
        reloadData();
        scrollToTop();
    }

    /**
     * The warning in rightButtonPressed passes no delegate, so only the discard confirmation (code
     * 200) arrives here.
     */
    @Override
    public void alertDialogFinished(DialogInterface dialog, int returnCode, Boolean positiveButtonClicked, Boolean negativeButtonClicked, String optionalTextReturnedValue) {
        // AlertDialog #200
        // Note: Used in leftButtonPressed
        if (returnCode == 200) {
            // The negative button ("Cancel") leaves the form open with its input intact.
            if (positiveButtonClicked) {
                // Discard changes: Close form
                super.leftButtonPressed();
            }
        }
    }

    /**
     * Replaces the base cancel with a confirmation; the base behaviour runs only from
     * alertDialogFinished after "Discard Changes".
     */
    @Override
    public void leftButtonPressed() {
        // Ask for confirmation
        sbNaviApplication.showAlertBox(this, "Are you sure you want to discard changes?", "Confirmation", "Discard Changes", "Cancel", null, false, null, this, 200);
    }

    /**
     * Completeness is an AND over every questionnaire: if the second of three lacks a required
     * answer, the flag ends false.
     */
    @Override
    public void rightButtonPressed() {
        // Force update of current (not saved) user input
        tableData.updateUserValues();

        questionnairesAreComplete = true;
        for (MetpexSurvey questionnaire : questionnaires) {
            questionnaire.acceptUserAnswers();
            questionnairesAreComplete &= questionnaire.gotAllRequiredAnswers();
        }

        // When blocked, a warning is shown and the form stays open; when incomplete saving is
        // allowed, the result carries false.
        if (!questionnairesAreComplete && !allowIncompleteQuestionnaires) {
            sbNaviApplication.showAlertBox(this, sbNaviApplication.getAppContext().getString(R.string.metpex_settings_msg_notallquestionsanswered), sbNaviApplication.getAppContext().getString(R.string.metpex_message_warning), sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok), null, null, false, null, null, 0);
            return;
        }

        // The flag is put into resultData before the base class handles the rest of the save.
        resultData.putExtra("questionnairesAreComplete", questionnairesAreComplete);
        super.rightButtonPressed();
    }

    /**
     * Each checkbox change goes to every questionnaire, not only the one on screen.
     */
    @Override
    public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
        super.OnGroupedTableDataSectionItemCheckedChanged(section, item);

        for (MetpexSurvey questionnaire : questionnaires) {
            questionnaire.GUICheckedChanged(section, item);
        }
    }

    /**
     * Only the section and the checked position reach the questionnaires; the item is not passed
     * on.
     */
    @Override
    public void OnGroupedTableDataSectionRadioChanged(GroupedTableDataSection section, GroupedTableDataItem item, int checkedItemPos) {
        super.OnGroupedTableDataSectionRadioChanged(section, item, checkedItemPos);

        for (MetpexSurvey questionnaire : questionnaires) {
            questionnaire.GUIRadioSelection(section, checkedItemPos);
        }
    }

    /**
     * The new text value is forwarded to every questionnaire along with its section and item.
     */
    @Override
    public void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection section, GroupedTableDataItem item, String newValue) {
        super.OnGroupedTableDataForTextFieldSetValue(section, item, newValue);

        for (MetpexSurvey questionnaire : questionnaires) {
            questionnaire.GUITextFieldChanged(section, item, newValue);
        }
    }

    /**
     * Slider changes are forwarded to every questionnaire after the base handling.
     */
    @Override
    public void OnGroupedTableDataSliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
        super.OnGroupedTableDataSliderValueChanged(section, item);

        for (MetpexSurvey questionnaire : questionnaires) {
            questionnaire.GUISliderValueChanged(section, item);
        }
    }
}
