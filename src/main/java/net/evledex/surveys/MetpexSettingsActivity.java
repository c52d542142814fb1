/*
 * Edits the settings for survey participation as a grouped table: servers, whether to use the
 * app's credentials, country, the user-profile questionnaire, consent toggles, and campaign and
 * interviewer IDs. onCreate refreshes the shared local questionnaire from cache, then setupGUI
 * builds each section and loads its controls from UserSettings. Table callbacks pass questionnaire
 * edits to that questionnaire and keep the typed IDs in fields. The country picker writes
 * UserSettings as soon as a country is chosen. Save writes every value and persists it, then warns
 * when answers or consent are missing, while Cancel reloads the stored settings to drop changes.
 */
package net.evledex.surveys;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.CountriesCollection;
import net.evledex.ultinavi.datamodels.Country;
import net.evledex.ultinavi.datamodels.GroupedTableData.GroupedTableDataSectionKind;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class MetpexSettingsActivity extends TableViewActivity implements AlertDialogDelegate {
	
	private GroupedTableDataSection sectionUseEvledexCredentials;
	private GroupedTableDataSection sectionCountry;
	private GroupedTableDataSection sectionLanguage;
	private GroupedTableDataSection sectionConsent;
	private GroupedTableDataSection sectionConsentControls;
	private GroupedTableDataSection sectionCampaignID;
	private GroupedTableDataSection sectionInterviewerID;
	private GroupedTableDataSection sectionMetpexServers;

	/**
	 * Refers to MetpexServersCDS.localServers. setupGUI and rightButtonPressed iterate the same
	 * collection, so each server's tag still points at the row made for it.
	 */
	private MetpexServersCDS metpexServers;
	
	private GroupedTableDataItem itemCountry;
	private GroupedTableDataItem itemLanguage;
	private GroupedTableDataItem itemConsentAge;
	private GroupedTableDataItem itemConsentAgree;
	private GroupedTableDataItem itemCampaignID;
	private GroupedTableDataItem itemInterviewerID;
	
	private Resources res;	
	/**
	 * Row index chosen in the open country picker. -1 means no row was tapped yet.
	 */
	private int selectedCountryIndex; 
	private CountriesCollection countries = null;
	/**
	 * Holds the values that rightButtonPressed stores. The country comes from
	 * updateCountryFromSettings, and the two IDs come from setupGUI and then the text-field
	 * callback.
	 */
	private String userCountry;
	private String userLanguage;
	private String userCampaignID;
	private String userInterviewerID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.pull_in_from_right,R.anim.hold);

		outAnimation = R.anim.push_out_to_right;
		
		setButtonLeftText(R.string.metpex_button_cancel);
		setButtonRightText(R.string.metpex_button_save);
		setMainTitle(R.string.title_activity_metpex_settings);
		
		res = getResources();
		countries = CountriesCollection.sortedInstance();
		
		// The questionnaire must be current before setupGUI fills and builds it.
		MetpexSurvey.questionnaire_UP_local().updateFromCache();
		
		tableData.dontKnowNotAnswer = sbNaviApplication.getAppContext().getString(R.string.metpex_dontknow_noanswer);
		
		setupGUI();
	} 
	
	private void setupGUI() {
		GroupedTableDataItem item;
		
		// Header-only section with no items.
		tableData.addSection(R.string.metpex_settings_general_header, 0, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		
		metpexServers = MetpexServersCDS.localServers;
		sectionMetpexServers = tableData.addSection(R.string.metpex_settings_servers_header, R.string.metpex_settings_servers_footer, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		// With no servers, a single informational row is shown in their place.
		if (metpexServers.count() > 0) {
			for (MetpexServer thisServer : metpexServers) {
				String itemTitle = String.format("%s (Language: %s)", thisServer.Name, thisServer.Language);
				String itemSubtitle = String.format("%s (%d active campaigns)", thisServer.Country, thisServer.numOfActiveCampaigns);
				item = sectionMetpexServers.addSimpeItem(itemTitle, itemSubtitle, 0, false);
				item.setCanBeChecked(true);
				item.setCanBeCheckedByRow(false);
				// Two-way link. userData lets a click find the server for the info box, and tag
				// lets rightButtonPressed read this row's checked state.
				item.userData = thisServer;
				thisServer.tag = item;
				
				item.setChecked(UserSettings.getMetpexSelectedServer(thisServer.ID));
			}
		} else {
			sectionMetpexServers.addSimpeItem(R.string.metpex_settings_servers_empty, 0, 0, false);			
		}
		
		// Use Evledex credentials
		sectionUseEvledexCredentials = tableData.addSection(R.string.metpex_settings_usesboingcredentials_text, 0, GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
		sectionUseEvledexCredentials.addRadioSelection(sbNaviApplication.getAppContext().getString(R.string.metpex_settings_usesboingcredentials_no), null, 0);
		sectionUseEvledexCredentials.addRadioSelection(sbNaviApplication.getAppContext().getString(R.string.metpex_settings_usesboingcredentials_yes), null, 0);
		// Index 1 is "yes" because of the order of the two addRadioSelection calls.
		// rightButtonPressed maps it back with == 1.
		sectionUseEvledexCredentials.setSelectedIndex(UserSettings.metpexUseEvledexCredentials() ? 1 : 0);
		
		// Country
		sectionCountry = this.tableData.addSection(R.string.metpex_settings_country_text, R.string.metpex_settings_country_explain, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);		
		// Created with an empty title. updateCountryFromSettings then sets the name and flag.
		itemCountry  = sectionCountry.addSimpeItem("", null, 0, false);
		updateCountryFromSettings();
		
		// Stored answers are loaded before buildGUI so the controls show saved values.
		MetpexSurvey.questionnaire_UP_local().setValuesFromDictionary(UserSettings.metpexUPAnswers());
		MetpexSurvey.questionnaire_UP_local().buildGUI(tableData);
		MetpexSurvey.questionnaire_UP_local().addMandatoryNote(tableData, this);
		
		// When consent text comes with the server data, its user-language version becomes the
		// footer. Otherwise a fixed resource string is used.
		if (metpexServers.ConsentText != null) {
			sectionConsent = this.tableData.addSection(sbNaviApplication.getAppContext().getText(R.string.metpex_settings_consent_title), metpexServers.ConsentText.getTextInUserLanguage(), GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);		
		} else {
			sectionConsent = this.tableData.addSection(R.string.metpex_settings_consent_title, R.string.metpex_settings_consent_explain, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);;
		}
		
		// Untitled section that holds only the two consent toggles.
		sectionConsentControls = this.tableData.addSection(null, null, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemConsentAge = sectionConsentControls.addToggleItem(R.string.metpex_settings_consent_age, 0, 0);
		itemConsentAgree = sectionConsentControls.addToggleItem(R.string.metpex_settings_consent_agree, 0, 0);
		itemConsentAge.setChecked(UserSettings.metpexConsentAge());
		itemConsentAgree.setChecked(UserSettings.metpexConsentAgree());
		
		// Campaign ID
		userCampaignID = UserSettings.metpexCampaignID();
		sectionCampaignID = this.tableData.addSection(R.string.metpex_settings_campaignid_text, R.string.metpex_settings_campaignid_explain, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemCampaignID = sectionCampaignID.addTextField(sbNaviApplication.getAppContext().getString(R.string.metpex_settings_campaignid_title), null, 0);
		itemCampaignID.setTextValue(userCampaignID);

		// Interviewer ID
		userInterviewerID = UserSettings.metpexInterviewerID();
		sectionInterviewerID = this.tableData.addSection(R.string.metpex_settings_interviewerid_text, R.string.metpex_settings_interviewerid_explain, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemInterviewerID = sectionInterviewerID.addTextField(sbNaviApplication.getAppContext().getString(R.string.metpex_settings_interviewerid_title), null, 0);
		itemInterviewerID.setTextValue(userInterviewerID);

		// Blank trailing section with a single-space header.
		this.tableData.addSection(" ", null, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
	} 
	
	/**
	 * Compares only the questionnaire's GUI state and the two consent toggles against the stored
	 * settings.
	 */
	private Boolean isDirty() {
		
		if (MetpexSurvey.questionnaire_UP_local().isGUIDirty()) {
			return true;
		} else if (itemConsentAge.getChecked() != UserSettings.metpexConsentAge()) {
			return true;
		} else if (itemConsentAgree.getChecked() != UserSettings.metpexConsentAgree()) {
			return true;
		}
		
		return false;
	}

	/**
	 * loadSettings throws away in-memory edits, including a country already written by the picker,
	 * before the base class leaves the screen.
	 */
	private void reallyCancelledSave() {
		// Cancel was pressed
		UserSettings.loadSettings();
		super.leftButtonPressed();
	}

	@Override
	public void leftButtonPressed() {
		Boolean canLeaveScreen = true;
		
		// When there are changes, leaving waits for the dialog. Discard leaves, and Cancel does
		// nothing, so the screen stays.
		if (isDirty()) {
			canLeaveScreen = false;

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Warning");
			alertDialog.setMessage("Do you want to discard unsaved changes?");
			alertDialog.setPositiveButton("Discard", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					reallyCancelledSave();
				}
			});
			alertDialog.setNegativeButton("Cancel", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			alertDialog.show();
			
		}
		
		if (canLeaveScreen) {
			reallyCancelledSave();
		} 
	}

	@Override
	public void rightButtonPressed() {
		Boolean showAlert = false;
		
		// Pulls the controls' current values into the table data before any of them are read.
		tableData.updateUserValues();
		
		// Answers are accepted into stored form first, so the required-answer check sees this
		// edit.
		MetpexSurvey.questionnaire_UP_local().acceptUserAnswers();
		Boolean goodToGo = MetpexSurvey.questionnaire_UP_local().gotAllRequiredAnswers();
		
		for (MetpexServer thisServer : metpexServers) {
			// Skips any server whose tag is not exactly a GroupedTableDataItem (a subclass also
			// fails this equals check).
			if (thisServer.tag.getClass().equals(GroupedTableDataItem.class) == false) {
				continue;
			}
			GroupedTableDataItem thisItem = (GroupedTableDataItem) thisServer.tag;
			UserSettings.setMetpexSelectedServer(thisItem.getChecked(), thisServer.ID);
		}
		
		HashMap<String, Object> answersDict = MetpexSurvey.questionnaire_UP_local().getValuesFromGUI();
		UserSettings.metpexUPAnswers().setFromDictionary(answersDict);

		UserSettings.setMetpexUseEvledexCredentials(this.sectionUseEvledexCredentials.getSelectedIndex() == 1);
		UserSettings.setMetpexCountry(userCountry);
		UserSettings.setMetpexCampaignID(userCampaignID);
		UserSettings.setMetpexInterviewerID(userInterviewerID);
		
		UserSettings.setMetpexConsentAge(itemConsentAge.getChecked());
		UserSettings.setMetpexConsentAgree(itemConsentAgree.getChecked());
		
		// Settings are saved before validation, so they persist even when a warning follows.
		UserSettings.saveSettings();

		// Example: all required questions answered but the agree toggle off gives alert tag 100.
		// Any missing required answer gives tag 200, whatever the consent state.
		if (goodToGo) {
			// All questions were answered, check if user gave consent
			if (itemConsentAge.getChecked() == false || itemConsentAgree.getChecked() == false) {
				// Apparently no, quit
				sbNaviApplication.showAlertBox(this, getString(R.string.metpex_settings_msg_nouserconsent), getString(R.string.metpex_message_warning), getString(R.string.metpex_button_ok), null, null, false, null, this, 100);
				showAlert = true;
			}
		} else {
			sbNaviApplication.showAlertBox(this, getString(R.string.metpex_settings_msg_notallquestionsanswered), getString(R.string.metpex_message_warning), getString(R.string.metpex_button_ok), null, null, false, null, this, 200);
			showAlert = true;
		}
		
		// With no warning the screen closes now. Otherwise alertDialogFinished closes it after the
		// alert is dismissed.
		if (!showAlert) {
			super.rightButtonPressed();
		}
	} 
	
	/**
	 * Both warning tags close the screen once dismissed, because the data is already saved. The
	 * server info box passes no delegate.
	 */
	@Override
	public void alertDialogFinished(DialogInterface dialog, int tag, Boolean clickedLeft, Boolean clickedRight, String editValue) {
		if (tag == 100 || tag == 200) {
			super.rightButtonPressed();
		}
	}

	/**
	 * Unknown or unmatched codes give a placeholder name string.
	 */
	private String countryNameForCode(String code) {
		Country thisCountry = countries.countryForCode(code);
		if (thisCountry == null)
			return sbNaviApplication.getAppContext().getString(R.string.metpex_leg_country_empty);
		else {
			return thisCountry.getName();
		}
	}

	/**
	 * Returns a drawable name. "country_empty" is used when no country matches the code.
	 */
	private String countryFlagForCode(String code) {
		Country thisCountry = countries.countryForCode(code);
		if (thisCountry == null)
			return "country_empty";
		else {
			return thisCountry.getFlagImageName();
		}
	}
	
	private void updateCountryFromSettings() {
		userCountry = UserSettings.metpexCountry();
		String countryFlagImageName = this.countryFlagForCode(userCountry);
		// Resources.getIdentifier returns 0 when no drawable has that name.
		int resourceIdentifier = res.getIdentifier(countryFlagImageName, "drawable", getPackageName());
		itemCountry.setTitle(this.countryNameForCode(userCountry));
		itemCountry.setFeatureImageId(resourceIdentifier);
		// Refreshes the table so the new title and flag appear.
		this.notifyDataSetChanged();
	}

	@Override
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemClick(section, item);
		// The country row opens the picker.
		if (item == this.itemCountry ) {
			showSelectCountry();
		}
		
		// Only rows whose userData is a MetpexServer show details, so the placeholder row for an
		// empty server list is ignored.
		if (section == sectionMetpexServers && item.userData != null && item.userData.getClass().equals(MetpexServer.class)) {
			MetpexServer thisServer = (MetpexServer) item.userData;
			String strInfo = String.format("%s: %s\n%s: %s\n%s: %s\n%s: %s\n%s: %s\n%s: %d",
					sbNaviApplication.getAppContext().getString(R.string.metpex_settings_server_info_name),
					thisServer.Name,
					sbNaviApplication.getAppContext().getString(R.string.metpex_settings_server_info_country),
					thisServer.Country,
					sbNaviApplication.getAppContext().getString(R.string.metpex_settings_server_info_language),
					thisServer.Language,
					sbNaviApplication.getAppContext().getString(R.string.metpex_settings_server_info_datelaunched),
					SbUtils.dateString(thisServer.DateLaunched, "dd/MM/yyyy"),
					sbNaviApplication.getAppContext().getString(R.string.metpex_settings_server_info_lastupdate),
					SbUtils.dateString(thisServer.LastUpdate, "dd/MM/yyyy"),
					sbNaviApplication.getAppContext().getString(R.string.metpex_settings_server_info_activecampaigns),
					thisServer.numOfActiveCampaigns
					);
			sbNaviApplication.showAlertBox(this, strInfo,
					sbNaviApplication.getAppContext().getString(R.string.metpex_settings_server_info_header),
					this.getString(R.string.metpex_button_ok), null, null, false, null, null, 0);
		}
	}
	
	private void showSelectCountry() {
		
		// Reset so that pressing OK without tapping a row changes nothing.
		selectedCountryIndex = -1;
		int count = countries.count();
		ArrayList<SelectionListItem> arrayList = new ArrayList<SelectionListItem>();
		// Preselects the stored country in the list.
		int currentCountryIndex = countries.indexForCode(UserSettings.metpexCountry());
		
		// Rows are added in collection order, so a dialog index maps straight back to
		// countries.itemAt.
		for (int i = 0; i < count; i++) {
	        Country thisCountry = countries.itemAt(i);
			int resourceIdentifier = res.getIdentifier(thisCountry.getFlagImageName(), "drawable", getPackageName());
			arrayList.add(new SelectionListItem(thisCountry.getName(), resourceIdentifier));
		}
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("select a country");
	    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            // The choice goes straight into UserSettings, and updateCountryFromSettings then
	            // reads it back for the row and userCountry.
	            if (selectedCountryIndex >= 0) {
	            	Country thisCountry = countries.itemAt(selectedCountryIndex);
	            	UserSettings.setMetpexCountry(thisCountry.getCode());
	            	updateCountryFromSettings();
	            }
	        }
	    });

	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {

	        }
	    });
	    

	    builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this, arrayList), currentCountryIndex, 
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int item) {
	                	selectedCountryIndex = item;
	                }
	            }); 

	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	@Override
	public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
		// Each change callback passes the event to the questionnaire so its GUI state stays in
		// step with the table.
		super.OnGroupedTableDataSectionItemCheckedChanged(section, item);
		MetpexSurvey.questionnaire_UP_local().GUICheckedChanged(section, item);
	}
	
	@Override
	public void OnGroupedTableDataSectionRadioChanged(GroupedTableDataSection section, GroupedTableDataItem item, int index) {
		super.OnGroupedTableDataSectionRadioChanged(section, item, index);
		MetpexSurvey.questionnaire_UP_local().GUIRadioSelection(section, index);
	}
	
	@Override
	public void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection section, GroupedTableDataItem item, String stringValue) {
		super.OnGroupedTableDataForTextFieldSetValue(section, item, stringValue);

		// The ID fields are mirrored here because rightButtonPressed stores these fields rather
		// than reading the rows.
		if (item == itemCampaignID) {
			userCampaignID = stringValue;
		} else if (item == itemInterviewerID) {
			userInterviewerID = stringValue;
		} 

		MetpexSurvey.questionnaire_UP_local().GUITextFieldChanged(section, item, stringValue);
	}
	
	@Override
	public void OnGroupedTableDataSliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSliderValueChanged(section, item);
		MetpexSurvey.questionnaire_UP_local().GUISliderValueChanged(section, item);
	}
	
}
