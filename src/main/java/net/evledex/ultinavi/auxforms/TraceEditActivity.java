/*
 * Edits a recorded trace handed over through ParametersPasser, which is either a route or a data
 * file of typed points. onCreate picks the source type by exact class, keeps the original in
 * loadedRoute or loadedData and a clone in editedRoute, and builds a table with the label,
 * read-only details and, for data files, one row per point. Label edits go into the clone, while
 * deleting and checking points act on dataPoints, the collection returned by
 * loadedData.getDataPoints(). Cancel asks for confirmation when isDirty reports a change, and Save
 * copies the edited label into the original and then saves it or rewrites its file. Confirmation
 * dialogs report back through alertDialogFinished, with request id 100 for deleting points and 200
 * for discarding changes.
 */
package net.evledex.ultinavi.auxforms;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexRecorderData;
import net.evledex.ultinavi.classes.EvledexRecorderRoute;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.EvledexDataMainType;
import net.evledex.ultinavi.datamodels.EvledexDataSubType;
import net.evledex.ultinavi.datamodels.EvledexPoint;
import net.evledex.ultinavi.datamodels.EvledexPointsCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class TraceEditActivity extends TableViewActivity implements AlertDialogDelegate
{
    /**
     * Chosen once in onCreate; every data-layer getter below switches on it, and Unknown makes
     * them fall through to null, 0 or false.
     */
    public enum SourceType
    {
        Unknown,
        Route,
        Data
    }

    private GroupedTableDataSection secLabel, secDetails;
    /**
     * item is scratch: it is reassigned for each details row and each point row as they are added.
     */
    private GroupedTableDataItem itemLabel, item;

    private ImageButton butMarker, butDelete, butCheck, butEmail;

    /**
     * Lets the anonymous click listeners pass the activity as a context, since inside them this is
     * the listener.
     */
    private TraceEditActivity self = this;
    private SourceType sourceType = SourceType.Unknown;
    /**
     * Typed Object because the class depends on sourceType; each use casts to the class that
     * sourceType names.
     */
    private Object originalRoute = null, editedRoute = null;
    private EvledexRecorderRoute loadedRoute = null;
    private EvledexRecorderData loadedData = null;
    /**
     * Set only for Data sources, so it stays null for routes and the point methods can only run on
     * the Data screen.
     */
    private EvledexPointsCollection dataPoints = null;
    private GroupedTableDataSection secPoints = null;
    /**
     * Set by tapping a point row and cleared by tapping any other row. The map button uses it, and
     * delete falls back to it when no point is checked.
     */
    private EvledexPoint selectedDataPoint = null;

    /**
     * Called only in the Data branch, right after setFooter(R.layout.activity_trace_edit_footer).
     */
    private void findViewsById_ForData()
    {
        butMarker = (ImageButton) findViewById(R.id.button_marker);
        butDelete = (ImageButton) findViewById(R.id.button_delete);
        butCheck = (ImageButton) findViewById(R.id.button_check);
        butEmail = (ImageButton) findViewById(R.id.button_email);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        // Exit animation for normal closing; showOnMapSelectedPoint replaces it with a slide down.
        this.outAnimation = R.anim.push_out_to_right;

        // The caller must store the object under this key before starting the activity. A null
        // value throws at getClass(). The class must be exactly EvledexRecorderRoute or
        // EvledexRecorderData, because a subclass matches neither branch and leaves sourceType
        // Unknown.
        originalRoute = ParametersPasser.globalInstance().get("TraceEditActivity.originalRoute");
        if(originalRoute.getClass().equals(EvledexRecorderRoute.class))
        {
            // Route
            sourceType = SourceType.Route;
            loadedRoute = ((EvledexRecorderRoute)originalRoute);
            // The clone takes label edits so the original stays unchanged until Save copies the
            // label back.
            editedRoute = ((EvledexRecorderRoute)originalRoute).clone();
        }
        else if(originalRoute.getClass().equals(EvledexRecorderData.class))
        {
            // Data
            sourceType = SourceType.Data;
            loadedData = ((EvledexRecorderData)originalRoute);
            editedRoute = loadedData.clone();

            // Deletions on the screen change this collection; the file is only rewritten later in
            // doSaveChanges.
            dataPoints = loadedData.getDataPoints();
        }

        this.setButtonLeftText("Cancel");
        this.setButtonRightText("Save");

        // At this point the clone's label still equals the original's.
        this.setMainTitle(getEditedRouteLabel());

        if(sourceType == SourceType.Data)
        {
            this.setFooter(R.layout.activity_trace_edit_footer);

            findViewsById_ForData();

            // The footer buttons act on dataPoints and selectedDataPoint, so they are wired up
            // only for Data sources.
            butMarker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOnMapSelectedPoint();
                }
            });

            butDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCheckedPoints();
                }
            });

            butCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleCheckedPoints();
                }
            });

            butEmail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As on the data screen, emailing needs Gold or higher. The file goes as one attachment.
                    if (sbNaviApplication.featureLimits.onlyForGoldOrHigher(true, self))
                        return;
                    ArrayList<String> attachments = new ArrayList<String>();
                    attachments.add(loadedData.filePath);
                    SbUtils.sendEmailWithMultipleAttachments(self, null, null, null,
                            String.format("evledex data file: '%s'", loadedData.label()), "A evledex data file is attached", attachments);
                }
            });
        }

        // Label Section
        secLabel = tableData.addSection("LABEL", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        itemLabel = secLabel.addTextField("Name",null, 0);
        // A trace marked as uploaded keeps its name; the field is read-only.
        itemLabel.setCanEdit(getOriginalRouteHasBeenUploaded() ? false : true);
        itemLabel.setTextValue(getEditedRouteLabel());

        // Details Section
        String detailsTitle = "";
        // With an Unknown source, neither case matches and the section title stays empty.
        switch(sourceType)
        {
            case Route: detailsTitle = "ROUTE TRACE DETAILS"; break;
            case Data: detailsTitle = "EVLEDEX DATA FILE DETAILS"; break;
        }
        secDetails = tableData.addSection(detailsTitle, " ", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        // mSubtitleOnTheLeft puts the "Date", "Points", "Uploaded" and "Filename" labels on the
        // left, with the values beside them.
        item = secDetails.addSimpeItem(SbUtils.dateString(getOriginalRouteRecordDate(), "dd/MM/yyyy HH:mm:ss"), "Date", 0, false); item.mSubtitleOnTheLeft = true;
        // Read from the clone when the screen is built, so deleting points later does not update
        // this row.
        item = secDetails.addSimpeItem(String.format("%d", getEditedRouteNumOfPoints()), "Points", 0, false); item.mSubtitleOnTheLeft = true;
        String uploadedInf = (getOriginalRouteHasBeenUploaded() ? "Yes, on " + SbUtils.dateString(getOriginalRouteUploadDate(), "dd/MM/yyyy HH:mm:ss") : "No");
        item = secDetails.addSimpeItem(uploadedInf, "Uploaded", 0, false); item.mSubtitleOnTheLeft = true;

        // show the file name without the last 3 characters of the ".sbdcur" extension
        String fileName = getOriginalRouteRecordfile();
        // For example, "ride.sbdcur" (11 characters) becomes "ride.sbd" (8). A null record file
        // would throw at endsWith.
        if(fileName.endsWith(".sbdcur")) fileName = fileName.substring(0, fileName.length() - 3);
        item = secDetails.addSimpeItem(fileName, "Filename", 0, false); item.mSubtitleOnTheLeft = true;

        if(sourceType == SourceType.Data)
        {
            secPoints = tableData.addSection("Evledex Data Points", " ", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
            refreshDataPoints();
        }
    }

    /**
     * Rebuilds the points section from dataPoints. The section is emptied first so rows are not
     * duplicated, and each row stores its point in userData and takes its check state from
     * point.checked. Every caller follows this with reloadData() so the table shows the rebuilt
     * rows.
     */
    private void refreshDataPoints()
    {
        if(sourceType == SourceType.Data)
        {
            String pointTitle = "";
            secPoints.empty();
            for (EvledexPoint point : dataPoints)
            {
                EvledexDataMainType mainType = sbNaviApplication.evledexDataSections.mainTypeWithID(point.mainInfo);
                EvledexDataSubType subType = null;

                // A subtype is looked up only when the main type defines subtypes; otherwise the
                // main type supplies the name and icon.
                if(mainType != null && mainType.subTypes.count() > 0)
                {
                    subType = mainType.subTypeWithID(point.subInfo);
                }

                String title;
                String subtitle = point.text;
                int imageResId = 0;

                // With a known main type, the title uses the subtype's name and icon if one was
                // found, and otherwise the main type's. For types with a side, " [R]" is added for
                // Right and " [L]" for any other direction.
                if(mainType != null)
                {
                    if (subType != null)
                    {
                        title = subType.name.text;
                        imageResId = subType.imageResourceID;
                        if(subType.hasSide)
                        {
                            title += (point.direction == EvledexPoint.EvledexPointDirection.Right?" [R]":" [L]");
                        }
                    }
                    else
                    {
                        title = mainType.name.text;
                        imageResId = mainType.imageResourceID;
                        if(mainType.hasSide)
                        {
                            title += (point.direction == EvledexPoint.EvledexPointDirection.Right?" [R]":" [L]");
                        }
                    }
                    // The row reads "title, date @(lat,lon)", with the point's time in dd/MM/yyyy
                    // HH:mm:ss and both coordinates passed through decimalCoor2Degrees.
                    pointTitle = String.format("%s, %s @(%s,%s)",
                            title,
                            SbUtils.dateString(new Date(point.location.getTime()), "dd/MM/yyyy HH:mm:ss"),
                            SbUtils.decimalCoor2Degrees(point.location.getLatitude()),
                            SbUtils.decimalCoor2Degrees(point.location.getLongitude())
                    );
                }
                else
                {
                    // For a main id not found among the known types, the row shows the raw main
                    // id, sub id and direction ordinal, and it has no icon.
                    pointTitle = String.format(
                            "type: %d-%d-%d, date: %s, loc: %s, %s",
                            point.mainInfo,
                            point.subInfo,
                            point.direction.ordinal(),
                            SbUtils.dateString(new Date(point.location.getTime()), "dd/MM/yyyy HH:mm:ss"),
                            SbUtils.decimalCoor2Degrees(point.location.getLatitude()),
                            SbUtils.decimalCoor2Degrees(point.location.getLongitude())
                    );
                    imageResId = 0;
                }
                item = secPoints.addSimpeItem(pointTitle, subtitle, imageResId, false);
                item.setChecked(point.checked);
                item.setCanBeChecked(true);
                item.setCanDelete(true);
                item.setKeepSelection(true);
                // userData ties the row back to its point for the delete, check and click
                // handlers.
                item.userData = point;
            }
        }
    }

    @Override
    public void leftButtonPressed()
    {
        // Flushes typed values from the table into the items, so itemLabel holds the current text
        // before it is copied to the clone.
        tableData.updateUserValues();
        setEditedRouteLabel(itemLabel.getTextValue());
        if(isDirty())
        {
            String msgBody = "Are you sure you want to discard changes?";
            // Request id 200: alertDialogFinished closes the screen only if the user confirms.
            sbNaviApplication.showAlertBox(this, msgBody, "Confirmation", "Discard Changes", "Cancel", null, false, null, this, 200);
        }
        else
        {
            super.leftButtonPressed();
        }
    }

    @Override
    public void rightButtonPressed()
    {
        tableData.updateUserValues();
        setEditedRouteLabel(itemLabel.getTextValue());
        // Saves only when the label or point count changed. The didSaveChanges extra is added only
        // after saving, and the screen closes through the base method either way.
        if(isDirty())
        {
            doSaveChanges();
            resultData.putExtra("didSaveChanges", true);
        }
        super.rightButtonPressed();
    }

    @Override
    public void alertDialogFinished(DialogInterface alertObject, int requestId,
                                    Boolean confirmed, Boolean neutral, String inputString) {
        // The ids match the showAlertBox calls: 100 from deleteCheckedPoints, 200 from
        // leftButtonPressed. Any other id is ignored.
        switch(requestId)
        {
            case 100:
            {
                if(confirmed)
                {
                    doDeleteCheckedPoints();
                }
                break;
            }
            case 200:
            {
                if(confirmed)
                {
                    // Calls the base method directly, so this class's dirty check does not run
                    // again and ask a second time.
                    super.leftButtonPressed();
                }
                break;
            }
        }
    }

    private boolean isDirty()
    {
        // A label that differs from the original counts as a change. For data files, a point count
        // that differs also counts; for example, 50 points loaded with 2 deleted gives 48 ≠ 50.
        // Changes to check marks alone never count.
        if(!getOriginalRouteLabel().equals(getEditedRouteLabel())) return true;
        if(sourceType == SourceType.Data)
        {
            return (getOriginalRouteNumOfPoints() != dataPoints.count());
        }
        return false;
    }

    @Override
    public void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection tableSection, GroupedTableDataItem item, String value)
    {
        super.OnGroupedTableDataForTextFieldSetValue(tableSection, item, value);
        // Keeps the clone's label in step with the text field as soon as it is set.
        if(item.equals(itemLabel))
        {
            setEditedRouteLabel(itemLabel.getTextValue());
        }
    }

    @Override
    public void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection tableSection, GroupedTableDataItem item) {
        super.OnGroupedTableDataSectionItemDelete(tableSection, item);
        // Only rows whose userData is exactly a EvledexPoint come from the points section. Removing
        // the point and rebuilding keeps the list and dataPoints in step.
        if(item.userData != null && item.userData.getClass().equals(EvledexPoint.class))
        {
            EvledexPoint point = (EvledexPoint)item.userData;
            dataPoints.remove(point);
            refreshDataPoints();
            reloadData();
        }

    }

    @Override
    public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection tableSection, GroupedTableDataItem item) {
        super.OnGroupedTableDataSectionItemCheckedChanged(tableSection, item);
        if(item.userData != null && item.userData.getClass().equals(EvledexPoint.class))
        {
            EvledexPoint point = (EvledexPoint)item.userData;
            // Copies the row's check state into the point, because toggling, counting and deleting
            // all read point.checked rather than the rows.
            point.checked = item.mChecked;
        }
    }

    @Override
    public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection tableSection, GroupedTableDataItem item)
    {
        super.OnGroupedTableDataSectionItemClick(tableSection, item);
        // Cleared first so that tapping a row outside the points section leaves no point selected.
        selectedDataPoint = null;
        if(tableSection != null && tableSection == secPoints)
        {
            if(item.userData != null && item.userData.getClass().equals(EvledexPoint.class))
            {
                selectedDataPoint = (EvledexPoint)item.userData;
            }
        }
    }

    // Data layer

    private String getOriginalRouteLabel()
    {
        // The getters below read from the original objects, except those named Edited, which read
        // the clone. Each returns null, 0 or false for an Unknown source.
        switch(sourceType)
        {
            case Route: return loadedRoute.label();
            case Data: return loadedData.label();
        }
        return null;
    }

    private String getEditedRouteLabel()
    {
        switch(sourceType)
        {
            case Route: return ((EvledexRecorderRoute)editedRoute).label();
            case Data: return ((EvledexRecorderData)editedRoute).label();
        }
        return null;
    }

    private void setEditedRouteLabel(String label)
    {
        switch(sourceType)
        {
            case Route:
                ((EvledexRecorderRoute)editedRoute).setLabel(label);
                break;
            case Data:
                ((EvledexRecorderData) editedRoute).setLabel(label);
                break;
        }
    }

    private String getOriginalRouteRecordfile()
    {
        switch(sourceType)
        {
            case Route: return loadedRoute.recordFile;
            case Data: return loadedData.recordFile;
        }
        return null;
    }

    private String getOriginalRouteFilepath()
    {
        switch(sourceType)
        {
            case Route: return loadedRoute.filePath;
            case Data: return loadedData.filePath;
        }
        return null;
    }


    private Date getOriginalRouteRecordDate()
    {
        switch(sourceType)
        {
            case Route: return loadedRoute.recordDate;
            case Data: return loadedData.recordDate;
        }
        return null;
    }

    private int getOriginalRouteNumOfPoints()
    {
        switch(sourceType)
        {
            // Count stored when the trace was loaded; isDirty and doSaveChanges compare it with
            // dataPoints.count() to detect deletions.
            case Route: return loadedRoute.numOfPoints;
            case Data: return loadedData.numOfPoints;
        }
        return 0;
    }

    private int getEditedRouteNumOfPoints()
    {
        switch(sourceType)
        {
            case Route:
                return ((EvledexRecorderRoute)editedRoute).numOfPoints;
            case Data:
                return ((EvledexRecorderData)editedRoute).numOfPoints;
        }
        return 0;
    }

    private boolean getOriginalRouteHasBeenUploaded()
    {
        switch(sourceType)
        {
            case Route: return loadedRoute.hasBeenUploaded;
            case Data: return loadedData.hasBeenUploaded;
        }
        return false;
    }

    private Date getOriginalRouteUploadDate()
    {
        switch(sourceType)
        {
            case Route: return loadedRoute.uploadDate;
            case Data: return loadedData.uploadDate;
        }
        return null;
    }

    /**
     * Writes to the originals, not the clone. Only the label is taken from editedRoute, and for
     * data files the points come from dataPoints.
     */
    private void doSaveChanges()
    {
        switch(sourceType)
        {
            case Route:
                loadedRoute.setLabel(getEditedRouteLabel());
                loadedRoute.save();
                break;

            case Data:
                loadedData.setLabel(getEditedRouteLabel());
                // This screen can only remove points, so an unchanged count means no points were
                // deleted and a plain save of the label is enough.
                if(getOriginalRouteNumOfPoints() != dataPoints.count())
                {
                    // changes in points
                    loadedData.rewriteFileWithPoints(dataPoints);
                }
                else
                {
                    // no changes in points
                    loadedData.save();
                }
                break;
        }
    }

    private int getNumOfCheckedPoints()
    {
        int result = 0;
        // Guarded because dataPoints is null for route sources; deleteCheckedPoints then gets 0.
        if(dataPoints != null)
        {
            for(EvledexPoint point : dataPoints)
            {
                if(point.checked) result++;
            }
        }
        return result;
    }

    private void toggleCheckedPoints()
    {
        // If any point is unchecked, all are checked; otherwise all are unchecked. For example, 3
        // of 5 checked gives 3 < 5, so all 5 become checked, and pressing again with 5 of 5 clears
        // them all. An empty list gives 0 < 0, so nothing changes.
        boolean hasUnChecked = (getNumOfCheckedPoints() < dataPoints.count());
        for(EvledexPoint point : dataPoints)
        {
            point.checked = hasUnChecked;
        }
        refreshDataPoints();
        reloadData();
    }

    private void doDeleteCheckedPoints()
    {
        // Points are collected first and removed in a second loop, so dataPoints is not changed
        // while it is being iterated.
        ArrayList<EvledexPoint> pointsToDelete = new ArrayList<EvledexPoint>();

        int countCheckedPoints = getNumOfCheckedPoints();

        // When nothing is checked, the tapped point is deleted instead. If no point is tapped
        // either, nothing is removed.
        if(countCheckedPoints == 0)
        {
            if(selectedDataPoint != null)
            {
                pointsToDelete.add(selectedDataPoint);
            }
        }
        else
        {
            for(EvledexPoint point : dataPoints)
            {
                if(point.checked)
                {
                    pointsToDelete.add(point);
                }
            }
        }

        for(EvledexPoint point : pointsToDelete)
        {
            dataPoints.remove(point);
        }
        pointsToDelete.clear();
        refreshDataPoints();
        reloadData();
    }

    private void deleteCheckedPoints()
    {
        // Uses the same fallback to the tapped point as doDeleteCheckedPoints, so the number in
        // the message matches what will be removed.
        int countCheckedPoints = getNumOfCheckedPoints();
        if(countCheckedPoints == 0)
        {
            if(selectedDataPoint != null) countCheckedPoints = 1;
        }

        String msgBody;
        if(countCheckedPoints > 0)
        {
            if(countCheckedPoints > 1)
            {
                msgBody = String.format("Are you sure you want to delete the %d checked points?", countCheckedPoints);
            }
            else
            {
                msgBody = String.format("Are you sure you want to delete this checked point?");
            }
            // Request id 100: alertDialogFinished runs doDeleteCheckedPoints only if the user
            // confirms.
            sbNaviApplication.showAlertBox(this, msgBody, "Confirmation", "Delete", "Cancel", null, false, null, this, 100);
        }
        else
        {
            // Ask the user to mark some points first
            msgBody = "Please select one or more points first";
            Toast.makeText(self, msgBody, Toast.LENGTH_SHORT).show();
        }
    }

    private void showOnMapSelectedPoint()
    {
        if(selectedDataPoint != null)
        {
            // The caller receives this action and the point's coordinates through resultData.
            resultData.putExtra("action", "showOnMap");

            resultData.putExtra("selectedPointLat", selectedDataPoint.location.getLatitude());
            resultData.putExtra("selectedPointLon", selectedDataPoint.location.getLongitude());

            outAnimation  = R.anim.push_out_to_bottom;
            // Calls the base method directly, so this class's dirty check and doSaveChanges do not
            // run and no pending edits are written.
            super.rightButtonPressed();
        }
        else
        {
            // Shown when no row in the points section has been tapped.
            String msgBody = "Please select a point first";
            Toast.makeText(self, msgBody, Toast.LENGTH_SHORT).show();
        }
    }
}
