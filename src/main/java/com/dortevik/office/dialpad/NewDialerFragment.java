/*
 * A dialpad screen that turns DialpadView key presses into synthetic key events on the digits
 * field, with tone and haptic feedback. After each edit, a formatting text watcher strips the
 * field to +, #, * and digits. When that result changes, it starts a background CheckNumberTask,
 * which looks up an extension or contact name and posts back through mHandler to show either the
 * name or the add-contact menu button. The call button dials through the host activity's SIP
 * service; if the field is empty, it fills the field from the last called number or, failing that,
 * from the outgoing call log. onResume also consumes a number left in shared preferences under
 * "dial_action", and mIsAnalyticsTracked keeps screen tracking to once per visible period across
 * onResume, setUserVisibleHint and onPause.
 */
package com.dortevik.office.dialpad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dortevik.office.OomaMobileApp;
import com.dortevik.office.R;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.analytics.Event;
import com.dortevik.office.api.ExtensionHelper;
import com.dortevik.office.contacts.ContactUtils;
import com.dortevik.office.models.Contact;
import com.dortevik.office.models.calllog.CallLog;
import com.dortevik.office.services.CallLogService;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.sip.utils.DialingFeedback;
import com.dortevik.office.sip.utils.Log;
import com.dortevik.office.ui.BaseActivity;
import com.dortevik.office.utilities.CallUtils;
import com.dortevik.office.utilities.OomaLog;
import com.dortevik.office.utilities.PhoneNumberFormattingTextWatcher;
import com.dortevik.office.utilities.SystemUtils;

import java.util.List;

