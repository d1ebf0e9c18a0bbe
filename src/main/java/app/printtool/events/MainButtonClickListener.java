/*
 * Handles clicks on the main screen's buttons, one instance per button with kind choosing the
 * action: edit the count, open data input, confirm printing, or confirm a reset. Each dialog it
 * opens first records its purpose in the activity's dialogReason and is shown under the tag
 * dialog, so the later answer can be matched to the action.
 */
package app.printtool.events;

import android.content.res.Resources;
import android.text.InputType;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import de.pelnera.lp5printtool.MainActivity;
import de.pelnera.lp5printtool.MainActivity.MessageDialog;
import de.pelnera.lp5printtool.MainActivity.TextInputDialog;
import de.pelnera.lp5printtool.PrinterClient;
import de.pelnera.lp5printtool.R;
import support.LabelLayout;
import support.LayoutVariable;

public final class MainButtonClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public MainButtonClickListener(MainActivity activity, int index) {
        this.kind = index;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        DialogFragment dialog;
        Resources res;
        switch (kind) {
            case 0: {
                res = activity.getResources();
                String text = activity.countButton.getText().toString();

                // The number-only input is prefilled with the count button's current text.
                dialog = TextInputDialog.newInstance(res.getString(R.string.s_info_count), InputType.TYPE_CLASS_NUMBER, text);

                // remembers which dialog is open
                activity.dialogReason = 3;
                dialog.show(activity.getSupportFragmentManager(), "dialog");
                return;
            }
            case 1: {
                // Opens data entry with false, whereas the print path below passes true when it
                // finds a variable without a value.
                activity.showDataInput(false);
                return;
            }
            case 2: {
                // Printing is refused in order: no connected client, then a busy activity, then no
                // layout; each refusal returns without a dialog, the first two after showing a
                // message.
                PrinterClient printer = activity.printer;
                if (printer == null || !printer.isConnected()) {
                    res = activity.getResources();
                    activity.showMessage(res.getString(R.string.s_info_not_connected));
                    return;
                }

                if (activity.isBusy()) {
                    res = activity.getResources();
                    activity.showMessage(res.getString(R.string.s_msg_waitdata));
                    return;
                }

                LabelLayout currentLayout = activity.state.selectedLayout;
                if (currentLayout == null) {
                    Log.e("MainActivity", "currentLayout was null in showPrintConfirmationDialog");
                    return;
                }
                // a field without data has to be filled in before printing
                boolean missingData = false;
                // Stops at the first variable whose value is null; an empty string counts as data,
                // and a layout with no variables goes straight to confirmation.
                for (LayoutVariable variable : currentLayout.variables) {
                    if (variable.value == null) {
                        missingData = true;
                        break;
                    }
                }
                if (missingData) {
                    activity.showDataInput(true);
                    return;
                }
                res = activity.getResources();
                String text = res.getString(R.string.s_info_print);

                dialog = MessageDialog.newMessage(text, true);
                activity.dialogReason = 6;
                dialog.show(activity.getSupportFragmentManager(), "dialog");
                return;
            }
            // Every kind other than 0 to 2 asks to confirm a reset, recorded as reason 5.
            default:
                dialog = MessageDialog.newMessage(activity.getResources().getString(R.string.s_info_reset), true);
                activity.dialogReason = 5;
                dialog.show(activity.getSupportFragmentManager(), "dialog");
        }
    }
}
