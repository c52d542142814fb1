/*
 * Lets the user edit one travel journey: rename it, open its general questionnaires, open, delete
 * or add travel legs, and see whether it has been submitted. refreshData rebuilds the whole table
 * from the journey each time it changes. The click handlers and onActivityResult pass data to the
 * child screens through ParametersPasser and a request code. Adding a leg runs three web-service
 * questionnaire requests in a fixed chain, TM then UG then T2, each started from the previous
 * one's reply. The three parsed surveys are then shown for answering and attached to a new leg.
 * isDirty records unsaved leg changes so that cancelling a child screen does not reload the
 * journey over them.
 */
package net.evledex.surveys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class EditMetpexJourneyActivity extends TableViewActivity implements MetpexWSClientListener, AlertDialogDelegate {

	final EditMetpexJourneyActivity	self = this;
	
	/**
	 * Comes from ParametersPasser under "EditMetpexJourneyActivity.journey", so a caller must
	 * store it there before starting this activity, or onCreate dereferences null.
	 */
	private MetpexJourney			journey = null;
	
	/**
	 * Set by refreshData and read by the click handler, which refuses to add a leg until all
	 * general questionnaires are answered.
	 */
	Boolean							journeyHasAllGeneralQuestionnairesAnswers = false;
	/**
	 * True only when the general questionnaires are fully answered and at least one leg exists;
	 * the questionnaire screen then opens read-only.
	 */
	Boolean							generalQuestionnairesAreReadOnly = false;
	
	/**
	 * Set when legs are added or deleted, or the name differs from the saved one. It makes the
	 * cancel button ask before discarding, and stops a cancelled child screen from reloading the
	 * journey from its XML file.
	 */
	Boolean							isDirty = false;
	
	/**
	 * These references are kept so the handlers can read the edited name and compare the clicked
	 * section by identity.
	 */
	GroupedTableDataItem			itemName;
	GroupedTableDataSection			sectionQuestionnaires;
	GroupedTableDataSection			sectionLegs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		this.outAnimation = R.anim.push_out_to_right;

		// Get the journey object from global parameters
		journey = (MetpexJourney) ParametersPasser.globalInstance().get("EditMetpexJourneyActivity.journey");

		this.setButtonLeftText(R.string.metpex_button_cancel);
		// A submitted journey gets no save button, so only the cancel button can close the screen.
		if (self.journey.submittedFlag) {
			this.setButtonRightVisible(false);
		} else {
			this.setButtonRightText(R.string.metpex_button_save);
		}

		this.setMainTitle(journey.name);

		// Each client is tied to one variable group and reports back to metpexWSClientReturnedXml,
		// which tells them apart by reference.
		wsClient_04_TM = new MetpexWSClient();
		wsClient_04_TM.variableGroup = MetpexSurvey.VariableGroup.Group04TM;
		wsClient_04_TM.delegate = this;

		wsClient_05_UG = new MetpexWSClient();
		wsClient_05_UG.variableGroup = MetpexSurvey.VariableGroup.Group05UG;
		wsClient_05_UG.delegate = this;

		wsClient_06_T2 = new MetpexWSClient();
		wsClient_06_T2.variableGroup = MetpexSurvey.VariableGroup.Group06T2;
		wsClient_06_T2.delegate = this;

		refreshData();
	}

	private void refreshData() {

		int footerResId;
		GroupedTableDataItem item;

		// The table is cleared and rebuilt in full, so the row objects stored in itemName and the
		// section fields are replaced on every call.
		tableData.empty();

		// Section: Campaing
		// ----------------------------------------------------------------------------------------------------------
		GroupedTableDataSection section = tableData.addSection(sbNaviApplication.getAppContext().getString(R.string.metpex_campaing), journey.campaignName, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

		// Section: Journey name
		// ----------------------------------------------------------------------------------------------------------
		section = tableData.addSection(sbNaviApplication.getAppContext().getString(R.string.metpex_journey_name), null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemName = section.addTextField(sbNaviApplication.getAppContext().getString(R.string.metpex_journey_name), null, 0);
		// The name stays editable until the journey is submitted.
		itemName.setCanEdit(!self.journey.submittedFlag);
		itemName.setTextValue(journey.name);

		// Section: General questionnaires
		// ----------------------------------------------------------------------------------------------------------
		journeyHasAllGeneralQuestionnairesAnswers = journey.hasAllGeneralQuestionnairesAnswers();
		generalQuestionnairesAreReadOnly = false;
		// Footer choice: all answered with legs gives the read-only footer, all answered with no
		// legs gives the edit footer, and anything else gives the answer footer.
		if (journeyHasAllGeneralQuestionnairesAnswers) {
			if (journey.legs.count() > 0) {
				footerResId = R.string.metpex_journey_generalquestionnaires_footer;
				generalQuestionnairesAreReadOnly = true;
			} else {
				footerResId = R.string.metpex_journey_generalquestionnaires_footer_edit;
			}
		} else {
			footerResId = R.string.metpex_journey_generalquestionnaires_footer_answer;
		}
		int questionnairesTitleResId = journeyHasAllGeneralQuestionnairesAnswers ? R.string.metpex_journey_generalquestionnaires : R.string.metpex_journey_generalquestionnaires_answer;

		sectionQuestionnaires = tableData.addSection(sbNaviApplication.getAppContext().getString(R.string.metpex_journey_generalquestionnaires_header), sbNaviApplication.getAppContext().getString(footerResId), GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		if (!journeyHasAllGeneralQuestionnairesAnswers) {
			// A red subtitle marks a questionnaire section that still has unanswered questions.
			sectionQuestionnaires.mSubtitleColor = 0xFFFF4444;
		}
		item = sectionQuestionnaires.addSimpeItem(sbNaviApplication.getAppContext().getString(questionnairesTitleResId), null, 0, true);
		// The string tags "questionnaires" and "new", and the MetpexLeg objects, are what
		// OnGroupedTableDataSectionItemClick uses to tell the rows apart.
		item.userData = "questionnaires";

		// Section: Legs
		// ----------------------------------------------------------------------------------------------------------
		if (!journey.submittedFlag) {
			footerResId = R.string.metpex_journey_legs_footer;
		} else {
			footerResId = R.string.metpex_journey_generalquestionnaires_footer;
		}
		sectionLegs = tableData.addSection(R.string.metpex_journey_legs, footerResId, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		for(MetpexLeg leg:journey.legs) {
			String name = leg.name;
			String desc = SbUtils.dateString(leg.travelStartDate, sbNaviApplication.getAppContext().getString(R.string.metpex_format_datetime));
			// An incomplete leg is shown with a "* " prefix, so a leg named "Bus" becomes "* Bus".
			if (!leg.hasAllRequiredAnswers()) {
				name = String.format("* %s", name);
			} 
			GroupedTableDataItem legItem = sectionLegs.addSimpeItem(name, desc, leg.transportImageResId(), true);
			legItem.userData = leg;
			legItem.setCanDelete(!self.journey.submittedFlag);
			legItem.setCanMove(!self.journey.submittedFlag);
		}

		// The "add new leg" row is only offered while the journey is not submitted, and it always
		// comes after the real legs.
		if (!journey.submittedFlag) {
			GroupedTableDataItem legItem = sectionLegs.addSimpeItem(sbNaviApplication.getAppContext().getString(R.string.metpex_journey_addnewleg), null, R.drawable.add_new_icon, false);
			legItem.mTypeface = Typeface.BOLD_ITALIC;
			legItem.mTitleColor = 0xFF777777;
			legItem.userData = "new";
		}

		// Section: Submission status
		// ----------------------------------------------------------------------------------------------------------
		section = tableData.addSection(sbNaviApplication.getAppContext().getString(R.string.metpex_journey_sumbissionstatus), null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		if (journey.submittedFlag) {
			item = section.addSimpeItem(sbNaviApplication.getAppContext().getString(R.string.metpex_journey_sumbitted), String.format("%s %s", sbNaviApplication.getAppContext().getString(R.string.metpex_journey_sumbittedon), SbUtils.dateString(journey.submissionDate, sbNaviApplication.getAppContext().getString(R.string.metpex_format_datetime))), R.drawable.check_mark_green, false);
			item.mCanBeClicked = false;

			// The reward shown is twenty per user answer; for example, 7 answers replace
			// %NUMOFSCUS% with 140.
			String message = sbNaviApplication.getAppContext().getString(R.string.metpex_msg_scusearned).replace("%NUMOFSCUS%", String.format("%d", journey.getNumberOfUserAnswers() * 20));

			item = section.addSimpeItem(message, null, R.drawable.sack_of_scus, false);
			item.mCanBeClicked = false;

		} else {
			item = section.addSimpeItem(sbNaviApplication.getAppContext().getString(R.string.metpex_journey_notsumbitted), null, R.drawable.feature_empty, false);
			item.mCanBeClicked = false;
		}

		// Done
		// ----------------------------------------------------------------------------------------------------------

		this.tableData.syncSelectedValues();
		this.updateButtons();

	}

	/**
	 * Retitles the leg rows in place without rebuilding the table, using the same "* " rule as
	 * refreshData, then tells the view the data changed.
	 */
	private void refreshJourneysTitles() {
		for (GroupedTableDataItem item : sectionLegs.mItemsList) {
			// The "new" row carries a String, so the exact class check skips it.
			if (item.userData != null && item.userData.getClass().equals(MetpexLeg.class)) {
				MetpexLeg leg = (MetpexLeg) item.userData;
				String name = leg.name;
				if (!leg.hasAllRequiredAnswers()) {
					name = String.format("* %s", name);
				}
				item.setTitle(name);
			}
		}
		this.notifyDataSetChanged();
	}

	private void updateButtons() {
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// Manage Activity and form events
	// ----------------------------------------------------------------------------------------------------------

	@Override
	public void leftButtonPressed() {
		// Pulls the edited text into the rows first so the name comparison sees what the user
		// typed.
		tableData.updateUserValues();
		if (!journey.name.equals(itemName.getTextValue())) {
			isDirty = true;
		}
		if (isDirty) {
			// The number 200 identifies this confirmation when alertDialogFinished is called.
			sbNaviApplication.showAlertBox(this, "Are you sure you want to discard changes?", "Confirmation", "Discard Changes", "Cancel", null, false, null, this, 200);
			return;
		}
		super.leftButtonPressed();
	}
	
	@Override
	public void rightButtonPressed() {
		// The name is saved even when questions are still missing; the warnings only inform the
		// user, and closing continues from alertDialogFinished.
		tableData.updateUserValues();
		journey.name = itemName.getTextValue();
		journey.save();
		if (!journey.hasAllRequiredAnswers()) {
			// Picks the warning text depending on whether the questionnaires are complete or only
			// other fields are missing.
			if (journey.hasAllRequiredAnswersInQuestionnairesOnly()) {
				sbNaviApplication.showAlertBox(this, R.string.metpex_journey_msg_notallfieldssanswered, R.string.metpex_message_warning, R.string.metpex_button_ok, this, 101);
			} else {
				sbNaviApplication.showAlertBox(this, R.string.metpex_journey_msg_notallquestionsanswered, R.string.metpex_message_warning, R.string.metpex_button_ok, this, 102);
			}
		} else {
			super.rightButtonPressed();
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// AlertDialogDelegate
	// ----------------------------------------------------------------------------------------------------------
	@Override
	public void alertDialogFinished(DialogInterface dialog, int selectedIndex, Boolean checkboxValue, Boolean optionsCheckboxValue, String textBoxText) {
		// 101 and 102 are the numbers given to the two warnings in rightButtonPressed, so
		// dismissing either one still closes with the save result. 200 is the discard
		// confirmation, which closes only when checkboxValue is true.
		switch (selectedIndex) {
			case 101:
			case 102:
				super.rightButtonPressed();
				break;
			case 200:
				if (checkboxValue) {
					super.leftButtonPressed();
				}
				break;
		}
	}
		
	// ----------------------------------------------------------------------------------------------------------
	// GroupedTableViewDelegate
	// ----------------------------------------------------------------------------------------------------------
	@Override
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemClick(section, item);
		if (section == sectionLegs) {
			if (item != null && item.userData != null) {
				if (item.userData.getClass().equals(MetpexLeg.class)) {
					// The leg editor (date, places, and the leg's TM/UG/T2 questionnaires); legs of a
					// submitted journey open read-only there.
					ParametersPasser.globalInstance().put("EditMetpexSurveyActivity.leg", item.userData);
					// Request code 100 is handled in onActivityResult, which saves or reloads the
					// journey depending on the result.
					startActivityForResult(new Intent(this, EditMetpexSurveyActivity.class), 100);
				} else if (item.userData.getClass().equals(String.class) && ((String) item.userData).equals("new")) {
					// Adding a leg needs the user's consent first and the answered general
					// questionnaires second; each missing condition shows its own warning.
					if (!UserSettings.metpexConsentIsOK()) {
						sbNaviApplication.showAlertBox(this, R.string.metpex_message_nouserconsent, R.string.metpex_message_warning, R.string.metpex_button_ok);
					} else if (!journeyHasAllGeneralQuestionnairesAnswers) {
						sbNaviApplication.showAlertBox(this, R.string.metpex_settings_msg_notallquestionsanswered, R.string.metpex_message_warning, R.string.metpex_button_ok);
					} else {
						showTransportPicker();
					}
				}
			}
		} else if (section == sectionQuestionnaires) {
			if (item != null && item.userData != null) {
				if (item.userData.getClass().equals(String.class) && ((String) item.userData).equals("questionnaires")) {
					Intent intent = new Intent(this, MetpexQuestionnairesActivity.class);
					intent.putExtra("startedModal", false);
					intent.putExtra("allowIncompleteQuestionnaires", true);
					if (generalQuestionnairesAreReadOnly) {
						intent.putExtra("readOnly", true);
					}
					// The list order is the order the questionnaire screen receives: 00_UP only in
					// interviewer mode, then 01_BL, 02_UM and 03_T1.
					ArrayList<MetpexSurvey> surveys = new ArrayList<MetpexSurvey>();
					if (journey.interviewerMode) {
						surveys.add(journey.questionnaire00_UP);
					}
					surveys.add(journey.questionnaire01_BL);
					surveys.add(journey.questionnaire02_UM);
					surveys.add(journey.questionnaire03_T1);
					ParametersPasser.globalInstance().put("MetpexQuestionnairesActivity.questionnaires", surveys);
					// Request code 200 here is an activity request code, handled separately from
					// the alert number 200.
					startActivityForResult(intent, 200);
				}				
			}
		}
	}

	@Override
	public void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemDelete(section, item);
		if (section == sectionLegs) {
			if (item != null && item.userData != null) {
				this.isDirty = true;
				// The deleted leg is removed from the journey, but nothing is saved; isDirty keeps
				// a later cancel from reloading it back.
				MetpexLeg leg = (MetpexLeg) item.userData;
				journey.legs.deleteItem(leg);
				refreshData();
				this.reloadData();
			}
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// Standard methods
	// ----------------------------------------------------------------------------------------------------------
	
	private int selectedTransportIndex;

	private void showTransportPicker() {

		// Reset to -1 so that pressing OK before choosing a row does nothing.
		selectedTransportIndex = -1;
		int n = MetpexLeg.TransportType.count();
		ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
		for (int i = 0; i < n; i++) {
			// List positions match FromOrder positions, so the chosen index maps straight back to
			// a transport type.
			MetpexLeg.TransportType tt = MetpexLeg.TransportType.FromOrder(i);
			items.add(new SelectionListItem(tt.getName(), tt.getImageResId()));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.metpex_leg_transportmode);

		builder.setPositiveButton(R.string.metpex_button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (selectedTransportIndex >= 0) {
					MetpexLeg.TransportType tt = MetpexLeg.TransportType.FromOrder(selectedTransportIndex);
					getNewLegWithTransportType(tt);
				}
			}
		});

		builder.setNegativeButton(R.string.metpex_button_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				
			}
		});

		// Set the list
		builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this, items), -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				selectedTransportIndex = item;
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void getNewLegWithTransportType(MetpexLeg.TransportType targetTransportType) {
		// Without a server matching the journey's serverID, the method returns and no progress
		// dialog or request is started.
		selectedServer = MetpexServersCDS.localServers.itemWithID(journey.serverID);
		if (selectedServer == null) {
			return;
		}
		
		HUD = null;
		HUD = new ProgressDialog(this);
		HUD.setTitle(R.string.metpex_list_retrieving);
		HUD.setIndeterminate(false);
		HUD.setCancelable(false);
		HUD.setCanceledOnTouchOutside(false);
		HUD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressStep = 0;
		// The four steps are this first call plus one per reply, so the bar reads 1 of 4 now, then
		// 2, 3 and 4 after the TM, UG and T2 replies.
		HUD.setMax(4);
		HUD.show();
		HUD.setProgress(++progressStep);

		wsClient_04_TM.reset();
		wsClient_04_TM.servicePoint = selectedServer.questionnaireURI;
		// The transport type is kept on this client and read again by the T2 request and by
		// onActivityResult when the leg is created.
		wsClient_04_TM.targetTransportType = targetTransportType;
		wsClient_04_TM.campaignKey = journey.campaignKey;
		wsClient_04_TM.getQuestionnaire();
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// Variables and methods to handle webservices
	// ----------------------------------------------------------------------------------------------------------

	MetpexWSClient			wsClient_04_TM;
	/**
	 * These hold the raw reply and the parsed survey for each request in the chain until the new
	 * leg is created.
	 */
	String					xml04_TM;
	MetpexSurvey			questionnaire04_TM;

	MetpexWSClient			wsClient_05_UG;
	String					xml05_UG;
	MetpexSurvey			questionnaire05_UG;
	
	MetpexWSClient			wsClient_06_T2;
	String					xml06_T2;
	MetpexSurvey			questionnaire06_T2;

	/**
	 * Set by getNewLegWithTransportType and read again for each later request in the chain.
	 */
	public MetpexServer		selectedServer;

	/**
	 * HUD is created in getNewLegWithTransportType, and every branch below that dismisses it
	 * relies on that.
	 */
	private ProgressDialog	HUD = null;
	private int				progressStep = 0;

	@Override
	public void metpexWSClientReturnedXml(MetpexWSClient client, String xml) {
		// A null reply gives a generic connection error and ends the chain; no later request is
		// sent.
		if (xml == null) {
			HUD.dismiss();
			sbNaviApplication.showAlertBox(this,
					sbNaviApplication.getAppContext().getString(R.string.metpex_list_msg_errorconnectingtometpex),
					sbNaviApplication.getAppContext().getString(R.string.metpex_message_error),
					sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok), null,
					null, false,
					null, null, 0);
			return;
		}

		// A reply starting with "ERROR" is shown to the user as it is, and the chain ends.
		if (xml.startsWith("ERROR")) {
			HUD.dismiss();
			sbNaviApplication.showAlertBox(this,
					xml,
					sbNaviApplication.getAppContext().getString(R.string.metpex_message_connectionerror),
					sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok), null,
					null, false,
					null, null, 0);
			return;
		}

		// Each reply advances the bar, parses its survey and starts the next request; the replies
		// are matched to their client by reference.
		if (client == wsClient_04_TM) {
			HUD.setProgress(++progressStep);
			xml04_TM = new String(xml);
			questionnaire04_TM = MetpexSurvey.surveyFromXmlString(xml04_TM);
			wsClient_05_UG.reset();
			wsClient_05_UG.servicePoint = selectedServer.questionnaireURI;
			wsClient_05_UG.campaignKey = journey.campaignKey;
			// The user-group request carries the journey's 00_UP and 01_BL answers as XML.
			wsClient_05_UG.previousAnswers = journey.questionnaire00_UP.toXmlString(true, 0, true);
			wsClient_05_UG.previousAnswers2 = journey.questionnaire01_BL.toXmlString(true, 0, true);
			wsClient_05_UG.getQuestionnaire();
		} else if (client == wsClient_05_UG) {
			HUD.setProgress(++progressStep);
			xml05_UG = new String(xml);
			questionnaire05_UG = MetpexSurvey.surveyFromXmlString(xml05_UG);
			wsClient_06_T2.reset();
			wsClient_06_T2.servicePoint = selectedServer.questionnaireURI;
			wsClient_06_T2.campaignKey = journey.campaignKey;
			// T2 reuses the transport type from the TM request and the key of the UG survey that
			// was just parsed.
			wsClient_06_T2.targetTransportType = wsClient_04_TM.targetTransportType;
			wsClient_06_T2.userGroupQuestionnaireKey = questionnaire05_UG.key;
			wsClient_06_T2.previousAnswers = journey.questionnaire03_T1.toXmlString(true, 0, true);
			wsClient_06_T2.getQuestionnaire();
		} else if (client == wsClient_06_T2) {
			HUD.setProgress(++progressStep);
			xml06_T2 = new String(xml);
			questionnaire06_T2 = MetpexSurvey.surveyFromXmlString(xml06_T2);
			HUD.dismiss();
			
			// Start the journey reactive questionnaires revision
			Intent intent = new Intent(this, MetpexQuestionnairesActivity.class);
			// Only the three new surveys are sent, in the order TM, UG, T2, and request code 300
			// creates the leg on return.
			intent.putExtra("startedModal", true);
			intent.putExtra("allowIncompleteQuestionnaires", true);
			ArrayList<MetpexSurvey> surveys = new ArrayList<MetpexSurvey>();
			surveys.add(questionnaire04_TM);
			surveys.add(questionnaire05_UG);
			surveys.add(questionnaire06_T2);
			ParametersPasser.globalInstance().put("MetpexQuestionnairesActivity.questionnaires", surveys);
			startActivityForResult(intent, 300);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) { // returning from editing a leg
			if (resultCode == RESULT_OK) {
				// A leg edited with OK is saved at once, which also clears any pending leg
				// changes.
				journey.save();
				isDirty = false;
			} else if (!isDirty) {
				// Cancelling reverts the journey by reloading it from the XML file it was loaded
				// from, unless legs were added or deleted since the last save.
				journey.loadFromXml(journey.loadedXmlFile());
			}
			refreshData();
		} else if (requestCode == 200) { // returning from editing the general questionnaires
			if (resultCode == RESULT_OK) {
				journey.save();
				isDirty = false;
			} else if (!isDirty) {
				journey.loadFromXml(journey.loadedXmlFile());
			}
			refreshData();
		} else if (requestCode == 300) { // returning from editing a new leg
			// A new leg is created only when the questionnaire screen returns RESULT_OK; otherwise
			// the fetched surveys are dropped.
			if (resultCode == RESULT_OK) {
				MetpexLeg.TransportType targetTransportType = wsClient_04_TM.targetTransportType;
				String suffix = targetTransportType.getName();

				String prefix = sbNaviApplication.getAppContext().getString(R.string.metpex_journey_with);
				// Pedestrian legs get their own prefix string; every other transport type uses the
				// general one.
				switch (targetTransportType) {
					case Pedestrian:
						prefix = sbNaviApplication.getAppContext().getString(R.string.metpex_journey_withpedestrians);
						break;
					default:
						break;
				}
				String t;
				// With an empty prefix the title is the transport name alone; otherwise a prefix P
				// and name N give "P N".
				if (prefix.length() > 0) {
					t = String.format("%s %s", prefix, suffix); 
				} else {
					t = suffix; 
				}
				
				// The leg is started with the current date and the user's country at both ends,
				// and the area fields are set to fixed text for the leg editor.
				MetpexLeg leg = journey.legs.add(t, new Date(), targetTransportType);
				leg.travelOriginCountry = UserSettings.metpexCountry();
				leg.travelOriginCity = "My City";
				leg.travelOriginArea = "My Area";
				leg.travelDestinationCountry = UserSettings.metpexCountry();
				leg.travelDestinationCity = "My City";
				leg.travelDestinationArea = "My Area";

				leg.questionnaire04_TM = questionnaire04_TM;
				leg.questionnaire05_UG = questionnaire05_UG;
				leg.questionnaire06_T2 = questionnaire06_T2;
				
				// The new leg is not saved here; it stays in memory until a later save, and a
				// cancel now asks before discarding it.
				this.isDirty = true;
				
				refreshData();
				this.reloadData();

				if (data != null) {
					// If the extra is missing, the default true counts the questionnaires as
					// complete, so no warning is shown.
					if (!data.getBooleanExtra("questionnairesAreComplete", true)) {
						sbNaviApplication.showAlertBox(this, R.string.metpex_settings_msg_notallquestionsanswered, R.string.metpex_message_warning, R.string.metpex_button_ok);
					}
				}
			}
		}
	}

}
