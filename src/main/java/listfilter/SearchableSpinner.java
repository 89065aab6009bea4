/*
 * Replaces the spinner's own popup with a dialog made of a search box over a list. A list of
 * adapter positions, shown, is refilled on each keystroke and backs a small adapter that maps each
 * visible row to its item in the spinner's adapter. Tapping a row selects that item's full
 * position and closes the dialog. Without an adapter, the spinner's own click behaviour runs.
 */
package listfilter;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A spinner whose tap opens a search dialog over its adapter's items. The rows are filtered by
 * their text (toString) and drawn by the spinner's adapter; the row picked is selected at its
 * position in the whole adapter, so onItemSelected gets the unfiltered position.
 */
public class SearchableSpinner extends Spinner {

    /**
     * Only the attribute-set constructor exists, so the spinner is meant to be inflated from a
     * layout.
     */
    public SearchableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        final SpinnerAdapter adapter = getAdapter();
        if (adapter == null) {
            return super.performClick();
        }
        // Holds the adapter positions that match the current text, in adapter order; it is
        // rebuilt, never edited in place.
        final ArrayList<Integer> shown = new ArrayList<>();
        final BaseAdapter filtered = new BaseAdapter() {
            public int getCount() { return shown.size(); }
            public Object getItem(int position) { return adapter.getItem(shown.get(position)); }
            public long getItemId(int position) { return shown.get(position); }
            public View getView(int position, View view, ViewGroup parent) {
                // Rows are drawn by the spinner's drop-down view with no recycled view passed in,
                // so each row comes out as it would in the normal popup.
                return adapter.getDropDownView(shown.get(position), null, parent);
            }
        };
        final EditText search = new EditText(getContext());
        search.setHint("Search");
        ListView list = new ListView(getContext());
        list.setAdapter(filtered);
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(search);
        content.addView(list);
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(content).create();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The filtered index maps back to the full one. With items "Axis", "HDFC", "SBI"
                // and search "b", shown is [2], so tapping the first row selects position 2.
                setSelection(shown.get(position));
                dialog.dismiss();
            }
        });
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                // Both sides are lower-cased in the default locale, so the match ignores case.
                String text = s.toString().toLowerCase(Locale.getDefault());
                shown.clear();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // contains("") is always true, so empty text lists every item.
                    if (String.valueOf(adapter.getItem(i)).toLowerCase(Locale.getDefault()).contains(text)) {
                        shown.add(i);
                    }
                }
                filtered.notifyDataSetChanged();
            }
        };
        search.addTextChangedListener(watcher);
        // Called once by hand so that the list is full before anything is typed.
        watcher.afterTextChanged(search.getText());
        dialog.show();
        // Returning true reports the click as handled, so the spinner's own popup does not also
        // open.
        return true;
    }
}
