package net.evledex.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

/** Drives the table screens (auxforms.TableViewActivity): rows found by their text, then clicked, typed into or slid. */
public final class Tables {
    private Tables() {}

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (HTTP replies are posted to it), 30 s at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The headers' and rows' titles, top to bottom. */
    public static List<String> texts(Activity a) {
        ListView list = a.findViewById(R.id.list_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView t = v.findViewById(R.id.textView_Title) != null ? v.findViewById(R.id.textView_Title) : v.findViewById(R.id.header_text);
            TextView s = v.findViewById(R.id.textView_Subtitle);
            texts.add(t.getText() + (s != null && s.getText().length() > 0 ? " | " + s.getText() : ""));
        }
        return texts;
    }

    /** The first visible view with that id in the row titled text (else the first showing it) or in the rows below it. */
    public static <T extends View> T find(Activity a, String text, int id) {
        ListView list = a.findViewById(R.id.list_view);
        List<String> texts = texts(a);
        int i = 0;
        while (i < texts.size() && !texts.get(i).equals(text) && !texts.get(i).startsWith(text + " | ")) i++;
        if (i == texts.size()) i = 0;
        while (i < texts.size() && !texts.get(i).contains(text)) i++;
        for (; i < texts.size(); i++) {
            T v = list.getAdapter().getView(i, null, list).findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) return v;
        }
        throw new AssertionError("no row at or under " + text + " in " + texts);
    }

    public static void click(Activity a, String text) {
        find(a, text, R.id.tableRow_container).performClick();
        idle();
    }

    public static void longClick(Activity a, String text) {
        find(a, text, R.id.tableRow_container).performLongClick();
        idle();
    }

    /** Presses the row's check mark or right button. */
    public static void tick(Activity a, String text) {
        find(a, text, R.id.imageRightButton).performClick();
        idle();
    }

    /** Flips the row's on/off button. */
    public static void toggle(Activity a, String text) {
        find(a, text, R.id.toggle_item).performClick();
        idle();
    }

    /** Types into the field and leaves it. */
    public static void type(Activity a, String text, String value) {
        EditText field = find(a, text, R.id.text_item);
        field.setText(value);
        field.getOnFocusChangeListener().onFocusChange(field, false);
        idle();
    }

    public static void slide(Activity a, String text, int position) {
        SeekBar bar = find(a, text, R.id.slider_item);
        bar.setProgress(position);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
        idle();
    }

    public static void click(Activity a, int viewId) {
        a.findViewById(viewId).performClick();
        idle();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The newest dialog's message. */
    public static String message() {
        return shadowOf(dialog()).getMessage().toString();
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
}
