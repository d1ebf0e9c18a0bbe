/*
 * Each edit of the layout field becomes a new LabelLayout stored as the selected layout, which
 * MainActivity then selects by name.
 */
package de.pelnera.lp5printtool;

import support.LabelLayout;

public class ValueTextWatcher extends MainActivity.EmptyTextWatcher {
    public final MainActivity activity;

    public ValueTextWatcher(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.state.selectedLayout = new LabelLayout(s.toString());
        MainActivity.selectLayout(activity, activity.state.selectedLayout.name);
    }
}
