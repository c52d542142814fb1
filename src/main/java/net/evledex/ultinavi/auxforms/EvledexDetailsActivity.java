package net.evledex.ultinavi.auxforms;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.EvledexDataCategory;
import net.evledex.ultinavi.datamodels.EvledexDataMainType;
import net.evledex.ultinavi.datamodels.EvledexDataSubType;

/**
 * Form for one category where the user picks a main type, then a sub type where one exists, then
 * Left/Right where a side is needed, and optionally enters text. Results go back as extras on
 * resultData.
 */
public class EvledexDetailsActivity extends TableViewActivity {

    private EvledexDetailsActivity self = this;

    private EvledexDataCategory loadedCategory = null;
    private MapIcon loadedPin = null;

    private GroupedTableDataSection rootSection = null;

    private EvledexDataMainType oMainType = null;
    private EvledexDataSubType oSubType = null;

    private String categoryText = null;

    private int poiMainType, poiSubType, poiDirection;

    // Results: READ-ONLY!!

    int resMainType = 0, resSubType = 0, resDirection = 0;
    boolean resHasText = false;
    String resInfoText = null;
    boolean resAnswerWasGiven = false;

    /*  Create a form with the tree and save the result in member variables
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        outAnimation = R.anim.push_out_to_right;

        //  Get "source" data from the parameters transported through the application

        loadedCategory = (EvledexDataCategory)ParametersPasser.globalInstance().get("EvledexDetailsActivity.loadedCategory");
        loadedPin = (MapIcon)ParametersPasser.globalInstance().get("EvledexDetailsActivity.loadedPin");

        setButtonLeftText("Cancel");
        setButtonRightText("Save");

        EvledexDataCategory theCategory = loadedCategory;

        setMainTitle(theCategory.name.text);

        GroupedTableDataSection rootSection = tableData.addSection(String.format("Select type of %s",
                                                                                theCategory.name.text),
                                                                " ",
                                                                GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
        // The local variable shadows the field. Storing it here is what lets checkSelectedCascades
        // read the selection later.
        this.rootSection = rootSection;

        rootSection.setIsCascading(theCategory.mainTypes.count() > 1);

        // Count all sub types, and the sub types that have a side

        int mainCount = 0, subCount = 0;

        // Counts run across the whole category. subCount counts every sub type, and mainCount
        // counts only sub types that have a side.
        for (EvledexDataMainType mainType : theCategory.mainTypes){
            for (EvledexDataSubType subType : mainType.subTypes){
                subCount++;
                if (subType.hasSide)
                    mainCount++;
            }
        }

        // The list stays expanded after a pick when there are fewer than 4 main types or no sub
        // types at all.
        rootSection.setPreventCollapsingWhenSelected(theCategory.mainTypes.count() < 4 || subCount == 0);


        // iterate through the items
        for (EvledexDataMainType mainType : theCategory.mainTypes){

            // Add a section for every Main Type of the category

            GroupedTableDataItem rootItem;

            GroupedTableDataSection itemSubSection = null;

            // this section will be added only if the Main Type has Sub Types

            // Add the Main Type item as a radio selection

            rootItem = rootSection.addRadioSelection(mainType.name.text, null,
                                                     mainType.imageResourceID);

            // if the Category has only one main type we can force a first selection
            if (theCategory.mainTypes.count() == 1)
                rootSection.setSelectedIndex(0);

            // If the Main Type has Sub Types we shoud create a second level of cascaded radio selections

            if (mainType.subTypes.count() > 0) {

                 itemSubSection = rootItem.addCascadedSection(String.format("Select type of %s", mainType.name.text),
                                                             " ",
                                                             GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
                // mainCount is category-wide, so one sided sub type anywhere makes every sub
                // section cascade.
                itemSubSection.setIsCascading(mainCount > 0);
                itemSubSection.setPreventCollapsingWhenSelected(mainType.subTypes.count() < 4 || mainCount == 0);

                for (EvledexDataSubType subType : mainType.subTypes) {
                    GroupedTableDataItem subItem = itemSubSection.addRadioSelection(subType.name.text, null,
                            subType.imageResourceID);

                    // Add left/right items to the subtype if required
                    if (subType.hasSide)
                        addLeftRightCascades(subItem);

                    // Note that we do not allow a last level of texts for SubTypes
                }


            } else {

                // Add the "side" cascades after the top-level main type

                // If the Main Type has a side we should add a selection for side data (for example < LEFT  RIGHT >)

                if (mainType.hasSide) {

                    // add a cascade for "Left" / "Right"

                    rootSection.setIsCascading(true);
                    addLeftRightCascades(rootItem);
                }

                // Add a section for entering text if required

                if (mainType.hasText) {

                    rootSection.setIsCascading(true);

                    GroupedTableDataSection itemTextSection = rootItem.addCascadedSection(String.format("Name of %s", mainType.name.text),
                            " ",
                            GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

                    // Text typed here reaches categoryText through
                    // OnGroupedTableDataForTextFieldSetValue, not through the table selection.
                    itemTextSection.addTextField("name", null, 0);

                }

            }

        }

        // This runs once before any interaction, so Save starts hidden unless the preselected
        // single main type already forms a full answer.
        checkIfAnswerWasGiven();

    }

    /**
     * Row order fixes the direction code: Left is index 0 and Right is index 1, and that index is
     * returned as resDirection.
     */
    private void addLeftRightCascades(GroupedTableDataItem rootItem){

        GroupedTableDataSection rightSection = rootItem.addCascadedSection("Select Orientation",
                " ",
                GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);

        rightSection.addRadioSelection("Left", null, R.drawable.icon_poi_arrow_left);
        rightSection.addRadioSelection("Right", null, R.drawable.icon_poi_arrow_right);

    }


