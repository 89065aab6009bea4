/*
 * Uses the platform's simple spinner layouts over a string list and relabels only the closed view,
 * since getDropDownView is not overridden and the open list shows the plain items. For label
 * "Tenure" and item "6 months", the closed spinner reads "Tenure: 6 months".
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A spinner over a list of strings; the closed spinner shows "<label>: <item>". getItem is the
 * item itself, with no hint row.
 */
public class PWESpinnerAdapter extends ArrayAdapter<String> {
    private final String label;

    public PWESpinnerAdapter(Context context, ArrayList<String> items, String label) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.label = label;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView text = (TextView) super.getView(position, view, parent);
        text.setText(label + ": " + getItem(position));
        return text;
    }
}
