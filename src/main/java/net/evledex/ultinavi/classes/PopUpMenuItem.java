/*
 * Describes a pop-up menu entry with text, colour and an optional icon resource, and builds a list
 * adapter that draws each entry with the platform's select-dialog row layout.
 */
package net.evledex.ultinavi.classes;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

public class PopUpMenuItem{
    public int textcolor;
    public String text;
    public int icon;

    /**
     * Defaults to blue text and no icon; an icon of 0 means none.
     */
    public PopUpMenuItem(String txt) {
        text = txt;
        textcolor = Color.BLUE;
        icon = 0;
    }

    public PopUpMenuItem(String txt, int col) {
        text = txt;
        textcolor = col;
        icon = 0;
    }

    public PopUpMenuItem(String txt, int col, int ico) {
        text = txt;
        textcolor = col;
        icon = ico;
    }

    /**
     * ArrayAdapter uses toString for the row label, so this returns the entry text.
     */
    @Override
    public String toString() {
        return text;
    }

    public static ListAdapter  getListAdapter(final Context context,final List<PopUpMenuItem> items) {
        ListAdapter adapter = new ArrayAdapter<PopUpMenuItem>(context,
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                items){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);

                // The colour is read by position from the same list the adapter was built with.
                tv.setTextColor(items.get(position).textcolor );

                int drawable_id = items.get(position).icon;
                if(drawable_id > 0)
                {
                    tv.setCompoundDrawablesWithIntrinsicBounds(drawable_id, 0, 0, 0);

                    // Add padding to just make things prettier.
                    final float scale = context.getResources().getDisplayMetrics().density;
                    // Converts 8 dp to pixels, rounding to nearest; at density 2.0 this gives 16
                    // px.
                    int padding = (int) (8.0f * scale + 0.5f);
                    tv.setCompoundDrawablePadding(padding);
                }
                else
                {
                    // Rows are recycled through convertView, so an icon left by an earlier item
                    // must be cleared here.
                    tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                return v;
            }
        };

        return adapter;
    }

}