    @Override
    public void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection theSection, GroupedTableDataItem theItem, String theValue) {
        super.OnGroupedTableDataForTextFieldSetValue(theSection, theItem, theValue);
        // Only one text slot exists for the whole form, so the last value typed is the one kept.
        this.categoryText = theValue;
    }

    /*
     *  Walk through the tree and find out what cascades are selected if any
     */

    private void checkSelectedCascades(){

        // Reset on every call. A negative index means that level has nothing selected yet.
        oMainType = null;
        oSubType = null;

        // Table rows were added in the same order as loadedCategory.mainTypes, so this index
        // addresses both lists.
        poiMainType = rootSection.mSelectedIndex;

        poiSubType = -1;
        poiDirection = -1;

        if (poiMainType >= 0) {

            // Get the main type selected
            oMainType = loadedCategory.mainTypes.itemAt(poiMainType);

            // get the root item selected in the table view
            GroupedTableDataItem rootItem = rootSection.itemAt(poiMainType);

            // check for sub types
            if (oMainType.subTypes.count() > 0){

                // we need a selection of the sub type
                poiSubType = rootItem.cascadedSection().mSelectedIndex;

                if (poiSubType >= 0){

                    oSubType = oMainType.subTypes.itemAt(poiSubType);

                    // get the sub item selected in the table view
                    GroupedTableDataItem subItem = rootItem.cascadedSection().itemAt(poiSubType);

                    // if side selected we need a selection of direction
                    if (oSubType.hasSide) {

                        // This cascade exists only because addLeftRightCascades was called for
                        // sided sub types in onCreate.
                        poiDirection = subItem.cascadedSection().mSelectedIndex;

                    }

                }

            } else {

                // if side selected we  need a selection of direction
                if (oMainType.hasSide) {

                    poiDirection = rootItem.cascadedSection().mSelectedIndex;

                }

            }
        }

    }


    /**
     * A missing required level resets resMainType to 0, which counts as no answer. An itemID of 0
     * would therefore never count as answered either.
     */
    private void checkResult() {

        resMainType = 0;
        resSubType = 0;
        resDirection = 0;
        resHasText = false;
        resInfoText = null;
        resAnswerWasGiven = false;

        if (oMainType != null){
            
            resMainType = oMainType.itemID;

            if (oMainType.subTypes.count() > 0){

                if (oSubType !=  null){
                    resSubType = oSubType.itemID;

                    if (oSubType.hasSide){
                        if (poiDirection >= 0){
                            resDirection = poiDirection;
                        } else {
                            // resSubType keeps its value here, so readers of the result should go
                            // by resAnswerWasGiven, not by individual fields.
                            resMainType = 0;
                        }
                    }

                    if (oSubType.hasText){
                        resHasText = true;
                        resInfoText = this.categoryText;
                    }

                } else {
                    resMainType = 0;
                }

            } else {
                resSubType = 0;

                if (oMainType.hasSide){
                    if (poiDirection >= 0){
                        resDirection = poiDirection;
                    } else {
                        resMainType = 0;
                    }
                }

                if (oMainType.hasText){
                    resHasText = true;
                    resInfoText = this.categoryText;
                }

            }

        }

        if (SbUtils.stringIsNotEmpty(resInfoText))
            resInfoText = resInfoText.trim();

    }

    private void checkIfAnswerWasGiven() {

        checkSelectedCascades();
        checkResult();
        
        resAnswerWasGiven = (resMainType > 0);

        // INVISIBLE keeps the button's layout space, so the title bar does not shift when it
        // appears.
        if (resAnswerWasGiven)
            buttonRight.setVisibility(View.VISIBLE);
        else
            buttonRight.setVisibility(View.INVISIBLE);

    }


    @Override
    public void OnGroupedTableDataCascadeChanged(GroupedTableDataSection theSection, GroupedTableDataItem theItem, int cascadeLevel) {
        // The answer is recomputed on every change. While it is incomplete, the view scrolls down
        // to reveal the next level that was just opened.
        checkIfAnswerWasGiven();
        if (!resAnswerWasGiven)
            scrollToBottom();
    }

    @Override
    public void rightButtonPressed(){

        // Recomputing here picks up text typed after the last cascade change.
        checkIfAnswerWasGiven();

        // When a main type's text is required but empty, the form stays open and nothing is
        // returned. Sub types have no text field, so their text cannot be required here.
        if (resHasText && oSubType == null && !SbUtils.stringIsNotEmpty(resInfoText)){

            Toast.makeText(self, "Please fill-in the required text", Toast.LENGTH_SHORT).show();

            return;

        }

        resultData.putExtra("resAnswerWasGiven", resAnswerWasGiven);
        resultData.putExtra("resMainType", resMainType);
        resultData.putExtra("resSubType", resSubType);
        resultData.putExtra("resDirection", resDirection);
        resultData.putExtra("resHasText", resHasText);
        resultData.putExtra("resInfoText", resInfoText);

        // This is called last so the extras are already in resultData when the base class
        // finishes.
        super.rightButtonPressed();

    }

}
