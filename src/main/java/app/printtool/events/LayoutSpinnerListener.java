/*
 * Keeps the activity's selected layout in step with a spinner: a new selection replaces it with a
 * fresh LabelLayout and asks the activity to load it, while an empty selection clears it.
 */
package app.printtool.events;

import android.view.View;
import android.widget.AdapterView;

import de.pelnera.lp5printtool.MainActivity;
import support.LabelLayout;

public class LayoutSpinnerListener implements android.widget.AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public LayoutSpinnerListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        String name = parent.getItemAtPosition(position).toString();

        LabelLayout cur = activity.state.selectedLayout;
        // Reselecting the current name does nothing, so the layout object already held keeps its
        // variables and the data button is left as it is.
        if (cur == null || !name.equals(cur.name)) {
            activity.state.selectedLayout = new LabelLayout(name);
            activity.dataButton.setVisibility(View.INVISIBLE);
            MainActivity.selectLayout(activity, activity.state.selectedLayout.name);
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        activity.state.selectedLayout = null;
    }
}
