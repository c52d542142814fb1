package net.evledex.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.evledex.ultinavi.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app's table screens (auxforms.TableViewActivity) as a user does: the screen's own
 * list adapter binds the rows, which are found by the text they show (a row's title, or a section
 * header and the rows under it) and then clicked, ticked, typed into or slid.
 */
public final class Screens {
    private Screens() {}

    /** Runs the main looper until done holds (HTTP tasks post their results to it), 30 s at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows' views as the screen's list adapter binds them, top to bottom. */
    public static List<View> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.list_view);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    /** The titles of the list's headers, rows and footers, top to bottom. */
    public static List<String> texts(Activity screen) {
        return texts(rows(screen), R.id.textView_Title);
    }

    /** The rows' subtitles (headers and footers give their text), top to bottom. */
    public static List<String> subtitles(Activity screen) {
        return texts(rows(screen), R.id.textView_Subtitle);
    }

    private static List<String> texts(List<View> rows, int id) {
        List<String> texts = new ArrayList<>();
        for (View v : rows) texts.add(((TextView) (v.findViewById(id) != null ? v.findViewById(id) : v.findViewById(R.id.header_text))).getText().toString());
        return texts;
    }

    /**
     * The first visible view with that id in the row showing text (as title or subtitle) or in the
     * rows below it; with "Header/Title" the row titled Title under the header.
     */
    public static <T extends View> T find(Activity screen, String text, int id) {
        List<View> rows = rows(screen);
        List<String> texts = texts(rows, R.id.textView_Title), subtitles = texts(rows, R.id.textView_Subtitle);
        int from = 0;
        for (String part : text.split("/")) {
            while (from < texts.size() && !texts.get(from).contains(part) && !subtitles.get(from).contains(part)) from++;
        }
        for (int i = from; i < rows.size(); i++) {
            T v = rows.get(i).findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) return v;
        }
        fail("no row at or under " + text + " in " + texts);
        return null;
    }

    public static void click(Activity screen, String text) {
        find(screen, text, R.id.tableRow_container).performClick();
        idle();
    }

    public static void longClick(Activity screen, String text) {
        find(screen, text, R.id.tableRow_container).performLongClick();
        idle();
    }

    /** Presses the row's check mark. */
    public static void tick(Activity screen, String text) {
        find(screen, text, R.id.imageRightButton).performClick();
        idle();
    }

    /** Types into the field and leaves it. */
    public static void type(Activity screen, String text, String value) {
        EditText field = find(screen, text, R.id.text_item);
        field.setText(value);
        field.getOnFocusChangeListener().onFocusChange(field, false);
        idle();
    }

    /** Drags the slider to position. */
    public static void slide(Activity screen, String text, int position) {
        SeekBar bar = find(screen, text, R.id.slider_item);
        bar.setProgress(position);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
        idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE, …) of the newest dialog. */
    public static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    /** Picks the item at position in the newest dialog's list. */
    public static void choose(int position) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Starts the screen the given one asked for last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result to the one that started it. */
    public static void returnTo(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** The newest dialog's message. */
    public static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /** Clicks a view of the screen (a button). */
    public static void click(Activity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        idle();
    }
}
