/*
 * Checks the degrees-minutes-seconds entry screen. The enter helper sets the six sliders and
 * hemisphere toggles the way a user would, presses OK and returns the result intent. The tests
 * derive the expected decimal degrees from those values, and check that seconds which round up to
 * 60 carry into minutes and then degrees on display.
 */
package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.evledex.ultinavi.R;

@RunWith(RobolectricTestRunner.class)
public class CoordinatesEntryActivityTest {

	/** Opens the screen with the intent, drags the six sliders (lat d m s, lon d m s), flips the hemispheres asked for, presses OK. */
	static Intent enter(Intent intent, int[] dms, boolean flipNS, boolean flipEW) {
		CoordinatesEntryActivity screen = Robolectric.buildActivity(CoordinatesEntryActivity.class, intent).setup().get();
		ArrayList<View> sliders = new ArrayList<>(), toggles = new ArrayList<>();
		// Only visible sliders and toggles are collected, in row order, so indexes 0 to 2 are the
		// latitude's d, m, s, 3 to 5 the longitude's, toggle 0 is N/S and toggle 1 is E/W.
		for (View row : rows(screen)) {
			View s = row.findViewById(R.id.slider_item), t = row.findViewById(R.id.toggle_item);
			if (s != null && s.getVisibility() == View.VISIBLE) sliders.add(s);
			if (t != null && t.getVisibility() == View.VISIBLE) toggles.add(t);
		}
		for (int i = 0; i < 6; i++) {
			SeekBar s = (SeekBar) sliders.get(i);
			s.setProgress(dms[i]);
			// The change listener is called by hand with fromUser true so that the screen reacts
			// as it would to a drag.
			shadowOf(s).getOnSeekBarChangeListener().onProgressChanged(s, s.getProgress(), true);
		}
		if (flipNS) toggles.get(0).performClick();
		if (flipEW) toggles.get(1).performClick();
		String shown = String.join("\n", texts(screen));
		// The latitude row must show the dragged values before OK is pressed.
		assertTrue(shown, shown.contains(String.format("%do %d' %d\" ", dms[0], dms[1], dms[2])));
		screen.findViewById(R.id.button_right).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		return shadowOf(screen).getResultIntent();
	}

	@Test
	public void degreesMinutesSecondsAndHemisphereGiveDecimalDegrees() {
		Intent last = new Intent().putExtra("lastCoordinates.lat", 44.0015).putExtra("lastCoordinates.lon", 11.002);
		// Starting north and east: 37 + 58/60 + 30/3600 = 37.975, made negative by the N/S flip,
		// and 151 + 12/60 + 36/3600 = 151.21 with no E/W flip.
		Intent out = enter(last, new int[] { 37, 58, 30, 151, 12, 36 }, true, false);
		assertEquals(-37.975, out.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(151.21, out.getDoubleExtra("longitude", 0), 1e-9);
		// Starting south and west: 33 + 30/60 keeps the south sign, giving -33.5, while the E/W
		// flip turns 70 + 15/60 into +70.25.
		out = enter(new Intent().putExtra("lastCoordinates.lat", -33.5).putExtra("lastCoordinates.lon", -70.25), new int[] { 33, 30, 0, 70, 15, 0 }, false, true);
		assertEquals(-33.5, out.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(70.25, out.getDoubleExtra("longitude", 0), 1e-9);
	}

	@Test
	public void secondsRoundingToSixtyCarryIntoMinutesAndDegrees() {
		// 44° 0' 59.9994" and 10° 59' 59.9996"
		CoordinatesEntryActivity screen = Robolectric.buildActivity(CoordinatesEntryActivity.class,
				new Intent().putExtra("lastCoordinates.lat", 44.0166665).putExtra("lastCoordinates.lon", 10.9999999)).setup().get();
		// 0.0166665° is 59.9994", which rounds to 60 and carries to 44° 1' 0"; 0.9999999° is 59'
		// 59.9996", which rounds to 60" and then 60', carrying to 11° 0' 0"; the bracket shows the
		// decimal value to five places.
		String shown = String.join("\n", texts(screen));
		assertTrue(shown, shown.contains("44o 1' 0\" N [44.01667]"));
		assertTrue(shown, shown.contains("11o 0' 0\" E [11.00000]"));
	}
}
