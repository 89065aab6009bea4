package adapters;

import android.content.Context;

import java.util.ArrayList;

/** The same spinner adapter, under the name that the EMI screen uses. */
public class PWESpinnerAdapterOld extends PWESpinnerAdapter {
    public PWESpinnerAdapterOld(Context context, ArrayList<String> items, String label) {
        super(context, items, label);
    }
}
