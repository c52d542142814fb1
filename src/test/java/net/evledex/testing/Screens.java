package net.evledex.testing;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.util.JNIBridge;

/** Shared by the screen tests: the sample map of the native stand-in, and the rows of a table screen. */
public final class Screens {
	private Screens() {}

	/** Loads stubs/maps/sampleton as the main screen loads the selected map; AsyncTasks then run within execute(). */
	public static void loadSampleMap() {
		JNIBridge.switchMap(new File("stubs/maps/sampleton/sampleton.map").getAbsolutePath(), null, null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every row of a TableViewActivity's list (headers and footers too), as the list shows them when tall enough for all. */
	public static View[] rows(Activity a) {
		ListView list = a.findViewById(R.id.list_view);
		if (list.isLayoutRequested() || list.getHeight() != TALL) {
			list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(TALL, MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, TALL);
		}
		View[] r = new View[list.getChildCount()];
		for (int i = 0; i < r.length; i++)
			r[i] = list.getChildAt(i);
		return r;
	}

	private static final int TALL = 30000;

	/** Types into the text field of a row, as the keyboard does: the field has the focus. */
	public static void type(Activity a, String title, String text) {
		EditText e = row(a, title).findViewById(R.id.text_item);
		e.requestFocus();
		e.setText(text);
	}

	/** The texts of the list, one line per text view, to search in. */
	public static String text(Activity a) {
		StringBuilder s = new StringBuilder();
		for (View v : rows(a))
			for (int id : new int[] { R.id.header_text, R.id.textView_Title, R.id.textView_Subtitle }) {
				TextView t = v.findViewById(id);
				if (t != null && t.getText() != null)
					s.append(t.getText()).append('\n');
			}
		return s.toString();
	}

	/** The first row whose title starts with the text. */
	public static View row(Activity a, String title) {
		for (View v : rows(a)) {
			TextView t = v.findViewById(R.id.textView_Title);
			if (t != null && t.getText().toString().startsWith(title))
				return v;
		}
		throw new AssertionError("no row " + title + " in\n" + text(a));
	}

	public static void click(Activity a, String title) {
		row(a, title).findViewById(R.id.tableRow_container).performClick();
		idle();
	}

	public static void tick(Activity a, String title) {
		row(a, title).findViewById(R.id.imageRightButton).performClick();
		idle();
	}

	public static void click(Activity a, int viewId) {
		a.findViewById(viewId).performClick();
		idle();
	}

	public static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