public class NewDialerFragment extends Fragment
        implements DialpadView.OnDialKeyListener, View.OnClickListener, PopupMenu.OnMenuItemClickListener, View.OnLongClickListener {

    private static final String TAG = NewDialerFragment.class.getSimpleName();

    private DigitsEditText mDialedDigits;
    private DialingFeedback mDialFeedback;
    private TextView mExtName;
    private ImageButton mMenuBtn;
    /**
     * Last normalized number a lookup was started for; afterTextChanged compares against it so
     * edits that only change formatting start no new lookup, and it is reset to null when the
     * field empties.
     */
    private String mCurrentNumber;
    /**
     * Created in onCreateView on the main thread, so runnables posted from the lookup and call-log
     * threads run where views may be touched.
     */
    private Handler mHandler;
    /**
     * True once "Call Dialpad" was reported for the current visible, resumed period; cleared in
     * onPause and when the fragment is hidden.
     */
    private boolean mIsAnalyticsTracked;
    /**
     * Set by makeCall only when the network is up and SIP is registered, so the saved state drops
     * the number that was just dialed.
     */
    private boolean mIsActiveCall;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialer_fragment_layout, container, false);

        mDialedDigits = (DigitsEditText) v.findViewById(R.id.number_txt);
        mDialedDigits.setOnClickListener(this);
        // The watcher is removed again in onDestroyView.
        mDialedDigits.addTextChangedListener(mOnTextChangeListener);

        DialpadView dialpad = (DialpadView) v.findViewById(R.id.dialpad);
        dialpad.setOnDialKeyListener(this);
        DialpadKeyButton zero = (DialpadKeyButton) dialpad.findViewById(R.id.zero);
        // A long press on zero inserts '+' (see onLongClick).
        zero.setOnLongClickListener(this);

        mExtName = (TextView) v.findViewById(R.id.ext_name);

        ImageButton call = (ImageButton) v.findViewById(R.id.call_btn);
        call.setOnClickListener(this);

        ImageButton clear = (ImageButton) v.findViewById(R.id.clear_btn);
        clear.setOnClickListener(this);
        // A long press on clear empties the whole field, while a short press deletes one
        // character.
        clear.setOnLongClickListener(this);

        mMenuBtn = (ImageButton) v.findViewById(R.id.add_contact);
        mMenuBtn.setOnClickListener(this);

        mHandler = new Handler();
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mIsActiveCall == true) {
            // Clear the number that a call was placed to, so it is not restored with the field
            mDialedDigits.setText("");
            mIsActiveCall = false;
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences shPrefs = getActivity().getSharedPreferences("OomaOfficePrefs", Context.MODE_PRIVATE);
        // Holds a number another screen asked to dial; it is copied in with the cursor at the end,
        // then reset to "" so it is applied only once.
        String numberToCall = shPrefs.getString("dial_action", "");
        if (!TextUtils.isEmpty(numberToCall) && (getActivity() != null) && !getActivity().isFinishing()) {
            mDialedDigits.setText(numberToCall);
            Editable spannable = mDialedDigits.getText();
            Selection.setSelection(spannable, spannable.length());
            SharedPreferences.Editor ed = shPrefs.edit();
            ed.putString("dial_action", "");
            ed.apply();
        }

        // Keeps only +, #, * and digits, so "(555) 123-4567" becomes "5551234567"; the lookup
        // reruns on every resume to refresh the name label.
        String currentNumber = mDialedDigits.getText().toString().replaceAll("[^+#*0-9]", "");
        if (!TextUtils.isEmpty(currentNumber)) {
            mCurrentNumber = currentNumber;
            checkNumber(mCurrentNumber);
        }

        // Covers the case where the fragment is already visible when resumed, since
        // setUserVisibleHint may have run before.
        if (getUserVisibleHint() && !mIsAnalyticsTracked) {
            AnalyticsManager.trackScreen("Call Dialpad");
            mIsAnalyticsTracked = true;
        }

        Activity activity = getActivity();
        if (activity instanceof OomaMobileApp.SipServiceHandler) {
            ISipService service = ((OomaMobileApp.SipServiceHandler) activity).getSipService();
            CallUtils.showDialogIfNeeded(activity, service);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Reports on becoming visible; storing the hint itself means hiding the fragment resets
        // the flag so the next showing reports again.
        if (isVisibleToUser && !mIsAnalyticsTracked) {
            AnalyticsManager.trackScreen("Call Dialpad");
        }
        mIsAnalyticsTracked = isVisibleToUser;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsAnalyticsTracked = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDialedDigits.removeTextChangedListener(mOnTextChangeListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The feedback object is created once and kept across detach and attach, with resume and
        // pause paired to onAttach and onDetach.
        if (mDialFeedback == null) {
            mDialFeedback = new DialingFeedback(activity, false);
        }
        mDialFeedback.resume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mDialFeedback != null) {
            mDialFeedback.pause();
        }
    }

    @Override
    public void onTrigger(int keyCode, int dialTone) {
        keyPressed(keyCode);
        mDialFeedback.giveFeedback(dialTone);
    }

    private void keyPressed(int keyCode) {
        // A synthetic ACTION_DOWN is fed to onKeyDown so the field inserts or deletes at the
        // cursor as a hardware key would, which also fires the text watcher.
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        mDialedDigits.onKeyDown(keyCode, event);
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.add_contact: {
                showPopup();
                break;
            }
            case R.id.number_txt: {
                mDialedDigits.setCursorVisible(true);
                break;
            }
            case R.id.clear_btn: {
                // When the user never tapped the field the cursor is hidden, so it is first moved
                // to the end and DEL then removes the last character; isCursorVisible needs API
                // 16, hence the version check and the NewApi suppression.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (!mDialedDigits.isCursorVisible()) {
                        keyPressed(KeyEvent.KEYCODE_MOVE_END);
                    }
                }
                keyPressed(KeyEvent.KEYCODE_DEL);
                break;
            }
            case R.id.call_btn: {
                // An empty field is filled rather than dialed, so a second press places the call;
                // the call-log query runs on its own thread.
                if (TextUtils.isEmpty(mDialedDigits.getText().toString())) {
                    String lastCalledNumber = CallUtils.getLastCalledNumber(getActivity());
                    if (!TextUtils.isEmpty(lastCalledNumber)) {
                        mDialedDigits.setText(lastCalledNumber);
                    } else {
                        Thread thread = new Thread(new AddNumberTask());
                        thread.setPriority(Thread.MAX_PRIORITY);
                        thread.start();
                    }
                } else {
                    makeCall();
                }
                break;
            }
            default: {
            }
        }
    }

    private void makeCall() {
        Activity activity = getActivity();
        // Calling needs both interfaces on the host; otherwise only an error is logged and nothing
        // is dialed.
        if ((activity instanceof OomaMobileApp.SipServiceHandler) && (activity instanceof BaseActivity)) {
            String phoneNumber = mDialedDigits.getText().toString();
            OomaMobileApp.SipServiceHandler serviceHandler = (OomaMobileApp.SipServiceHandler) activity;
            ISipService service = serviceHandler.getSipService();
            if (service != null) {
                try {
                    // The call is still attempted when offline or unregistered; only the
                    // clear-on-save flag depends on this check.
                    if (SystemUtils.isNetworkAvailable(activity) && service.isSipRegistered()) {
                        mIsActiveCall = true;
                    }
                    AnalyticsManager.trackEvent(new Event.Builder()
                            .withCategory("Outgoing Call Attempt")
                            .withAction("Call from Keypad Attempt")
                            .create());
                    CallUtils.makeCall(activity, service, phoneNumber);
                } catch (RemoteException e) {
                    // Thrown by isSipRegistered or CallUtils.makeCall across the service boundary;
                    // it is logged and the dial is dropped.
                    Log.e(TAG, "Can't get back the call", e);
                }
            }
        } else {
            OomaLog.e(TAG + ":: The host activity " + activity.getLocalClassName()
                    + " must implement SipServiceHandler"
                    + " and inherit BaseActivity class");
        }
    }

    private void showPopup() {
        Activity activity = getActivity();
        // Anchored to the add-contact button and filled from dialer_menu, with this fragment
        // handling the item clicks.
        PopupMenu numberPopup = new PopupMenu(activity, mMenuBtn);
        MenuInflater menuInflater = activity.getMenuInflater();
        menuInflater.inflate(R.menu.dialer_menu, numberPopup.getMenu());
        numberPopup.setOnMenuItemClickListener(this);
        numberPopup.show();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case R.id.add_contact: {
                // Passes the field text as displayed, formatting included.
                ContactUtils.addToContacts(getActivity(), mDialedDigits.getText().toString());
                break;
            }
            default: {
            }
        }
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.clear_btn: {
                mDialedDigits.setText("");
                return true;
            }
            case R.id.zero: {
                // Only one '+' is allowed; with one already present, the case falls through to
                // default and returns false, leaving the long press unconsumed.
                if (!mDialedDigits.getText().toString().contains("+")) {
                    mDialFeedback.hapticFeedback();
                    keyPressed(KeyEvent.KEYCODE_PLUS);
                    return true;
                }
            }
            default: {
                return false;
            }
        }
    }

    private PhoneNumberFormattingTextWatcher mOnTextChangeListener = new PhoneNumberFormattingTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // The superclass reformats the number first, so the text read below is the formatted
            // one.
            super.afterTextChanged(s);
            String number = s.toString().replaceAll("[^+#*0-9]", "");
            if (number.length() > 0) {
                if (!number.equals(mCurrentNumber)) {
                    mCurrentNumber = number;
                    checkNumber(mCurrentNumber);
                }
            } else {
                // With no dialable characters left, the cursor, menu button and name label are
                // hidden and the remembered number cleared, so retyping the same number looks it
                // up again.
                mDialedDigits.setCursorVisible(false);
                mMenuBtn.setVisibility(View.INVISIBLE);
                mExtName.setVisibility(View.INVISIBLE);
                mCurrentNumber = null;
            }
            mDialedDigits.invalidate();
        }
    };

    private class CheckNumberTask implements Runnable {

        private String mNumber;

        public CheckNumberTask(String number) {
            mNumber = number;
        }

        @Override
        public void run() {
            String name = null;
            // A three-character number is first tried as an extension, e.g. "101"; if no extension
            // name is found, or the number has another length, the contacts are searched.
            if (mNumber.length() == 3) {
                name = ExtensionHelper.getExtensionNameByNumber(mNumber);
            }

            Activity activity = getActivity();
            if (TextUtils.isEmpty(name) && (activity != null)) {
                Contact contact = ContactUtils.getContactByNumber(activity, mNumber);
                name = contact.getName();
            }

            final String contactName = name;
            // Lookups run off the main thread, so the outcome is applied through the main-thread
            // handler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDialedDigits != null) {
                        // Several lookups can be in flight at once; a result is shown only if the
                        // field still holds the number it was looked up for, otherwise the label
                        // is hidden.
                        String currentNumber = mDialedDigits.getText().toString().replaceAll("[^+#*0-9]", "");
                        if (!TextUtils.isEmpty(contactName) && mNumber.equals(currentNumber)) {
                            mExtName.setText(contactName);
                            mExtName.setVisibility(View.VISIBLE);
                            // A known name hides the add-contact menu; an unknown non-empty number
                            // shows the menu and re-enables it after checkNumber disabled it.
                            mMenuBtn.setVisibility(View.INVISIBLE);
                        } else {
                            mExtName.setVisibility(View.INVISIBLE);
                            if (TextUtils.isEmpty(currentNumber)) {
                                mMenuBtn.setVisibility(View.INVISIBLE);
                            } else {
                                mMenuBtn.setVisibility(View.VISIBLE);
                                mMenuBtn.setEnabled(true);
                            }
                        }
                    }
                }
            });
        }
    }

    private class AddNumberTask implements Runnable {
        @Override
        public void run() {
            String number = null;
            List<CallLog> callLogs = null;
            try {
                // Any failure while reading the log leaves callLogs null, which ends in the "log
                // empty" toast.
                callLogs = CallLogService.getInstance().getCallLogsByType("outgoing", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callLogs != null && !callLogs.isEmpty()) {
                // The first entry of the outgoing list supplies the number.
                number = callLogs.get(0).getRemoteNumber();
            }
            final String resultNumber = number;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (resultNumber == null) {
                        Toast.makeText(getActivity(), R.string.call_log_empty, Toast.LENGTH_SHORT).show();
                    } else {
                        mDialedDigits.setText(resultNumber);
                        // Puts the cursor at the end of the inserted number so further keys
                        // append.
                        keyPressed(KeyEvent.KEYCODE_MOVE_END);
                    }
                }
            });
        }
    }

    private void checkNumber(String number) {
        // The menu stays disabled until the posted lookup result re-enables it; each call starts a
        // new thread and none is cancelled, relying on the equality check when the result is
        // applied.
        mMenuBtn.setEnabled(false);
        Thread thread = new Thread(new CheckNumberTask(number));
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }
}
