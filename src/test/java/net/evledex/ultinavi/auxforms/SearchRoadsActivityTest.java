/*
 * Exercises the road search screen on the sample map. The screen is opened with a map centre of
 * 44.0015, 11.002 at zoom 16, and both search-mode indexes are reset to 0 before each test. A
 * search types a term into the text field and presses the search button. Each test ends when the
 * screen finishes, and result checks the finishing flag and the result code before handing back
 * the intent the caller would receive. The paths covered are name search and its input checks,
 * coordinate search with ticked waypoints, coordinate entry through the entry screen, a point off
 * the map, and the favourites list with its filter, delete and add.
 */
package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Routes.loadSampleMap;
import static net.evledex.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.FavouritesCollection;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

// The search screen as the main screen's search button opens it, on the sample map.
@RunWith(RobolectricTestRunner.class)
public class SearchRoadsActivityTest {
	private SearchRoadsActivity screen;

	@Before
	public void open() {
		loadSampleMap();
		// Both mode indexes are set before the screen is built, so each test starts in the same
		// search mode whatever an earlier test left in UserSettings.
		UserSettings.setSearchFormModeIndex(0);
		UserSettings.setSearchFormModeInMapIndex(0);
		screen = Robolectric.buildActivity(SearchRoadsActivity.class, new Intent()
				.putExtra("curMapCenterLon", 11.002).putExtra("curMapCenterLat", 44.0015).putExtra("curMapZoom", 16)).setup().get();
	}

	private void search(String text) {
		((EditText) screen.findViewById(R.id.text_search_term)).setText(text);
		click(screen, R.id.button_search);
	}

	/**
	 * Calling this before the screen finishes fails the first assert. The code argument is
	 * compared with the shadow's recorded result code.
	 */
	private Intent result(int code) {
		ShadowActivity s = shadowOf(screen);
		assertTrue(screen.isFinishing());
		assertEquals(code, s.getResultCode());
		return s.getResultIntent();
	}

	@Test
	public void aRoadFoundByNameGoesBackToTheMap() {
		// Two characters are below the three-character minimum, so the search is refused with a
		// message.
		search("el");
		assertEquals("Please type at least 3 characters ...", message());
		// With every category unticked, the next search is refused with a toast instead.
		for (int id : new int[] { R.id.checkBox_roads, R.id.checkBox_buildings, R.id.checkBox_localities, R.id.checkBox_pois })
			((CheckBox) screen.findViewById(id)).setChecked(false);
		search("elm");
		assertEquals("Please check one or more cateogories first", ShadowToast.getTextOfLatestToast());
		((CheckBox) screen.findViewById(R.id.checkBox_roads)).setChecked(true);
		search("elm");
		assertEquals(Arrays.asList("1 results", "Elm Street"), texts(screen));
		// Index 1 is used because entry 0 of the list is the "1 results" header row.
		assertEquals("[80m W] Sampleton (80m), Northfield (237m)", subtitles(screen).get(1)); // from the map centre
		click(screen, "Elm Street");
		Intent back = result(Activity.RESULT_OK);
		assertEquals("AddPins", back.getStringExtra("result"));
		// The result carries only an index into the shared search results, so the title is looked
		// up there.
		assertEquals("Elm Street", sbNaviApplication.LastSearchState.searchResults[back.getIntExtra("index", -1)].title);
	}

	@Test
	public void tickedRoadsAroundACoordinateBecomeWaypoints() {
		click(screen, R.id.radio_search_map_latlon);
		// A longitude that is not a number makes the pair invalid before any search starts.
		search("44.0011, abc");
		assertEquals("Invalid Coordinates", message());
		search("-33.87, -70.65"); // southern and western: searched (off this map), not refused
		assertEquals("searching ...", shadowOf(dialog()).getTitle().toString());
		// This point lies a few ten-thousandths of a degree from the map centre, so nearby streets
		// come back.
		search("44.0021, 11.0031");
		assertTrue(texts(screen).toString(), texts(screen).contains("Church Street"));
		click(screen, R.id.button_addwaypoints);
		// Adding waypoints with nothing ticked is refused with a toast, and the screen stays open.
		assertEquals("please select one or more items first", ShadowToast.getTextOfLatestToast());
		tick(screen, "Church Street");
		tick(screen, "Oak Street");
		click(screen, R.id.button_addwaypoints);
		Intent back = result(Activity.RESULT_OK);
		assertEquals("AddWaypoints", back.getStringExtra("result"));
		// The favourites path below returns the same -2 index when it adds several items at once.
		assertEquals(-2, back.getIntExtra("index", 0));
		// The ticks are stored on the shared search results, so counting checked items there
		// confirms that exactly the two rows were kept.
		int ticked = 0;
		for (RoadResultItem r : sbNaviApplication.LastSearchState.searchResults)
			if (r.checked) ticked++;
		assertEquals(2, ticked);
	}

