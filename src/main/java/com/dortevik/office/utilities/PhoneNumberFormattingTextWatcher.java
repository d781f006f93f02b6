/*
 * Keeps an edit field formatted as a phone number for the default locale's country. Each change
 * re-feeds every dial character into one reused formatter, remembering the last one before the
 * cursor, then replaces the whole text with the result and puts the cursor back by that remembered
 * position. The mSelfChange flag keeps the replacement from being formatted again.
 */
package com.dortevik.office.utilities;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

/**
 * Formats a phone number as it is typed, for the region of the default locale: the dial
 * characters (digits, '+', '*', '#') are run through libphonenumber's as-you-type formatter and
 * the text is replaced with the result, keeping the cursor after the same dial character.
 */
public class PhoneNumberFormattingTextWatcher implements TextWatcher {

    /**
     * Only these separators may appear next to dial characters; any other character stops
     * formatting.
     */
    private static final String SEPARATORS = " ()-./";

    private final AsYouTypeFormatter mFormatter;
    private boolean mSelfChange;

    public PhoneNumberFormattingTextWatcher() {
        mFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(Locale.getDefault().getCountry());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        // The replace below calls back here; that change is already formatted.
        if (mSelfChange) {
            return;
        }
        // A negative end means no selection, and the cursor is then taken as the end of the text.
        int cursor = Selection.getSelectionEnd(s);
        if (cursor < 0) {
            cursor = s.length();
        }
        // Text with anything but dial characters and separators (letters, pauses) stays as it is.
        // The cursor stays after the last dial character that was before it.
        int lastBeforeCursor = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isDialChar(c)) {
                if (i < cursor) {
                    lastBeforeCursor = i;
                }
            } else if (SEPARATORS.indexOf(c) < 0) {
                return;
            }
        }

        // Clearing first means the whole number is formatted afresh, so deletions in the middle
        // come out right.
        mFormatter.clear();
        String formatted = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (isDialChar(c)) {
                formatted = (i == lastBeforeCursor)
                        ? mFormatter.inputDigitAndRememberPosition(c)
                        : mFormatter.inputDigit(c);
            }
        }
        // With no dial character before the cursor, it goes to the start of the text.
        int newCursor = (lastBeforeCursor < 0) ? 0 : mFormatter.getRememberedPosition();

        // If nothing changed, nothing is replaced. Text made only of separators has an empty
        // result and is cleared.
        if (!formatted.equals(s.toString())) {
            mSelfChange = true;
            s.replace(0, s.length(), formatted, 0, formatted.length());
            mSelfChange = false;
            // The cursor is placed only if it falls inside the new text.
            if (newCursor <= s.length()) {
                Selection.setSelection(s, newCursor);
            }
        }
    }

    private static boolean isDialChar(char c) {
        return (c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#';
    }
}
