/*
 * Records the pressed button of a message dialog: each click stores the index passed in by the
 * dialog in buttonResult, overwriting any earlier value.
 */
package app.printtool.events;

import android.content.DialogInterface;

import de.pelnera.lp5printtool.MainActivity.MessageDialog;

public final class DialogChoiceListener implements android.content.DialogInterface.OnClickListener {
    public final int kind;
    public final MessageDialog dialog;

    public DialogChoiceListener(MessageDialog dialog, int which) {
        super();
        this.kind = which;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index) {
        dialog.buttonResult = index;
    }
}
