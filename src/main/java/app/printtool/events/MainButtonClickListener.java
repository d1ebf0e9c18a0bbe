package app.printtool.events;

import android.content.res.Resources;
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

import java.util.Iterator;
import java.util.List;

/**
 * kind selects the button: 0 count, 1 data input, 2 print, anything else reset.
 */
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
                Resources res2 = activity.getResources();
                // The current button text seeds the dialog so the user edits the existing count.
                String text = activity.countButton.getText().toString();

                dialog = TextInputDialog.newInstance(res2.getString(R.string.s_info_count), 2, text);

                MainActivity act = activity;
                // remembers which dialog is open
                act.dialogReason = 3;
                dialog.show(act.getSupportFragmentManager(), "dialog");
                return;
            }
            case 1: {
                MainActivity activity = this.activity;
                activity.showDataInput(false);
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                PrinterClient printer = activity.printer;
                boolean avail = false;
                // A null printer counts as not connected.
                if (printer != null && printer.isConnected()) {
                    avail = true;
                }
                if (!avail) {
                    res = activity.getResources();
                    MainActivity act = activity;
                    act.showMessage(res.getString(R.string.s_info_not_connected));
                    return;
                }

                // Printing is refused while earlier data is still pending.
                if (activity.isBusy()) {
                    res = activity.getResources();
                    MainActivity act = activity;
                    act.showMessage(res.getString(R.string.s_msg_waitdata));
                    return;
                }

                LabelLayout currentLayout = activity.state.selectedLayout;
                if (currentLayout == null) {
                    Log.e("MainActivity", "currentLayout was null in showPrintConfirmationDialog");
                    return;
                }
                // a field without data has to be filled in before printing
                boolean flag = false;
                // Stops at the first field whose data is null; an empty field list goes straight
                // to the print confirmation.
                Iterator iterator = ((List<LayoutVariable>) currentLayout.variables).iterator();
                while (true) {
                    if (iterator.hasNext()) {
                        LayoutVariable value = (LayoutVariable) iterator.next();
                        boolean avail2 = value.value == null;
                        if (!avail2) {
                            continue;
                        }
                        flag = true;
                        break;
                    }
                    break;
                }
                // Opening data input with true instead of confirming forces missing values to be
                // entered first.
                if (flag == true) {
                    MainActivity act = activity;
                    act.showDataInput(true);
                    return;
                }
                Resources res2 = activity.getResources();
                String text = res2.getString(R.string.s_info_print);

                DialogFragment dialog2 = MessageDialog.newMessage(text, true);
                MainActivity act = activity;
                // Reason 6 marks the print confirmation; reason 5 below marks the reset
                // confirmation.
                act.dialogReason = 6;
                dialog2.show(act.getSupportFragmentManager(), "dialog");
                return;
            }
            default:
                MainActivity activity = this.activity;
                DialogFragment value2 = MessageDialog.newMessage(activity.getResources().getString(R.string.s_info_reset), true);
                activity.dialogReason = 5;
                value2.show(activity.getSupportFragmentManager(), "dialog");
        }
    }
}
