package app.printtool.events;

import androidx.preference.EditTextPreference;

/**
 * Shared constants for edit-text preferences: 0 plain text, 1 digits, 2 decimal.
 */
public final class TextFilterMode implements EditTextPreference.a_2 {
    public final int mode;

    public TextFilterMode(int value) {
        super();
        mode = value;
    }

    public static final TextFilterMode NONE = new TextFilterMode(0);
    public static final TextFilterMode DIGITS = new TextFilterMode(1);
    public static final TextFilterMode DECIMAL = new TextFilterMode(2);
}
