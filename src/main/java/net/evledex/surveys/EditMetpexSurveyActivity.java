/*
 * Lets the user view and edit one survey journey leg, which is read from the global
 * ParametersPasser under "EditMetpexSurveyActivity.leg" and changed in place. refreshData builds a
 * grouped table with details, origin, destination and questionnaires sections and keeps references
 * to its items, so the click and text handlers can tell the items apart by identity. Text edits go
 * straight into the leg. The date/time and country items open dialogs whose listeners write the
 * leg and then refresh the shown row. When the parent journey is submitted, the save button is
 * hidden, fields are read-only and every picker returns at once.
 */
package net.evledex.surveys;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.CountriesCollection;
import net.evledex.ultinavi.datamodels.Country;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class EditMetpexSurveyActivity
				extends TableViewActivity
				implements AlertDialogDelegate
{

    /**
     * Same object as this; the anonymous listeners below use it to reach the leg.
     */
    private EditMetpexSurveyActivity self = this;
    private Resources res;
    private CountriesCollection countries = null;

    /**
     * Owned by the caller, which puts it into ParametersPasser; every edit on this screen mutates
     * this object directly.
     */
    private MetpexLeg leg = null;

    private GroupedTableDataSection sectionOrigin;
    private GroupedTableDataSection sectionDestination;
    private GroupedTableDataSection sectionQuestionnaires;

    private GroupedTableDataItem itemTransportType;
    private GroupedTableDataItem itemName;
    private GroupedTableDataItem itemDateTime;

    private GroupedTableDataItem itemOriginCountry;
    private GroupedTableDataItem itemOriginCity;
    private GroupedTableDataItem itemOriginArea;

    private GroupedTableDataItem itemDestinationCountry;
    private GroupedTableDataItem itemDestinationCity;
    private GroupedTableDataItem itemDestinationArea;

    private GroupedTableDataItem itemQuestionnaires;

    /**
     * Shared by the two picker listeners. The date listener stores year, month and day, then opens
     * the time picker. The time listener adds hour and minute and only then copies the whole value
     * into leg.travelStartDate. If the time dialog is cancelled, the leg keeps its old date even
     * though this calendar already holds the new day.
     */
    Calendar datePickerCalendar = Calendar.getInstance();
    DatePickerDialog.OnDateSetListener datePickerListener;
    TimePickerDialog.OnTimeSetListener timePickerListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    overridePendingTransition (R.anim.pull_in_from_right, R.anim.hold);
	    outAnimation = R.anim.push_out_to_right;

	    // onCreate reads leg.parentJourney right after this, so the leg must be put into
	    // ParametersPasser before this activity starts.
	    leg = (MetpexLeg)ParametersPasser.globalInstance().get("EditMetpexSurveyActivity.leg");

	    this.setButtonLeftText(R.string.metpex_button_cancel);
	    // A submitted journey is read-only, so there is nothing to save.
	    if (leg.parentJourney.submittedFlag)
		    this.setButtonRightVisible(false);
	    else
		    this.setButtonRightText(R.string.metpex_button_save);

        setMainTitle(leg.name);

        res = getResources();
        countries = CountriesCollection.sortedInstance();

	    datePickerListener = new DatePickerDialog.OnDateSetListener() {
		    public void onDateSet(DatePicker view, int selectedYear,
		                          int selectedMonth, int selectedDay) {
			    // Only a picker that is on screen updates the calendar; callbacks from a view that
			    // is not shown are ignored.
			    if (view.isShown()) {
				    datePickerCalendar.set(Calendar.YEAR, selectedYear);
				    datePickerCalendar.set(Calendar.MONTH, selectedMonth);
				    datePickerCalendar.set(Calendar.DAY_OF_MONTH, selectedDay);
				    // Chains straight into the time picker, so one tap on the date row sets both
				    // date and time.
				    showSelectTime();
			    }
		    }
	    };

	    timePickerListener = new TimePickerDialog.OnTimeSetListener(){
		    public void onTimeSet(TimePicker timePicker, int hour, int minute){
			    if (timePicker.isShown()) {
				    datePickerCalendar.set(Calendar.HOUR_OF_DAY, hour);
				    datePickerCalendar.set(Calendar.MINUTE, minute);
				    self.leg.travelStartDate = datePickerCalendar.getTime();
				    updateDate();
			    }
		    }
	    };

        refreshData();

    }

    /**
     * Empties the table and rebuilds every section from the leg's current values. The item fields
     * are reassigned here, so the identity checks in the handlers always match the rows on screen.
     */
    private void refreshData (){

        tableData.empty();

	    GroupedTableDataSection section = tableData.addSection(R.string.metpex_leg_details, 0, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

	    // Shown for information only; the click handler ignores this item.
	    itemTransportType = section.addSimpeItem (leg.transportNameId(), R.string.metpex_leg_transporttype, leg.transportImageResId(), false);

        itemName = section.addTextField(R.string.metpex_leg_name, 0, R.drawable.feature_empty);
	    itemName.setCanEdit(!leg.parentJourney.submittedFlag);
        itemName.setTextValue(leg.name);

        itemDateTime = section.addSimpeItem (
		        SbUtils.dateString(leg.travelStartDate,sbNaviApplication.getAppContext().getString(R.string.metpex_format_datetime)),
		        sbNaviApplication.getAppContext().getString(R.string.metpex_leg_dateandtime),
		        R.drawable.feature_empty,
		        true);

		sectionOrigin = tableData.addSection(R.string.metpex_leg_origin_header, 0, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
	    // A red header marks missing origin data; refreshOriginDestinationCues recomputes this
	    // colour after edits.
	    sectionOrigin.mTitleColor = leg.hasOrigin() ? Color.BLACK : Color.RED;

	    itemOriginCountry = sectionOrigin.addSimpeItem(
		        countryNameForCode(leg.travelOriginCountry),
		        sbNaviApplication.getAppContext().getString(R.string.metpex_leg_origin_country),
		        countryFlagIdForCode(leg.travelOriginCountry),
		        true);

	    itemOriginCity = sectionOrigin.addTextField(R.string.metpex_leg_origin_city, 0, R.drawable.feature_empty);
	    itemOriginCity.setCanEdit(!leg.parentJourney.submittedFlag);
	    itemOriginCity.setTextValue(leg.travelOriginCity);

	    itemOriginArea = sectionOrigin.addTextField(R.string.metpex_leg_origin_area, 0, R.drawable.feature_empty);
	    itemOriginArea.setCanEdit(!leg.parentJourney.submittedFlag);
	    itemOriginArea.setTextValue(leg.travelOriginArea);

	    sectionDestination = tableData.addSection(R.string.metpex_leg_destination_header, 0, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
	    sectionDestination.mTitleColor = leg.hasDestination() ? Color.BLACK : Color.RED;

	    itemDestinationCountry = sectionDestination.addSimpeItem(
		        countryNameForCode(leg.travelDestinationCountry),
		        sbNaviApplication.getAppContext().getString(R.string.metpex_leg_destination_country),
		        countryFlagIdForCode(leg.travelDestinationCountry),
		        true);

	    itemDestinationCity = sectionDestination.addTextField(R.string.metpex_leg_destination_city, 0, R.drawable.feature_empty);
	    itemDestinationCity.setCanEdit(!leg.parentJourney.submittedFlag);
	    itemDestinationCity.setTextValue(leg.travelDestinationCity);

	    itemDestinationArea = sectionDestination.addTextField(R.string.metpex_leg_destination_area, 0, R.drawable.feature_empty);
	    itemDestinationArea.setCanEdit(!leg.parentJourney.submittedFlag);
	    itemDestinationArea.setTextValue(leg.travelDestinationArea);

	    String sectionTitle = sbNaviApplication.getAppContext().getString(R.string.metpex_leg_questionnaires);
	    // Incomplete questionnaires get a "* " prefix, so a resource text "Questionnaires" becomes
	    // "* Questionnaires".
	    String title = leg.hasAllRequiredAnswersInQuestionnairesOnly() ? sectionTitle : String.format ("* %s", sectionTitle);

	    String footerTitle = sbNaviApplication.getAppContext().getString(R.string.metpex_leg_questionnaires_footer);
	    // A submitted journey shows the general questionnaires footer instead of the leg footer.
	    if (leg.parentJourney.submittedFlag) {
		    footerTitle = sbNaviApplication.getAppContext().getString(R.string.metpex_journey_generalquestionnaires_footer);
	    }

	    sectionQuestionnaires = tableData.addSection(
		        sbNaviApplication.getAppContext().getString(R.string.metpex_leg_questionnaires_header),
		        footerTitle,
		        GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
	    sectionQuestionnaires.mTitleColor = leg.hasAllRequiredAnswersInQuestionnairesOnly() ? Color.BLACK : Color.RED;


	    itemQuestionnaires = sectionQuestionnaires.addSimpeItem(title, null, 0, true);
	    // The click handler matches this tag to open the questionnaires screen.
	    itemQuestionnaires.userData = "questionnaires";

    }


	/**
	 * Recolours both headers and redraws only their header rows, found through
	 * listViewHeaderIndex, instead of rebuilding the table.
	 */
	private void refreshOriginDestinationCues() {
		sectionOrigin.mTitleColor = leg.hasOrigin() ? Color.BLACK : Color.RED;
		sectionDestination.mTitleColor = leg.hasDestination() ? Color.BLACK : Color.RED;
		updateItemAtPosition(sectionOrigin.listViewHeaderIndex);
		updateItemAtPosition(sectionDestination.listViewHeaderIndex);
	}

	/**
	 * Applies the same colour and "* " prefix rule that refreshData uses, so the two must stay in
	 * sync.
	 */
	private void refreshItemQuestionnairesTitle() {
		sectionQuestionnaires.mTitleColor = leg.hasAllRequiredAnswersInQuestionnairesOnly() ? Color.BLACK : Color.RED;
		String sectionTitle = sbNaviApplication.getAppContext().getString(R.string.metpex_leg_questionnaires);
		String title = leg.hasAllRequiredAnswersInQuestionnairesOnly() ? sectionTitle : String.format ("* %s", sectionTitle);
		itemQuestionnaires.setTitle(title);
		notifyDataSetChanged();
	}

	public void rightButtonPressed(){

		// Runs before the completeness check so that the check sees the table's current values.
		tableData.updateUserValues();

		// A complete leg is saved at once through the base class.
		if (leg.hasAllRequiredAnswers()) {
			super.rightButtonPressed();
			return;
		}

		// Tag 101 means only the non-questionnaire fields are missing, and tag 102 means
		// questionnaire answers are missing; each tag shows its own warning text.
		if (leg.hasAllRequiredAnswersInQuestionnairesOnly()) {
			sbNaviApplication.showAlertBox(this, R.string.metpex_leg_msg_notallfieldssanswered,
					R.string.metpex_message_warning, R.string.metpex_button_ok, this, 101);
		} else {
			sbNaviApplication.showAlertBox(this, R.string.metpex_leg_msg_notallquestionsanswered,
					R.string.metpex_message_warning, R.string.metpex_button_ok, this, 102);
		}

    }

	public void alertDialogFinished(DialogInterface dialog, int tag,
	                                Boolean causedByUserAction, Boolean userCanceled, String buttonTitle) {
		// Both warnings end in the base save, so an incomplete leg is still saved after the user
		// confirms.
		switch (tag) {
			case 101 : {
				super.rightButtonPressed();
			}
			break;
			case 102 : {
				super.rightButtonPressed();
			}
			break;
		}
	}
    
    

    //------------------------------------------------------------------------------------------
    //region COUNTRIES
	private int selectedCountryWhich = 0;
	/**
	 * -1 means no row has been tapped in the open country dialog; the OK handler then changes
	 * nothing.
	 */
	private int selectedCountryIndex = -1;

    /**
     * A null or unknown code gives the localized "empty country" text instead of a name.
     */
    private String countryNameForCode(String code) {
        String ret = null;
        Country country = countries.countryForCode(code);
        if (country != null) {
            ret = country.getName();
        } else {
            ret = sbNaviApplication.getAppContext().getString(R.string.metpex_leg_country_empty);
        }

        return ret;
    }

    private int countryFlagIdForCode(String code) {
        // Turns the flag image name into a drawable id at runtime; an unknown name gives 0, as
        // getIdentifier does.
        return res.getIdentifier(countryFlagForCode(code), "drawable", getPackageName());
    }

    private String countryFlagForCode(String code) {
        // Fallback image name used when the code matches no country.
        String ret = "country_empty";
        Country country = countries.countryForCode(code);
        if (country != null) {
            ret = country.getFlagImageName();
        }

        return ret;
    }

    //------------------------------------------------------------------------------------------
    //region OVERRIDDEN
    public void OnGroupedTableDataSectionItemClick (GroupedTableDataSection section, GroupedTableDataItem item){
        super.OnGroupedTableDataSectionItemClick(section, item);

	    // Clicks on the transport type row or with no item do nothing here.
	    if (item == null  ||  item == itemTransportType)
		    return;

	    if (item == itemDateTime) {
		    showSelectDate();
		} else if (item == itemOriginCountry) {
			// 1 selects the origin and 2 the destination; the same numbers are used throughout the
			// country code.
			showSelectCountry(1);
		} else if (item == itemDestinationCountry) {
			showSelectCountry(2);
	    }

	    else if (
			    section == sectionQuestionnaires &&
			    item.userData != null  &&
			    item.userData.getClass().equals(String.class)  &&
			    ((String)item.userData).equals("questionnaires")
	    ) {
		    Intent intent = new Intent(this , MetpexQuestionnairesActivity.class);
		    // The questionnaires screen is opened non-modal, accepts incomplete answers, and is
		    // read-only once the journey is submitted.
		    intent.putExtra("startedModal", false);
		    intent.putExtra("allowIncompleteQuestionnaires", true);
		    intent.putExtra("readOnly", leg.parentJourney.submittedFlag);

		    // The three questionnaires travel through ParametersPasser rather than the intent, in
		    // this fixed order.
		    ArrayList<MetpexSurvey> allQuestionnaires = new ArrayList<MetpexSurvey>();
		    allQuestionnaires.add(leg.questionnaire04_TM);
		    allQuestionnaires.add(leg.questionnaire05_UG);
		    allQuestionnaires.add(leg.questionnaire06_T2);
		    ParametersPasser.globalInstance().put("MetpexQuestionnairesActivity.questionnaires", allQuestionnaires);

		    // Request code 200 is handled in onActivityResult.
		    startActivityForResult(intent, 200);
	    }

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {

			case 200: {
				// A missing extra defaults to true, so the warning appears only when the screen
				// explicitly reports incomplete answers.
				if (resultCode == RESULT_OK  &&  intent != null) {
					Boolean questionnairesAreComplete = intent.getBooleanExtra ("questionnairesAreComplete", true);
					if (!questionnairesAreComplete) {
						sbNaviApplication.showAlertBox(this, R.string.metpex_settings_msg_notallquestionsanswered,
								R.string.metpex_message_warning, R.string.metpex_button_ok);
					}
				}
				// Runs for any result, including a cancel, because answers may already have
				// changed the leg.
				refreshItemQuestionnairesTitle();
			}
			break;
		}

	}

	public void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection section, GroupedTableDataItem item, String value){
        super.OnGroupedTableDataForTextFieldSetValue(section, item, value);
        
        if (item == null)
            return;

	    // A name change does not affect the red header cues, so no refresh is needed.
	    if (item == itemName) {
		    self.leg.name = value;
    	}

	    else if (item == itemOriginArea) {
		    self.leg.travelOriginArea = value;
	        // City and area edits can change hasOrigin or hasDestination, so the header colours
	        // are recomputed.
	        refreshOriginDestinationCues();
		}

	    else if (item == itemOriginCity) {
		    self.leg.travelOriginCity = value;
	        refreshOriginDestinationCues();
		}

	    else if (item == itemDestinationArea) {
		    self.leg.travelDestinationArea = value;
	        refreshOriginDestinationCues();
		}

	    else if (item == itemDestinationCity) {
		    self.leg.travelDestinationCity = value;
	        refreshOriginDestinationCues();
		}
    }

	//endregion
    //------------------------------------------------------------------------------------------
	//region USERS INPUT

	private void updateDate() {
		// Re-formats the stored start date with the same pattern that refreshData uses.
		itemDateTime.mTitle = SbUtils.dateString(leg.travelStartDate,sbNaviApplication.getAppContext().getString(R.string.metpex_format_datetime));
		notifyDataSetChanged();
	}

	/**
	 * The parameter shadows the field of the same name; 1 updates the origin row and 2 the
	 * destination row.
	 */
	private void updateCountryFromLeg(int selectedCountryWhich) {
		switch (selectedCountryWhich) {
			case 1: {
				itemOriginCountry.mTitle = countryNameForCode(leg.travelOriginCountry);
				itemOriginCountry.mFeatureImageId = countryFlagIdForCode(leg.travelOriginCountry);
			}
			break;
			case 2: {
				itemDestinationCountry.mTitle = countryNameForCode(leg.travelDestinationCountry);
				itemDestinationCountry.mFeatureImageId = countryFlagIdForCode(leg.travelDestinationCountry);
			}
			break;
		}

		refreshOriginDestinationCues();
	    notifyDataSetChanged();
	}

	private void showSelectTime() {
		// No time picker on submitted journeys.
		if (leg.parentJourney.submittedFlag) return;
		TimePickerDialog timePickerDialog = new TimePickerDialog(this, timePickerListener,
				datePickerCalendar.get(Calendar.HOUR_OF_DAY),
				datePickerCalendar.get(Calendar.MINUTE),
				true);
		timePickerDialog.show();
	}

	private void showSelectDate() {
		if (leg.parentJourney.submittedFlag) return;
		// Each time, the picker starts from the leg's saved start date rather than from the
		// calendar's previous value.
		datePickerCalendar.setTime(leg.travelStartDate);
		DatePickerDialog datePickerDialog = new DatePickerDialog(this, datePickerListener,
				datePickerCalendar.get(Calendar.YEAR),
				datePickerCalendar.get(Calendar.MONTH),
				datePickerCalendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.show();
	}

	private void showSelectCountry (final int whichCountry) {
		if (leg.parentJourney.submittedFlag) return;

        // Stored in a field because the OK listener reads it after this method returns.
        selectedCountryWhich = whichCountry;
	    int selectedIndex = -1;
        // Reset so that a row tapped in an earlier dialog is not applied by this one.
        selectedCountryIndex = -1;

	    final int max = countries.count();

	    ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>();
        switch (selectedCountryWhich) {
            // Index of the current country, used to preselect that row in the list.
            case 1: selectedIndex = countries.indexForCode(leg.travelOriginCountry); break;
            case 2: selectedIndex = countries.indexForCode(leg.travelDestinationCountry); break;
        }

	    // Rows follow the collection order, so the dialog's position "which" equals the collection
	    // index that the OK handler passes to itemAt.
	    for (int i=0; i<max; i++) {
		    Country country = countries.itemAt(i);
		    int id = res.getIdentifier(country.getFlagImageName(), "drawable", getPackageName());
		    items.add(new SelectionListItem(country.getName(), id));
	    }


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("select a country");

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
                // Pressing OK without tapping a row keeps the current country, even though it is
                // shown as selected.
                if (selectedCountryIndex < 0)
	                return;

                switch (selectedCountryWhich) {
                    case 1: self.leg.travelOriginCountry = countries.itemAt(selectedCountryIndex).getCode(); break;
                    case 2: self.leg.travelDestinationCountry = countries.itemAt(selectedCountryIndex).getCode(); break;
                }

                // Refreshes the changed row and both header colours.
                updateCountryFromLeg (selectedCountryWhich);
            }
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
                // Do nothing
			}
		});

		builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this, items), selectedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				// Only records the tap; the leg changes when OK is pressed.
				selectedCountryIndex = which;
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	//endregion

}
