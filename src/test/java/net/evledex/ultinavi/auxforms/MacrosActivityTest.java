/*
 * Edits a macro through the list and edit screens, then deletes it on a fresh list and discards
 * the change, checking both the macro file and the app's shared collection. The first half renames
 * a macro and changes its zoom, backs out of a discard prompt, and saves through both screens. The
 * second half builds a new list that reads the saved file, so it must run after the first. It then
 * checks that a delete followed by Cancel leaves one macro in both the file and the shared
 * collection.
 */
package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import net.evledex.testing.Start;
import net.evledex.testing.WebService;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.UserMacrosCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MacrosActivityTest {
    @Rule public WebService webService = new WebService();

    @Test
    public void editAMacroAndSaveThenDeleteItAndDiscard() throws Exception {
        MacrosListActivity list = Start.fromSettings("User Macros", MacrosListActivity.class);
        click(list, "Cruise Low");
        MacroEditActivity edit = next(list, MacroEditActivity.class);
        type(edit, "Name", "Cruise High");
        slide(edit, "Map Zoom", 13); // offset 5: zoom 18
        // The left button asks whether to discard the changes; answering No leaves the editor open
        // with the edits kept.
        click(edit, R.id.button_left);
        assertEquals("Are you sure you want to discard changes?", message());
        press(AlertDialog.BUTTON_NEGATIVE); // keep editing
        assertFalse(edit.isFinishing());
        // The editor's right button keeps the edits and closes it, so the list shows the new name.
        click(edit, R.id.button_right);
        returnTo(list, edit);
        assertTrue(texts(list).get(1).startsWith("Cruise High"));
        click(list, R.id.button_right);
        // The list's right button finishes with a result that carries didSaveChanges set to true.
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("didSaveChanges", false));
        // A newly built collection is checked here rather than the list's own rows.
        UserMacro saved = new UserMacrosCollection().itemAt(0);
        assertEquals("Cruise High", saved.name);
        assertEquals(18.0, saved.zoomValue, 0);

        // Deleted on the list, then discarded on Cancel: the file keeps the macro.
        list = Robolectric.buildActivity(MacrosListActivity.class).setup().get();
        longClick(list, "Cruise High");
        press(AlertDialog.BUTTON_POSITIVE);
        // After the confirmed delete, no row mentions the macro, though nothing has been saved
        // yet.
        assertFalse(texts(list).toString().contains("Cruise"));
        click(list, R.id.button_left);
        assertEquals("Are you sure you want to discard changes?", message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Discarding ends the list with RESULT_CANCELED. The counts of one, in both the file and
        // the shared collection, show that the delete was dropped.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        assertEquals(1, new UserMacrosCollection().count());
        assertEquals(1, sbNaviApplication.userMacros.count()); // the shared collection drops the discarded delete
    }
}
