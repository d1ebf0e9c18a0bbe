/*
 * Stores the button index of each click on an input dialog in that dialog's buttonResult, so a
 * later click replaces the result of an earlier one.
 */
package app.printtool.events;

import android.content.DialogInterface;

import de.pelnera.lp5printtool.MainActivity.AbstractInputDialog;

public final class DialogSelectionListener implements android.content.DialogInterface.OnClickListener {
    public final int kind;
    public final AbstractInputDialog dialog;

    public DialogSelectionListener(AbstractInputDialog dialog, int which) {
        super();
        this.kind = which;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int index) {
        dialog.buttonResult = index;
    }
}
