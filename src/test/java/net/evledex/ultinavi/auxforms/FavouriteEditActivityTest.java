/*
 * Edits a saved favourite through the editor that the search screen starts. A cancel with changes
 * is confirmed and keeps the old name. A saved name full of XML-special characters reaches the
 * search list and survives repeated loads and saves of the default file. Recreating the editor, as
 * on rotation, keeps the favourite's location, even when the ParametersPasser entry for the item
 * is gone before the recreate.
 */
package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.datamodels.FavouritesCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

// A favourite edited from the search screen's favourites (edit mode) and saved to favourites.xml.
@RunWith(RobolectricTestRunner.class)
public class FavouriteEditActivityTest {

	/** Opens the editor the search screen started, types the name and region, presses the button. */
	private static Intent edit(Intent started, String name, String region, int button) {
		// Each call builds a fresh editor from the same started intent, so both the cancel and the
		// save begin from the unedited favourite.
		FavouriteEditActivity editor = Robolectric.buildActivity(FavouriteEditActivity.class, started).setup().get();
		type(editor, "Name", name);
		type(editor, "Region", region);
		click(editor, button);
		if (button == R.id.button_left) { // Cancel with changes asks first
			assertTrue(!editor.isFinishing());
			assertEquals("Are you sure you want to discard changes?", message());
			press(DialogInterface.BUTTON_POSITIVE);
		}
		assertTrue(editor.isFinishing());
		// The result code is stored in the result intent as "code", so the caller gets the code
		// and the extras back from one object.
		return shadowOf(editor).getResultIntent().putExtra("code", shadowOf(editor).getResultCode());
	}

	@Test
	public void aRenamedFavouriteIsSavedAndItsAmpersandSurvivesReloads() {
		sbNaviApplication.favourites.add("Work", "Northfield", 44.0029, 11.0031);
		// Saved to the default file first, so the later reloads start from this entry.
		sbNaviApplication.favourites.saveToDefaultFile();
		UserSettings.setSearchFormModeIndex(1);
		SearchRoadsActivity search = Robolectric.buildActivity(SearchRoadsActivity.class).setup().get();
		click(search, R.id.button_right); // Edit
		click(search, "Work");
		// The intent the search screen started for its editor is taken and replayed into editors
		// built by hand.
		Intent started = shadowOf(search).getNextStartedActivityForResult().intent;

		// The name holds &, both kinds of quote and angle brackets, the characters that need
		// escaping in favourites.xml.
		Intent out = edit(started, "Fish & Chips 'n' \"<Bar>\"", "Cove", R.id.button_left);
		assertEquals(Activity.RESULT_CANCELED, out.getIntExtra("code", 0));
		assertEquals("Work", sbNaviApplication.favourites.get(0).name);

		out = edit(started, "Fish & Chips 'n' \"<Bar>\"", "Cove", R.id.button_right);
		assertEquals(Activity.RESULT_OK, out.getIntExtra("code", 0));
		assertTrue(out.getBooleanExtra("didSaveChanges", false));
		// Delivering the editor's result back to the search screen makes it refresh the row that
		// was edited.
		shadowOf(search).receiveResult(started, Activity.RESULT_OK, out);
		assertEquals("Fish & Chips 'n' \"<Bar>\"", texts(search).get(1));
		assertEquals("Cove", subtitles(search).get(1));

		// The first pass reads the file the editor saved, and the second reads the file written
		// back by the first pass, so a name that is escaped twice or left unescaped would fail
		// here.
		for (int i = 0; i < 2; i++) { // load, save, load again: the name stays as typed
			FavouritesCollection loaded = new FavouritesCollection();
			assertEquals("Fish & Chips 'n' \"<Bar>\"", loaded.get(0).name);
			assertEquals(44.0029, loaded.get(0).latitude, 1e-9);
			loaded.saveToDefaultFile();
		}
	}

	@Test
	public void aFavouriteRenamedAfterTheEditorIsRecreatedKeepsItsLocation() {
		sbNaviApplication.favourites.add("Work", "Northfield", 44.0029, 11.0031);
		UserSettings.setSearchFormModeIndex(1);
		SearchRoadsActivity search = Robolectric.buildActivity(SearchRoadsActivity.class).setup().get();
		click(search, R.id.button_right); // Edit
		click(search, "Work");
		Intent started = shadowOf(search).getNextStartedActivityForResult().intent;
		// recreate() after setup() rebuilds the editor from its saved state, as a configuration
		// change would.
		FavouriteEditActivity editor = Robolectric.buildActivity(FavouriteEditActivity.class, started).setup().recreate().get(); // e.g. rotated
		type(editor, "Name", "Office");
		click(editor, R.id.button_right);
		assertEquals("Office", sbNaviApplication.favourites.get(0).name);
		assertEquals(44.0029, sbNaviApplication.favourites.get(0).latitude, 1e-9);
		assertEquals(11.0031, sbNaviApplication.favourites.get(0).longitude, 1e-9);

		ActivityController<FavouriteEditActivity> c = Robolectric.buildActivity(FavouriteEditActivity.class, started).setup();
		// Removing the passed item before the recreate leaves the editor with only its saved state
		// and the intent, yet the saved result still carries the original latitude.
		ParametersPasser.globalInstance().remove("FavouriteEditActivity.favItem"); // gone with a killed process
		editor = c.recreate().get();
		click(editor, R.id.button_right);
		assertEquals(44.0029, shadowOf(editor).getResultIntent().getDoubleExtra("editedItem.latitude", 0), 1e-9);
	}
}
