/*
 * Set up once in the constructor so that the field accepts only dial characters, arriving as key
 * events, rather than text from the on-screen keyboard.
 */
package com.dortevik.office.dialpad;

import android.content.Context;
import android.os.Build;
import android.text.method.DialerKeyListener;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The dialled number. It takes dial characters as keys from the dial pad and never opens the soft
 * keyboard; its cursor stays hidden until the field is tapped.
 */
public class DigitsEditText extends EditText {

    public DigitsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setKeyListener(DialerKeyListener.getInstance());
        setCursorVisible(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setShowSoftInputOnFocus exists only from API 21, so on older versions focus can
            // still bring up the soft keyboard.
            setShowSoftInputOnFocus(false);
        }
    }
}
