/*
 * Supplies list rows for dialogs and spinners: each item carries display text, a drawable resource
 * id, a tag and user data, and the static factories wrap a list of items in an ArrayAdapter over
 * one of Android's built-in dialog row layouts. Every factory overrides row creation to tint the
 * text1 view with the item's color and place its icon left of the text with a 5 dp gap. They
 * differ only in row layout, and the spinner variant also styles drop-down rows and sets the
 * closed view's text size.
 */
package net.evledex.ultinavi.classes;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

public class SelectionListItem {
    public String text;
    /**
     * Drawable resource id drawn left of the text; 0 leaves the row without an icon.
     */
    public int icon;
    public Object tag;
    public Object userData;

    public Boolean checked = Boolean.valueOf(false);
    /**
     * Applied to the row text on each getView call, so a change shows when the row is next
     * rebuilt.
     */
    public int textColor = Color.BLACK;

    /**
     * The Integer icon is unboxed on assignment, so passing null throws NullPointerException; the
     * same holds for the other constructors.
     */
    public SelectionListItem(String text, Integer icon) {
        this.text = text;
        this.icon = icon;
    }

    public SelectionListItem(String text, Integer icon, Object tag) {
        this.text = text;
        this.icon = icon;
        this.tag = tag;
    }

    public SelectionListItem(String text, Integer icon, Object tag, Object userData) {
        this.text = text;
        this.icon = icon;
        this.tag = tag;
        this.userData = userData;
    }

    /**
     * ArrayAdapter shows the toString of items that are not text, so this is the label each row
     * displays.
     */
    @Override
    public String toString() {
        return text;
    }

    /**
     * Single-choice rows with radio buttons; the caller's list is the adapter's backing data.
     */
    public static ListAdapter getListAdapter(Context context, List<SelectionListItem> items)
    {
        ArrayAdapter<SelectionListItem> adapter = new ArrayAdapter<SelectionListItem>(context, android.R.layout.select_dialog_singlechoice, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // User super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);

                // Looks the item up in the captured list by position, so that list must still hold
                // this row's item when the row is drawn.
                SelectionListItem item = items.get(position);
                tv.setTextColor(item.textColor);
                // Order is left, top, right, bottom; the zeros leave those sides empty.
                tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
                // Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 *  context.getResources().getDisplayMetrics().density + 0.5f);
                // Converts 5 dp to pixels with rounding: at density 2.0 that is (int)(10 + 0.5) =
                // 10 px, at 1.5 it is (int)(7.5 + 0.5) = 8 px.
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };

        return adapter;
    }

    /**
     * Same styling over the plain dialog item layout, with no radio or check mark.
     */
    public static ListAdapter getListAdapterWithoutRadios(Context context, List<SelectionListItem> items)
    {
        ArrayAdapter<SelectionListItem> adapter = new ArrayAdapter<SelectionListItem>(context, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // User super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);

                SelectionListItem item = items.get(position);
                tv.setTextColor(item.textColor);
                tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
                // Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 *  context.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };

        return adapter;
    }

    /**
     * Same styling over the multi-choice layout, which shows a check mark on each row.
     */
    public static ListAdapter getListAdapterForMultipleChoices(Context context, List<SelectionListItem> items)
    {
        ArrayAdapter<SelectionListItem> adapter = new ArrayAdapter<SelectionListItem>(context, android.R.layout.select_dialog_multichoice, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // User super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);

                SelectionListItem item = items.get(position);
                tv.setTextColor(item.textColor);
                tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
                // Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 *  context.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };

        return adapter;
    }

    /**
     * The closed spinner and its drop-down list both use the plain dialog item layout and are
     * styled the same, except for the closed view's text size.
     */
    public static SpinnerAdapter getSpinnerAdapter(Context context, List<SelectionListItem> items)
    {
        ArrayAdapter<SelectionListItem> adapter = new ArrayAdapter<SelectionListItem>(context, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = super.getDropDownView(position, convertView, parent);
                // Casts the row itself, relying on this layout's root being the text view, whereas
                // getView looks up text1.
                TextView tv = (TextView) v;

                SelectionListItem item = items.get(position);
                tv.setTextColor(item.textColor);
                tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
                // Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 *  context.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // User super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);

                SelectionListItem item = items.get(position);
                tv.setTextColor(item.textColor);
                // The unit is sp; drop-down rows keep the layout's own size.
                tv.setTextSize(14);
                tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
                // Add margin between image and text (support various screen densities)
                int dp5 = (int) (5 *  context.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };

        return adapter;
    }

}