	/** Coordinates button, the entry screen (from the last entered point, N/E) and its answer back here. */
	private void enterCoordinates(int[] dms) {
		// Seeding the last entry point with the map centre (x is longitude, as read back below)
		// gives the entry screen a known start.
		UserSettings.setLastEntryCoordinate(11.002, 44.0015);
		click(screen, R.id.button_coordinates);
		Intent entry = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The started intent is answered with a result built by the entry screen's own test
		// helper, as if the user had confirmed there.
		shadowOf(screen).receiveResult(entry, Activity.RESULT_OK, CoordinatesEntryActivityTest.enter(entry, dms, false, false));
	}

	@Test
	public void enteredCoordinatesDropAPinOnTheNearestRoad() {
		// 44° 0' 11" and 11° 0' 9" give about 44.00306 and 11.0025 (9/3600 = 0.0025). The pin
		// snaps to Park Lane, whose mid point is 44.003, and the stored last entry keeps the
		// entered longitude.
		enterCoordinates(new int[] { 44, 0, 11, 11, 0, 9 });
		Intent back = result(Activity.RESULT_OK);
		assertEquals("AddPinFromCoordinates", back.getStringExtra("result"));
		assertEquals("Park Lane", back.getStringExtra("title"));
		assertEquals(44.003, back.getDoubleExtra("midPointLat", 0), 1e-6);
		assertEquals(15, back.getIntExtra("closestNode_edgeID", 0));
		assertEquals(11.0025, UserSettings.lastEntryCoordinate().x, 1e-9);
	}

	@Test
	public void aPointOutsideTheMapDropsNoPin() {
		// 45° 0' 0" lies outside the sample map, so only a toast appears and the screen stays open
		// until Clear Pins is pressed.
		enterCoordinates(new int[] { 45, 0, 0, 11, 0, 0 });
		assertEquals("The point you selected is not inside the bounds of this map!", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.button_clearpins);
		assertEquals("ClearPins", result(Activity.RESULT_OK).getStringExtra("result"));
	}

	@Test
	public void favouritesAreFilteredDeletedAndAddedAsWaypoints() {
		// Two of the three favourites are in Sampleton, so the filter below keeps two of them.
		sbNaviApplication.favourites.add("Home", "Sampleton", 44.0011, 11.0012);
		sbNaviApplication.favourites.add("Work", "Northfield", 44.0029, 11.0031);
		sbNaviApplication.favourites.add("Gym", "Sampleton", 44.0001, 11.0039);
		// Saving here lets a fresh collection read from the file later, which is how the delete is
		// checked.
		sbNaviApplication.favourites.saveToDefaultFile();
		click(screen, R.id.radio_search_favourites);
		assertEquals("3 favourites", texts(screen).get(0));
		search("sampleton");
		assertEquals(Arrays.asList("2 favourites", "Home", "Gym", ""), texts(screen));
		click(screen, R.id.button_right); // Edit: long press deletes
		longClick(screen, "Gym");
		assertEquals("Delete this?", message());
		press(DialogInterface.BUTTON_POSITIVE);
		// A new collection reads the file again, so this count proves the delete was written and
		// not only made in memory.
		assertEquals(2, new FavouritesCollection().size()); // favourites.xml
		click(screen, R.id.button_right); // Done
		tick(screen, "Home");
		click(screen, R.id.button_addwaypoints);
		Intent back = result(Activity.RESULT_OK);
		assertEquals("AddFavouritesToWaypoints", back.getStringExtra("result"));
		assertEquals(-2, back.getIntExtra("index", 0));
		// The tick shows on the shared favourites collection, where Home is the first item.
		assertTrue(sbNaviApplication.favourites.get(0).checked);
	}
}
