/*
 * Sets the keyboard input type of a preference's edit field when it is bound, chosen by mode:
 * digits only, digits with a decimal point, or plain text.
 */
package app.printtool.events;

import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.preference.EditTextPreference;

public final class TextFilterMode implements EditTextPreference.OnBindEditTextListener {
    public final int mode;

    public TextFilterMode(int value) {
        super();
        mode = value;
    }

    /**
     * Shared instances for the three modes; any mode other than 1 or 2 behaves like NONE and gives
     * plain text.
     */
    public static final TextFilterMode NONE = new TextFilterMode(0);
    public static final TextFilterMode DIGITS = new TextFilterMode(1);
    public static final TextFilterMode DECIMAL = new TextFilterMode(2);

    @Override
    public void onBindEditText(@NonNull EditText editText) {
        switch (mode) {
            case 1:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 2:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }
}
