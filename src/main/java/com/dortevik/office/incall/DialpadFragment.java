/*
 * In-call dialpad: each key press is appended as a character to the on-screen digit line and
 * forwarded with its tone to the hosting call activity as DTMF. An end-call button calls
 * onEndCallBtnPressed on that activity.
 */
package com.dortevik.office.incall;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dortevik.office.R;
import com.dortevik.office.dialpad.DialpadView;

public class DialpadFragment extends Fragment implements DialpadView.OnDialKeyListener {
    private TextView mDialedDigits;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialpad_layout, container, false);

        mDialedDigits = (TextView) v.findViewById(R.id.dialed_digits);
        DialpadView dialpad = (DialpadView) v.findViewById(R.id.dialPad);
        dialpad.setOnDialKeyListener(this);

        ImageButton endCallBtn = (ImageButton) v.findViewById(R.id.btn_endcall);
        endCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewOomaCallActivity) getActivity()).onEndCallBtnPressed();
            }
        });

        return v;
    }

    @Override
    public void onTrigger(int keyCode, int dialTone) {
        // A synthetic key-down event turns the key code into its printable character, e.g.
        // KEYCODE_5 gives '5'; a key with no number yields the zero character.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        char nbr = event.getNumber();
        // The digit line only grows; nothing here clears it.
        StringBuilder sb = new StringBuilder(mDialedDigits.getText());
        sb.append(nbr);
        mDialedDigits.setText(sb.toString());
        ((NewOomaCallActivity) getActivity()).onDtmf(keyCode, dialTone);
    }
}
