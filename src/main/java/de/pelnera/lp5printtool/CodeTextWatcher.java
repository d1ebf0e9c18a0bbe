/*
 * Each edit of the printer field becomes the selected printer name, and while the client reports a
 * live connection, a status subscription for that name is sent.
 */
package de.pelnera.lp5printtool;

public class CodeTextWatcher extends MainActivity.EmptyTextWatcher {
    public final MainActivity activity;

    public CodeTextWatcher(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.state.selectedPrinter = s.toString();
        PrinterClient client = activity.printer;
        if (client != null && client.isConnected()) {
            client.subscribeStatus(activity.state.selectedPrinter);
        }
    }
}
