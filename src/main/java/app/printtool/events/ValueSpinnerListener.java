/*
 * Tracks the printer chosen in a spinner: the selected item's text is stored as the selected
 * printer, and the label of the matching entry is shown as status text.
 */
package app.printtool.events;

import android.view.View;
import android.widget.AdapterView;

import de.pelnera.lp5printtool.MainActivity;

public class ValueSpinnerListener implements android.widget.AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public ValueSpinnerListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        String key = parent.getItemAtPosition(position).toString();

        activity.state.selectedPrinter = key;

        String label = null;
        // Linear search for the first entry with that key; with no match, or an empty list, the
        // status text is set to null, as when nothing is selected.
        for (LayoutEntry entry : activity.state.printers) {
            if (entry.key.equals(key)) {
                label = entry.label;
                break;
            }
        }

        activity.setStatusText(label);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        activity.state.selectedPrinter = null;
        activity.setStatusText(null);
    }
}
