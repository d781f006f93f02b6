/*
 * Drives the full-screen in-call UI for one SIP call, identified by the call id in the launching
 * intent's "call_info" extra. After binding to SipService, each CALL_CHANGED broadcast re-reads
 * that call's SipCallSession into mCurrentCallSession and posts UpdateUIFromCallRunnable, which
 * swaps the incoming or outgoing fragment, starts the connected timer, runs a pending transfer and
 * schedules the activity's exit. Buttons and popup menus change mute, hold, audio route and the
 * dialpad, and open a transfer menu. A transfer is two steps: confirming puts the call on hold and
 * stores the target in mTransferNumber, and the next CONFIRMED update that reports the call as
 * locally held sends the transfer. Analytics events are sent at most once per state per activity
 * instance, using mAnalyticsFlags.
 */
package com.dortevik.office.incall;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevik.office.ProximityActivity;
import com.dortevik.office.R;
import com.dortevik.office.analytics.AnalyticsHelper;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.analytics.Event;
import com.dortevik.office.api.ExtensionHelper;
import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.audio.OomaAudioManager;
import com.dortevik.office.contacts.ContactUtils;
import com.dortevik.office.models.Contact;
import com.dortevik.office.models.company.Extension;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.MissedCallsService;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.sip.api.SipCallSession;
import com.dortevik.office.sip.api.SipUri;
import com.dortevik.office.sip.service.SipService;
import com.dortevik.office.sip.utils.DialingFeedback;
import com.dortevik.office.sip.utils.Log;
import com.dortevik.office.ui.CompanyFragment;
import com.dortevik.office.utilities.DialogUtils;
import com.dortevik.office.utilities.OomaLog;
import com.dortevik.office.utilities.SystemUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Hosts the call fragments in call_activity_container and listens to its own buttons, the
 * audio-route popup, back-stack changes and audio manager events (Bluetooth and GSM calls).
 */
public class NewOomaCallActivity extends ProximityActivity implements View.OnClickListener, PopupMenu.OnMenuItemClickListener,
		PopupMenu.OnDismissListener, FragmentManager.OnBackStackChangedListener, OomaAudioManager.AudioManagerEventsListener {

    private static final String TAG = NewOomaCallActivity.class.getSimpleName();

    /**
     * Alpha values for the LayerDrawable layers of the audio button: 0xFF (255) draws a layer
     * fully and 0x00 hides it.
     */
    private static final int VISIBLE = 0xFF;
    private static final int HIDDEN = 0x00;
    /**
     * Delay in milliseconds (2 seconds) before QuitTimerTask finishes the activity after a call
     * ends.
     */
    private static final int QUIT_DELAY = 2000;

    /**
     * These values choose which icon layer setAudioBtn shows, and they are also stored in
     * mCurrentAudioSource to record the active route.
     */
    private static final int SPEAKER = 0;
    private static final int BLUETOOTH = 1;
    private static final int PHONE = 2;
    /**
     * Fragment tags used by openFragment and compared against mCurrentTag to decide which screen
     * is showing.
     */
    private static final String OUTGOUING_FRAGMENT = "outgouingFragment";
    private static final String INCOMING_FRAGMENT = "incomingFragment";
    private static final String DIALPAD_FRAGMENT = "dialpadFragment";
    private static final String COMPANY_FRAGMENT = "companyFragment";
    private static final String EMPTY_TAG = "emptyTag";

    /**
     * Prepended to an extension number to build a voicemail transfer target; for extension "101"
     * the target becomes "**101".
     */
    private static final String TRANSFER_PREFIX = "**";

    /**
     * Lets the visible fragment show a contact photo once LoadCallInfoTask has found a phone
     * contact for the remote number.
     */
    public interface UpdatableFragment {
        public void onPhotoChange(String contactLookupKey);
    }

    private LinearLayout mButtonsLayout;
    private LinearLayout mHeader;
    private ImageButton mDialpadButton;
    private ImageButton mTransferButton;
    private ImageButton mHoldButton;
    private ImageButton mAudioButton;
    private TextView mState;
    private Chronometer mChronometer;
    private TextView mContactName;
    private Context mContext;
    private DialingFeedback mDialFeedback;
    private ISipService mService;
    private int mInitCallId;
    /**
     * Latest session read from SipService. It stays null until the service connects or a broadcast
     * arrives, and many methods dereference it without a null check.
     */
    private SipCallSession mCurrentCallSession;
    private WifiManager.WifiLock mWifiLock;
    /**
     * Created only on developer builds on the first CONFIRMED update, and stopped on disconnect
     * and in onDestroy.
     */
    private RTPStatTimer mRTPTimer;
    /**
     * Set to null in onDestroy, and delayedQuit then calls finish directly instead of scheduling.
     */
    private Timer mQuitTimer;
    private OomaAudioManager mOomaAudioManager;
    private LinearLayout mTransferMenu;
    private LinearLayout mNavBar;
    private Animation mBottomUpAnim;
    private Animation mBottomDownAnim;
    /**
     * True while the transfer menu's slide animation runs; onClick ignores the transfer button
     * until it ends.
     */
    private boolean mIsAnimationShowing;
    /**
     * Success dialog for a transfer; while it is showing, a DISCONNECTED update does not schedule
     * the quit, and its dismiss listener does it instead.
     */
    private Dialog mTransferDialogSuccess;
    private boolean mIsConnectedTimeOn;
    private int mTypeOfNetwork;
    private boolean mIsCallEndedByUser;
    /**
     * Set when the user answers or rejects an incoming call, so disconnect analytics can report a
     * call nobody acted on.
     */
    private boolean mIsCallProcessedByUser;
    /**
     * Chooses between transferring to an extension and to another user's voicemail; openFragment
     * and the extension click listener both read it.
     */
    private boolean mIsVoicemailTransfer;
    /**
     * Pending transfer target. Non-null only between confirming a transfer and the held CONFIRMED
     * update that runs doTransfer, which clears it.
     */
    private String mTransferNumber;
    private boolean mIsCallStateReceiverRegistered;
    private boolean mIsMicMuted;
    /**
     * Starts equal to EMPTY_TAG so that the first state update opens a fragment.
     */
    private String mCurrentTag = "emptyTag";
    /**
     * Static, so the connected-time base saved in onPause survives the activity being recreated; 0
     * means no saved base.
     */
    private static long sChronometerBase;

    /**
     * Keyed by SipCallSession state constants; a true entry means that state's analytics were
     * already sent.
     */
    private final SparseBooleanArray mAnalyticsFlags = new SparseBooleanArray();
    /**
     * Serialises the broadcast receiver's read and update of mCurrentCallSession.
     */
    private final Object mCallMutex = new Object();

    /**
     * Defaults to 0, which equals SPEAKER.
     */
    private int mCurrentAudioSource;

    /**
     * Sets up audio, proximity sensing, window flags and a Wi-Fi lock, then binds to SipService;
     * the call UI is filled in only after the service connects or a broadcast arrives. The intent
     * must carry a SipCallSession under "call_info", since getCallId is called on it directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mOomaAudioManager = OomaAudioManager.getInstance();
        mOomaAudioManager.initWithContext(this);
        mOomaAudioManager.addAudioManagerEventsListener(this);
        // Hardware volume keys adjust the voice-call stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        registerSensor();

        setContentView(R.layout.new_ooma_activity_call);

        // Turns the screen on, keeps it on and shows the activity over the lock screen; onDestroy
        // clears all three flags.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Wi-Fi lock
        WifiManager wman = (WifiManager) getSystemService(WIFI_SERVICE);
        // The lock is not reference counted, so a single release in onDestroy frees it however
        // many times acquire ran.
        if (mWifiLock == null) {
            mWifiLock = wman.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "NewOomaCallActivity");
            mWifiLock.setReferenceCounted(false);
        }

        WifiInfo winfo = wman.getConnectionInfo();
        if (winfo != null) {
            NetworkInfo.DetailedState dstate = WifiInfo.getDetailedStateOf(winfo.getSupplicantState());
            // The lock is taken only when the supplicant state maps to obtaining an address or
            // connected, so it is not held while Wi-Fi is off or still associating.
            if ((dstate == NetworkInfo.DetailedState.OBTAINING_IPADDR || dstate == NetworkInfo.DetailedState.CONNECTED) && !mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        }

        // Network type is captured once here and later labels the Call Ended analytics event.
        mTypeOfNetwork = SystemUtils.getActiveTypeOfNetwork(this);
        mContext = this;
        mDialFeedback = new DialingFeedback(this, true);

        SipCallSession initCallSession = getIntent().getParcelableExtra("call_info");
        mInitCallId = initCallSession.getCallId();

        // Bind to SipService
        bindService(new Intent(this, SipService.class), this.mConnection, Context.BIND_AUTO_CREATE);

        // Guarded because onDestroy sets the timer back to null.
        if (mQuitTimer == null) {
            mQuitTimer = new Timer("Quit-timer");
        }

        mHeader = (LinearLayout) findViewById(R.id.call_header);
        mState = (TextView) findViewById(R.id.call_state);
        mContactName = (TextView) findViewById(R.id.call_contact);
        mChronometer = (Chronometer) findViewById(R.id.connected_time);
        mNavBar = (LinearLayout) findViewById(R.id.nav_bar);

        initCallButtons();
        initTransferButtons();

        // Back-stack changes let onBackStackChanged reopen the transfer menu after the dialpad
        // closes.
        getFragmentManager().addOnBackStackChangedListener(this);
    }

    /**
     * Replaces the stored intent so that onStart and onRestart read the newest call_info extra.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * Re-reads the call id on every start, so a new intent delivered through onNewIntent switches
     * the call this screen follows.
     */
    @Override
    protected void onStart() {
        super.onStart();

        SipCallSession initCallSession = getIntent().getParcelableExtra("call_info");
        mInitCallId = initCallSession.getCallId();

        // Register for updates, once: onStop leaves the receiver registered and onDestroy removes it
        if (!mIsCallStateReceiverRegistered) {
            registerReceiver(this.mCallStateReceiver,
                    new IntentFilter("com.dortevik.office.sip.service.CALL_CHANGED"));
            mIsCallStateReceiverRegistered = true;
        }
    }

    /**
     * Sends a screen view when the user returns to the activity. The screen name depends on
     * whether the call is incoming and whether it has already reached CONFIRMED, which is taken
     * from mAnalyticsFlags.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        boolean isIncoming = ((SipCallSession) getIntent().getParcelableExtra("call_info")).isIncoming();
        String screenName = "";

        if (isIncoming && mAnalyticsFlags.get(SipCallSession.STATE_CONFIRMED)) {
            screenName = "Active Call Inbound";
        } else if (isIncoming) {
            screenName = "Incoming Call In-Call";
        } else {
            screenName = "Active Call Outbound";
        }

        AnalyticsManager.trackScreen(screenName);
    }

    /**
     * Hold and transfer start disabled; the first CONFIRMED update that is not locally held
     * enables them.
     */
    private void initCallButtons() {
        mButtonsLayout = (LinearLayout) findViewById(R.id.call_buttons);
        ImageButton muteBtn = (ImageButton) findViewById(R.id.btn_mute);
        muteBtn.setOnClickListener(this);

        mHoldButton = (ImageButton) findViewById(R.id.btn_hold);
        mHoldButton.setEnabled(false);
        mHoldButton.setOnClickListener(this);

        mTransferButton = (ImageButton) findViewById(R.id.btn_transfer);
        mTransferButton.setEnabled(false);
        mTransferButton.setOnClickListener(this);

        mDialpadButton = (ImageButton) findViewById(R.id.btn_keypad);
        mDialpadButton.setOnClickListener(this);

        mAudioButton = (ImageButton) findViewById(R.id.btn_speaker);
        mAudioButton.setOnClickListener(this);

        // Shows the speakerphone icon at first; the Bluetooth indicator layer follows the current
        // Bluetooth state.
        setAudioBtn(SPEAKER);
    }

    /**
     * Inflates the transfer menu and adds it to the fragment container, pinned to the bottom. It
     * sits on top of the fragments, and bringToFront in showTransferMenu keeps it above fragments
     * that were added later.
     */
    private void initTransferButtons() {
        FrameLayout fragmentContainer = (FrameLayout)findViewById(R.id.call_activity_container);
        mTransferMenu = (LinearLayout) getLayoutInflater().inflate(R.layout.transfer_menu, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        mTransferMenu.setLayoutParams(params);

        mTransferMenu.findViewById(R.id.transfer_extens).setOnClickListener(this);
        mTransferMenu.findViewById(R.id.transfer_voicemail).setOnClickListener(this);
        mTransferMenu.findViewById(R.id.transfer_another_voicemail).setOnClickListener(this);
        findViewById(R.id.nav_bar_back).setOnClickListener(this);

        mBottomUpAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
        mBottomUpAnim.setAnimationListener(mAnimationListener);
        mBottomDownAnim = AnimationUtils.loadAnimation(this, R.anim.bottom_down);
        mBottomDownAnim.setAnimationListener(mAnimationListener);

        // The menu view is added without changing its visibility here; show and hide set it to
        // VISIBLE and INVISIBLE.
        fragmentContainer.addView(mTransferMenu);
    }

    /**
     * Makes exactly one of the speaker, Bluetooth or phone layers visible in the audio button's
     * LayerDrawable. Any value other than SPEAKER or BLUETOOTH falls through to the phone layout.
     */
    private void setAudioBtn(int n) {
        LayerDrawable layers = (LayerDrawable) mAudioButton.getBackground();

        // The extra indicator layer is shown whenever Bluetooth is on, which signals that tapping
        // the button opens the route popup instead of toggling the speaker.
        if (mOomaAudioManager.isBluetoothOn()) {
            layers.findDrawableByLayerId(R.id.moreIndicatorItem).setAlpha(VISIBLE);
        } else {
            layers.findDrawableByLayerId(R.id.moreIndicatorItem).setAlpha(HIDDEN);
        }

        switch (n) {
            case SPEAKER:
                layers.findDrawableByLayerId(R.id.speakerphoneItem).setAlpha(VISIBLE);
                layers.findDrawableByLayerId(R.id.phoneItem).setAlpha(HIDDEN);
                layers.findDrawableByLayerId(R.id.bluetoothItem).setAlpha(HIDDEN);
                break;
            case BLUETOOTH:
                layers.findDrawableByLayerId(R.id.bluetoothItem).setAlpha(VISIBLE);
                layers.findDrawableByLayerId(R.id.speakerphoneItem).setAlpha(HIDDEN);
                layers.findDrawableByLayerId(R.id.phoneItem).setAlpha(HIDDEN);
                break;
            default:
            case PHONE:
                layers.findDrawableByLayerId(R.id.phoneItem).setAlpha(VISIBLE);
                layers.findDrawableByLayerId(R.id.bluetoothItem).setAlpha(HIDDEN);
                layers.findDrawableByLayerId(R.id.speakerphoneItem).setAlpha(HIDDEN);
                break;
        }
    }

    /**
     * Repeated EARLY updates while the incoming screen is already open change nothing, so the
     * fragment and the contact lookup do not restart.
     */
    private void setIncomingCallState() {
        if (!mCurrentTag.equals(INCOMING_FRAGMENT)) {
            mState.setText(R.string.call_screen_inc_title);
            mChronometer.setVisibility(View.INVISIBLE);
            mButtonsLayout.setVisibility(View.GONE);
            openFragment(INCOMING_FRAGMENT);
            new LoadCallInfoTask().execute();
        }
    }

    /**
     * Skipped while the dialpad or company list is open, so that call updates do not replace a
     * screen the user opened. Example: a CONFIRMED update that arrives while the dialpad shows
     * leaves mCurrentTag as DIALPAD_FRAGMENT.
     */
    private void setOutgoingCallState() {
        if (!mCurrentTag.equals(OUTGOUING_FRAGMENT) && !mCurrentTag.equals(DIALPAD_FRAGMENT) && !mCurrentTag.equals(COMPANY_FRAGMENT)) {
            mChronometer.setVisibility(View.VISIBLE);
            mButtonsLayout.setVisibility(View.VISIBLE);
            openFragment(OUTGOUING_FRAGMENT);
            new LoadCallInfoTask().execute();
        }
    }

    /**
     * Starts the chronometer once per connection and clears the saved base when the call ends, so
     * the next call starts from zero.
     */
    private void setConnectedTimer() {
        int state = mCurrentCallSession.getCallState();

        switch (state) {
            case SipCallSession.STATE_CONFIRMED:
                // Each CONFIRMED update, including hold changes, calls this, and the flag stops
                // the timer from being restarted.
                if (!mIsConnectedTimeOn) {
                    mIsConnectedTimeOn = true;
                    resetChronometer();
                }
                break;
            case SipCallSession.STATE_NULL:
            case SipCallSession.STATE_DISCONNECTED:
                mChronometer.stop();
                sChronometerBase = 0;
                mIsConnectedTimeOn = false;
                break;
            default:
                break;
        }
    }

    /**
     * Resumes from the saved base when one exists. Example: if the base saved in onPause was
     * 100000 and elapsedRealtime is now 160000, the timer shows 1:00; otherwise it starts at 0:00.
     */
    private void resetChronometer() {
        mChronometer.stop();
        long base = sChronometerBase > 0 ? sChronometerBase : SystemClock.elapsedRealtime();
        mChronometer.setBase(base);
        mChronometer.start();
    }

    /**
     * Replaces the container's fragment with the one named by tag, reusing an existing instance
     * found by tag. Only the dialpad and company screens go on the back stack, so Back from them
     * returns to the call screen while Back from the incoming or outgoing screen reaches the
     * activity.
     */
    private void openFragment(String tag) {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);

        // Nothing happens when the requested screen is already current and still attached.
        if (!mCurrentTag.equals(tag) || fragment == null) {
            FragmentTransaction ft = fm.beginTransaction();

            if (tag.equals(OUTGOUING_FRAGMENT)) {
                if (fragment == null) {
                    fragment = new CallOutgoingFragment();
                }
            } else if (tag.equals(INCOMING_FRAGMENT)) {
                if (fragment == null) {
                    fragment = new CallIncomingFragment();
                }
            } else if (tag.equals(DIALPAD_FRAGMENT)) {
                if (fragment == null) {
                    fragment = new DialpadFragment();
                }
                ft.addToBackStack(tag);
            } else if (tag.equals(COMPANY_FRAGMENT)) {
                if (fragment == null) {
                    fragment = new CompanyFragment();
                }
                // Voicemail transfers pass "show_only_users" to the extension list; arguments are
                // set only in that case.
                if (mIsVoicemailTransfer) {
                    Bundle args = new Bundle();
                    args.putBoolean("show_only_users", true);
                    fragment.setArguments(args);
                }
                // The company list replaces the call header with the nav bar; popBackFragment
                // restores both when this entry is popped.
                mHeader.setVisibility(View.GONE);
                mNavBar.setVisibility(View.VISIBLE);
                ft.addToBackStack(tag);

                ((CompanyFragment)fragment).setOnExtensionClickListener(new CompanyFragment.OnExtensionClickListener() {
                    @Override
                    public void onExtensionClick(Extension ext) {
                        if (ext != null) {
                            String number = ext.getNumber();
                            // For a voicemail transfer the chosen extension becomes a
                            // "**"-prefixed target.
                            if (mIsVoicemailTransfer) {
                                number = TRANSFER_PREFIX + number;
                            }
                            showTransferConfirmDialog(ext.getName(), number);
                        }
                    }
                });
            }

            ft.replace(R.id.call_activity_container, fragment, tag);
            // Allows the commit after state has been saved, because call updates keep arriving
            // while the activity is stopped (the receiver stays registered after onStop).
            ft.commitAllowingStateLoss();
            mCurrentTag = tag;
        }
    }

    /**
     * The keypad button toggles: pressed while the dialpad shows, it pops the dialpad. Otherwise
     * it hides the transfer menu without animation, which also deselects the transfer button so
     * onBackStackChanged does not show the menu again.
     */
    private void openKeypadScreen() {
        if (mCurrentTag.equals(DIALPAD_FRAGMENT)) {
            popBackFragment();
        } else {
            if (mTransferMenu.getVisibility() == View.VISIBLE) {
                forceHideTransferMenu();
            }

            openFragment(DIALPAD_FRAGMENT);
        }
    }

    /**
     * Returns true when an entry was popped. popBackStack runs later, so the top entry read just
     * after it is still the one being removed, and its name tells which views to restore.
     */
    private boolean popBackFragment() {
        boolean result = false;
        FragmentManager fm = getFragmentManager();

        int backStackSize = fm.getBackStackEntryCount();

        if (backStackSize > 0) {
            fm.popBackStack();
            FragmentManager.BackStackEntry bs = fm.getBackStackEntryAt(backStackSize - 1);
            String previousTag = bs.getName();

            if (previousTag.equals(COMPANY_FRAGMENT)) {
                mHeader.setVisibility(View.VISIBLE);
                mNavBar.setVisibility(View.GONE);
            } else if (previousTag.equals(DIALPAD_FRAGMENT)) {
                mDialpadButton.setSelected(false);
            }

            // Every back-stack screen is opened over the call screen, so popping always records
            // the outgoing screen as current.
            mCurrentTag = OUTGOUING_FRAGMENT;
            result = true;
        }

        return result;
    }

    /**
     * Showing the transfer menu while the dialpad is open only pops the dialpad. When that pop
     * lands here with the transfer button still selected, showTransferMenu runs again, and because
     * mCurrentTag is now the outgoing screen it shows the menu.
     */
    @Override
    public void onBackStackChanged() {
        // If transfer button is active then show the transfer menu again
        if (mTransferButton.isSelected()) {
            showTransferMenu();
        }
    }

    /**
     * Back first closes the transfer menu, then pops a back-stack screen, and only then falls
     * through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (mTransferMenu.getVisibility() == View.VISIBLE) {
            hideTransferMenu();
        } else if (!popBackFragment()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Each toggle button's new state is the inverse of its current selection; some cases apply
        // it only under extra conditions.
        boolean isChecked = !v.isSelected();
        switch (v.getId()) {
            case R.id.nav_bar_back:
                popBackFragment();
                break;
            case R.id.btn_mute:
                v.setSelected(isChecked);
                onMuteCheckedChanged(isChecked);
                break;
            case R.id.btn_keypad:
                v.setSelected(isChecked);
                openKeypadScreen();
                break;
            case R.id.btn_transfer:
                if (!mIsAnimationShowing) {
                    v.setSelected(isChecked);
                    if (isChecked) {
                        showTransferMenu();
                    } else {
                        hideTransferMenu();
                    }
                }
                break;
            case R.id.btn_speaker:
                v.setSelected(isChecked);
                onSpeakerCheckedChanged(isChecked);
                break;
            case R.id.btn_hold:
                // The hold button changes only when the request matches the real media state:
                // selecting requires the call not to be held, and deselecting requires it to be
                // held. Example: if the call is already locally held and the button is unselected,
                // a tap (isChecked true) does nothing.
                if ((!isChecked && isOnHoldState()) || (isChecked && !isOnHoldState())) {
                    v.setSelected(isChecked);
                    onHoldCheckedChanged(isChecked);
                    if (isChecked) {
                        AnalyticsManager.trackEvent(new Event.Builder()
                                .withCategory("Hold")
                                .withAction("Hold")
                                .create());
                    }
                }
                break;
            case R.id.transfer_extens:
                mIsVoicemailTransfer = false;
                forceHideTransferMenu();
                openFragment(COMPANY_FRAGMENT);
                break;
            case R.id.transfer_voicemail: {
                // Builds the user's own voicemail target from the account's extension number and
                // asks for confirmation directly, without opening the extension list.
                String myVoicemail = TRANSFER_PREFIX + AccountService.getInstance().getExtensionNumber();
                hideTransferMenu();
                showTransferConfirmDialog(getString(R.string.transfer_my_voicemail), myVoicemail);
                break;
            }
            case R.id.transfer_another_voicemail:
                mIsVoicemailTransfer = true;
                forceHideTransferMenu();
                openFragment(COMPANY_FRAGMENT);
                break;
            default:
                break;
        }
    }

    /**
     * Hangs up the call this screen was started for. The ended-by-user flag is set only after the
     * remote call returns, and it selects the "Call Ended User" analytics action.
     */
    public void onEndCallBtnPressed() {
        if (mService != null) {
            try {
                mService.hangup(mInitCallId, 0);
                mIsCallEndedByUser = true;
            } catch (RemoteException e) {
                Log.e(TAG, "Can't get back the call", e);
            }
        }
    }

    /**
     * Called by the incoming fragment. Answering mutes the ringer first and answers with CODE_OK;
     * rejecting hangs up with CODE_BUSY_HERE. Both set mIsCallProcessedByUser.
     */
    public void onAnswerCall(boolean isAnswer) {
        try {
            if (mService != null) {
                if (isAnswer) {
                    mOomaAudioManager.muteRingerAndVibro();
                    AnalyticsManager.trackEvent(new Event.Builder()
                            .withCategory("Incoming Call")
                            .withAction("Incoming Call User Accepted")
                            .create());

                    mService.answer(mCurrentCallSession.getCallId(), SipCallSession.CODE_OK);
                } else {
                    AnalyticsManager.trackEvent(new Event.Builder()
                            .withCategory("Incoming Call")
                            .withAction("Incoming Call User Rejected")
                            .create());
                    mService.hangup(mCurrentCallSession.getCallId(), SipCallSession.CODE_BUSY_HERE);
                }
                mIsCallProcessedByUser = true;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a DTMF digit and plays local feedback only for a valid call id that is not on local
     * hold while the microphone is unmuted; in any other case the key press is dropped silently.
     */
    public void onDtmf(int keyCode, int dialTone) {
        if (mService != null) {
            int callId = mCurrentCallSession.getCallId();

            if (callId != -1
                    && mCurrentCallSession.getMediaStatus() != SipCallSession.MEDIA_LOCAL_HOLD
                    && !mIsMicMuted) {
                try {
                    mService.sendDtmf(callId, keyCode);
                    mDialFeedback.giveFeedback(dialTone);
                } catch (RemoteException e) {
                    Log.e(TAG, "Was not able to send dtmf tone", e);
                }
            }
        }
    }

    /**
     * The local flag mirrors the manager's mute state so that onDtmf can suppress tones while
     * muted.
     */
    private void onMuteCheckedChanged(boolean isChecked) {
        mOomaAudioManager.setMicrophoneMute(isChecked);
        mIsMicMuted = isChecked;
    }

    /**
     * Holding sends a hold request. Un-holding sends a re-invite, and only when the media status
     * shows the call is held.
     */
    private void onHoldCheckedChanged(boolean isChecked) {
        if (mService != null) {
            try {
                if (isChecked) {
                    mService.hold(mCurrentCallSession.getCallId());
                } else if (isOnHoldState()){
                    mService.reinvite(mCurrentCallSession.getCallId(), true);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Can't get back the call", e);
            }
        }
    }

    /**
     * MEDIA_NONE also counts as held, so a call with no active media is treated like one on local
     * hold for the button logic.
     */
    private boolean isOnHoldState() {
        return mCurrentCallSession.getMediaStatus() == SipCallSession.MEDIA_LOCAL_HOLD
                || mCurrentCallSession.getMediaStatus() == SipCallSession.MEDIA_NONE;
    }

    /**
     * With Bluetooth on, the speaker button opens the route popup. Otherwise it only switches the
     * speaker through the audio manager and leaves the icon layers and mCurrentAudioSource as they
     * were.
     */
    private void onSpeakerCheckedChanged(boolean isChecked) {
        if (mOomaAudioManager.isBluetoothOn()) {
            showAudioModePopup();
        } else {
            mOomaAudioManager.setSpeaker(isChecked);
        }
    }

    private void showAudioModePopup() {
        PopupMenu audioModePopup = new PopupMenu(this, mAudioButton);
        getMenuInflater().inflate(R.menu.incall_audio_mode_menu, audioModePopup.getMenu());
        audioModePopup.setOnMenuItemClickListener(this);
        audioModePopup.setOnDismissListener(this);
        audioModePopup.show();
    }

    /**
     * Deselects the audio button when the popup closes, whether or not an item was picked.
     */
    @Override
    public void onDismiss(PopupMenu menu) {
        mAudioButton.setSelected(false);
    }

    /**
     * Each route choice updates the icon first and then switches audio, keeping
     * mCurrentAudioSource in step with the selection.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.audio_mode_earpiece:
                setAudioBtn(PHONE);
                setPhoneSpeaker(false);
                break;
            case R.id.audio_mode_speaker:
                setAudioBtn(SPEAKER);
                setPhoneSpeaker(true);
                break;
            case R.id.audio_mode_bluetooth:
                setAudioBtn(BLUETOOTH);
                setBluetoothSpeaker();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Stops Bluetooth audio only when it is the recorded source and still on, then sets the
     * speaker and records SPEAKER or PHONE.
     */
    private void setPhoneSpeaker(boolean state) {
        if (mCurrentAudioSource == BLUETOOTH) {
            if (mOomaAudioManager.isBluetoothOn()) {
                mOomaAudioManager.stopBluetooth();
            }
        }
        mOomaAudioManager.setSpeaker(state);
        mCurrentAudioSource = state ? SPEAKER : PHONE;
    }

    private void setBluetoothSpeaker() {
        mOomaAudioManager.startBluetooth();
        mCurrentAudioSource = BLUETOOTH;
    }

    /**
     * Fills the contact name for the remote party. onPreExecute parses the SIP contact on the UI
     * thread and may settle the name itself and cancel. doInBackground looks the number up first
     * among extensions and then in phone contacts. onPostExecute shows the name found and passes
     * the contact lookup key to the visible fragment.
     */
    private class LoadCallInfoTask extends AsyncTask<Void, Void, Void> {

        private String mName;
        private String mPhoneNumber;
        private String mLookupKey;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            String remoteContact = mCurrentCallSession.getRemoteContact();

            if (remoteContact != null) {
                SipUri.ParsedSipContactInfos sipInfo = SipUri.parseSipContact(remoteContact);

                mPhoneNumber = sipInfo.userName;

                // With no API access token and a 3-digit user part, the name is taken from the SIP
                // display name, or else the raw number, and no lookup runs. A cancelled AsyncTask
                // does not deliver onPostExecute.
                if (TextUtils.isEmpty(OomaOfficeAPI.getInstance().getAccessToken()) && mPhoneNumber.length() == 3) {
                    if (!TextUtils.isEmpty(sipInfo.displayName)) {
                        mContactName.setText(sipInfo.displayName);
                    } else {
                        mContactName.setText(mPhoneNumber);
                    }
                    this.cancel(true);
                } else if (TextUtils.isEmpty(mPhoneNumber)) {
                    this.cancel(true);
                } else {
                    mContactName.setText(ContactUtils.formatNumberToShow(mPhoneNumber));
                }
            } else {
                // A missing remote contact is shown as anonymous.
                mContactName.setText(R.string.call_screen_ooma_anonymous);
                this.cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            mName = ExtensionHelper.getExtensionNameByNumber(mPhoneNumber);

            // Phone contacts are consulted only when no extension matches, and a lookup key is
            // kept only when the contact has a name.
            if (TextUtils.isEmpty(mName)) {
                Contact contact = ContactUtils.getContactByNumber(mContext, mPhoneNumber);
                String phoneName = contact.getName();

                if (!TextUtils.isEmpty(phoneName)) {
                    mName = phoneName;
                    mLookupKey = contact.getLookUpKey();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!TextUtils.isEmpty(mName)) {
                mContactName.setText(mName);
            }

            // The lookup key is delivered to whichever fragment is current at completion, and only
            // if that fragment implements UpdatableFragment.
            if (mLookupKey != null) {
                FragmentManager fm = getFragmentManager();
                Fragment fr = fm.findFragmentByTag(mCurrentTag);
                if (fr != null && fr instanceof UpdatableFragment) {
                    ((UpdatableFragment) fr).onPhotoChange(mLookupKey);
                }
            }
        }
    }

    // Volume keys mute the ringer and vibration while ringing
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Before any session is known, keys get the default handling.
        if (mCurrentCallSession == null) {
            return super.onKeyDown(keyCode, event);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (mOomaAudioManager != null && mOomaAudioManager.isRingingOrVibro()) {
                    OomaLog.d("Muting ringer and vibro");
                    mOomaAudioManager.muteRingerAndVibro();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Consumes every volume key release, whatever state the call is in.
     */
    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Synchronized because both the UI update and the success dialog's dismiss listener call it.
     * Once onDestroy has set the timer to null, it finishes immediately instead of scheduling.
     */
    private synchronized void delayedQuit() {
        if (mQuitTimer != null) {
            mQuitTimer.schedule(new QuitTimerTask(), QUIT_DELAY);
        } else {
            finish();
        }
    }

    /**
     * Refreshes the UI from the last known session, so a returning user sees the current state
     * without waiting for a broadcast.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mDialFeedback.resume();
        runOnUiThread(new UpdateUIFromCallRunnable());

    }

    /**
     * Maps the current session's state onto the screen, audio stream and exit path. It does
     * nothing until a session has been read. Analytics run first, so they see each state before
     * any branch can finish the activity.
     */
    private class UpdateUIFromCallRunnable implements Runnable {

        @Override
        public void run() {
            if (mCurrentCallSession != null) {

                int state = mCurrentCallSession.getCallState();

                OomaLog.v("Call state changed to" + state);

                trackAnalyticsSessionEvents(mCurrentCallSession, state);

                switch (state) {
                    case SipCallSession.STATE_CALLING:
                        OomaLog.d("Call:: CALLING");
                        // Outgoing calls switch to the call audio stream while dialing.
                        mOomaAudioManager.setAudioStream(OomaAudioManager.STREAM_CALL, null, false);
                        mState.setText(R.string.call_screen_out_title);
                        setOutgoingCallState();
                        break;
                    case SipCallSession.STATE_INCOMING:
                        OomaLog.d("Call:: INCOMING");
                        break;
                    case SipCallSession.STATE_EARLY:
                        OomaLog.d("Call:: EARLY");
                        // An EARLY incoming call plays the ring stream, and the remote contact is
                        // passed along for it; an EARLY outgoing call stays on the outgoing
                        // screen.
                        if (mCurrentCallSession.isIncoming()) {
                            mOomaAudioManager.setAudioStream(OomaAudioManager.STREAM_RING, mCurrentCallSession.getRemoteContact(), false);
                            setIncomingCallState();
                        } else {
                            mState.setText(R.string.call_screen_out_title);
                            setOutgoingCallState();
                        }
                        break;
                    case SipCallSession.STATE_CONFIRMED:
                        OomaLog.d("Call:: CONFIRMED");
                        // A locally held confirmed call is the signal that a confirmed transfer
                        // can proceed; doTransfer does nothing when no transfer is pending.
                        if (mCurrentCallSession.isLocalHeld()) {
                            OomaLog.v("Call state changed to LOCAL HELD");
                            doTransfer();
                        } else {
                            mHoldButton.setEnabled(true);
                            mTransferButton.setEnabled(true);
                        }
                        // Incoming calls move from the ring stream to the call stream once
                        // answered.
                        if (mCurrentCallSession.isIncoming()) {
                            mOomaAudioManager.setAudioStream(OomaAudioManager.STREAM_CALL, null, false);
                        }
                        mState.setText(R.string.call_screen_con_title);
                        setConnectedTimer();
                        // A confirmed call uses the outgoing screen in both directions, which
                        // replaces the incoming fragment after an answer.
                        setOutgoingCallState();
                        if (SystemUtils.isDeveloperNode()) {
                            if (mRTPTimer == null) {
                                mRTPTimer = new RTPStatTimer(mService, mCurrentCallSession.getCallId());
                            }
                            mRTPTimer.start();
                        }
                        break;
                    case SipCallSession.STATE_NULL:
                    case SipCallSession.STATE_DISCONNECTED:
                        OomaLog.d("Call:: DISCONNECTED");
                        mOomaAudioManager.unsetCurrentAudioStream();

                        // A call that ends while the incoming screen is still showing was never
                        // answered: the missed-call count is refreshed and the activity closes at
                        // once, without the quit delay.
                        if (mCurrentTag.equals(INCOMING_FRAGMENT)) {
                            MissedCallsService.getInstance(getApplicationContext()).refreshMissedCallsCount();
                            finish();
                        } else {
                            setConnectedTimer();
                            // While the transfer success dialog is up, the quit is left to that
                            // dialog's dismiss listener.
                            if (mTransferDialogSuccess == null || !mTransferDialogSuccess.isShowing()) {
                                delayedQuit();
                            }
                        }
                        if (mRTPTimer != null) {
                            mRTPTimer.stop();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Saves the running timer's base into the static field, so a recreated activity continues the
     * count through resetChronometer.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (mIsConnectedTimeOn) {
            sChronometerBase = mChronometer.getBase();
        }

        mDialFeedback.pause();
    }

    /**
     * Releases what onCreate and onStart set up: the audio listener, sensor, window flags, Wi-Fi
     * lock, timers, the receiver and the service binding. Once mService is null, later service
     * calls are skipped.
     */
    @Override
    protected void onDestroy() {
        mOomaAudioManager.removeAudioManagerEventsListener(this);
        unregisterSensor();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        if (mRTPTimer != null) {
            mRTPTimer.stop();
        }

        // Cancelling drops a pending quit task, and the null field makes a later delayedQuit
        // finish directly.
        if (mQuitTimer != null) {
            mQuitTimer.cancel();
            mQuitTimer.purge();
            mQuitTimer = null;
        }

        // The receiver is registered in onStart, so it may not be registered if the activity is
        // destroyed before starting; the exception is caught for that case.
        try {
            unregisterReceiver(mCallStateReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "CallState Receiver is not registered yet", e);
        }

        try {
            unbindService(this.mConnection);
        } catch (Exception e) {
            Log.d(TAG, "unbindService exception:", e);
        }

        mService = null;
        super.onDestroy();
    }

    /**
     * Perform the transfer and show the success dialog. When the dialog is dismissed
     * after the call got disconnected, this activity is finished.
     */
    private void doTransfer() {
        if (mTransferNumber != null && mService != null) {
            OomaLog.v("Call state changed, transfer to: " + mTransferNumber);
            try {
                // Uses the current session's call id, which onConfirm has already put on hold.
                mService.xfer(mCurrentCallSession.getCallId(), mTransferNumber);
                // Done once: later held updates or holds must not transfer the call again.
                mTransferNumber = null;
                mTransferDialogSuccess = DialogUtils.createDialogWithMessage(this, null, getString(R.string.transfer_success),
						getString(R.string.OK_button), null);
				mTransferDialogSuccess.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// States 0 and 6 mean the call is disconnected, as in the disconnect branch.
						// If the call is still up on dismiss, the DISCONNECTED update quits later instead.
						int state = mCurrentCallSession.getCallState();
						if (state == SipCallSession.STATE_DISCONNECTED || state == SipCallSession.STATE_NULL) {
							delayedQuit();
						}
					}
				});
                mTransferDialogSuccess.show();
            } catch (RemoteException e) {
                Log.e(TAG, "Can't adjust volume", e);
            }
        }
    }

    /**
     * Finishes the activity when the quit delay runs out.
     */
    private class QuitTimerTask extends TimerTask {

        @Override
        public void run() {
            finish();
        }

    }

    /**
     * On connect, reads the session for mInitCallId and updates the UI. A STATE_INVALID result is
     * accepted only when no session is known yet, so an earlier valid session is never replaced by
     * an invalid one.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mService = ISipService.Stub.asInterface(binder);
            try {
                // First trying to retrieve call info
                SipCallSession callInfo = mService.getCallInfo(mInitCallId);
                if (mCurrentCallSession == null || callInfo.getCallState() != SipCallSession.STATE_INVALID) {
                    mCurrentCallSession = callInfo;

                    // Update the ui
                    runOnUiThread(new UpdateUIFromCallRunnable());
                }

            } catch (RemoteException e) {
                Log.e(TAG, "Can't get back the call", e);
            }
        }

        // Later service calls are skipped while mService is null.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * {@link android.content.BroadcastReceiver} that listens for call changes
     * from SipService and updates the user interface.
     */
    private BroadcastReceiver mCallStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Does nothing until the service is bound, because the session can only be read
            // through it.
            if (intent.getAction().equals("com.dortevik.office.sip.service.CALL_CHANGED") && mService != null) {
                synchronized (mCallMutex) {
                    try {
                        // First trying to retrieve call info
                        SipCallSession callInfo = mService.getCallInfo(mInitCallId);
                        // Same rule as onServiceConnected: an invalid state replaces only a null
                        // session.
                        if (mCurrentCallSession == null || callInfo.getCallState() != SipCallSession.STATE_INVALID) {
                            mCurrentCallSession = callInfo;

                            // Update the ui
                            runOnUiThread(new UpdateUIFromCallRunnable());
                        }

                    } catch (RemoteException e) {
                        Log.e(TAG, "Can't get back the call", e);
                    }
                }
            }
        }
    };

    /**
     * Tracks whether a show or hide animation of the transfer menu is in progress.
     */
    private Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mIsAnimationShowing = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Do nothing
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mIsAnimationShowing = false;
        }
    };

    /**
     * When the dialpad is open, this only pops it; onBackStackChanged then calls back here, and
     * because the current tag has changed, the menu slides up.
     */
    private void showTransferMenu() {
        if (mCurrentTag.equals(DIALPAD_FRAGMENT)) {
            popBackFragment();
        } else {
            mTransferMenu.bringToFront();
            mTransferMenu.setVisibility(View.VISIBLE);
            mTransferMenu.startAnimation(mBottomUpAnim);
        }
    }

    /**
     * Slides the menu down and deselects the transfer button, so later back-stack changes do not
     * reopen it.
     */
    private void hideTransferMenu() {
        mTransferMenu.startAnimation(mBottomDownAnim);
        mTransferMenu.setVisibility(View.INVISIBLE);
        mTransferButton.setSelected(false);
    }

    /**
     * Hides the menu without animation, used when another screen is about to replace it.
     */
    private void forceHideTransferMenu() {
        mTransferMenu.setVisibility(View.INVISIBLE);
        mTransferButton.setSelected(false);
    }

    /**
     * Asks the user to confirm a transfer to name and number, with both buttons upper-cased in the
     * US locale. Cancelling changes nothing.
     */
    private void showTransferConfirmDialog(String name, final String number) {
        String message = getString(R.string.transfer_confirm);
        String negativeBtn = getString(R.string.dlg_btn_cancel);
        String positiveBtn = getString(R.string.dlg_btn_confirm);

        Dialog dialog = DialogUtils.createDialogWithMessage(this, null, String.format(message, name, number), positiveBtn.toUpperCase(Locale.US), negativeBtn.toUpperCase(Locale.US),
                new DialogUtils.OnDialogClickBtnListener() {
                    @Override
                    public void onConfirm() {
                        // Put the call on hold; the transfer is done once the call is held
                        popBackFragment();
                        // The hold request is sent before the number is stored, and the transfer
                        // runs on a later CONFIRMED update that reports the call as locally held.
                        onHoldCheckedChanged(true);
                        mTransferNumber = number;

                        AnalyticsHelper.trackTransferByNumber(number);
                    }

                    @Override
                    public void onDecline() {
                        // Do nothing
                    }
                });

        dialog.show();
    }

    /**
     * Sends the analytics event for each call state at most once per activity instance, using
     * mAnalyticsFlags keyed by state. The remote number is parsed on every call to classify the
     * call type.
     */
    private void trackAnalyticsSessionEvents(SipCallSession session, int state) {
        SipUri.ParsedSipContactInfos sipInfo = SipUri.parseSipContact(session.getRemoteContact());
        String phoneNumber = sipInfo.userName;
        String callType = AnalyticsHelper.getCallTypeByNumber(phoneNumber);

        switch (state) {
            case SipCallSession.STATE_CALLING:
                if (!mAnalyticsFlags.get(SipCallSession.STATE_CALLING)) {
                    AnalyticsManager.trackScreen("Active Call Outbound");
                    mAnalyticsFlags.put(SipCallSession.STATE_CALLING, true);
                }
                break;
            case SipCallSession.STATE_INCOMING:
            case SipCallSession.STATE_EARLY:
                // Incoming state always counts as ringing, early state only for incoming calls
                if (state == SipCallSession.STATE_INCOMING || session.isIncoming()) {
                    if (!mAnalyticsFlags.get(SipCallSession.STATE_INCOMING)) {
                        AnalyticsManager.trackScreen("Incoming Call In-Call");

                        AnalyticsManager.trackEvent(new Event.Builder()
                                .withCategory("Incoming Call")
                                .withAction("Incoming Call Ringing")
                                .create());

                        mAnalyticsFlags.put(SipCallSession.STATE_INCOMING, true);
                    }
                }
                break;
            case SipCallSession.STATE_CONFIRMED:
                if (!mAnalyticsFlags.get(SipCallSession.STATE_CONFIRMED)) {
                    if (!session.isIncoming()) {
                        AnalyticsManager.trackEvent(new Event.Builder()
                                .withCategory("Outgoing Call Attempt")
                                .withAction("Outgoing Call Connected")
                                .withLabel(callType)
                                .create());
                    } else {
                        AnalyticsManager.trackScreen("Active Call Inbound");
                    }
                    mAnalyticsFlags.put(SipCallSession.STATE_CONFIRMED, true);
                }

                // Unlike the other events here, the hold event is sent on every locally held
                // CONFIRMED update, not just once.
                if (session.isLocalHeld()) {
                    AnalyticsManager.trackEvent(new Event.Builder()
                            .withCategory("Hold")
                            .withAction("Hold")
                            .create());
                }
                break;
            case SipCallSession.STATE_DISCONNECTED:
                if (!mAnalyticsFlags.get(SipCallSession.STATE_DISCONNECTED)) {
                    // For outgoing calls whose number is classified "Invalid", a connected event
                    // with the "Invalid" label is still sent when they end.
                    if (!session.isIncoming() && AnalyticsHelper.getCallTypeByNumber(phoneNumber).equals("Invalid")) {
                        AnalyticsManager.trackEvent(new Event.Builder()
                                .withCategory("Outgoing Call Attempt")
                                .withAction("Outgoing Call Connected")
                                .withLabel("Invalid")
                                .create());
                    }

                    // An incoming call that ends before the user answers or rejects is reported as
                    // having had no user action.
                    if (session.isIncoming() && !mIsCallProcessedByUser) {
                        AnalyticsManager.trackEvent(new Event.Builder()
                                .withCategory("Incoming Call")
                                .withAction("Incoming Call No User Action")
                                .create());
                    }

                    String endCallAction;

                    if (mIsCallEndedByUser) {
                        endCallAction = "Call Ended User";
                    } else {
                        endCallAction = "Call Ended BYE Command";
                    }

                    // Duration runs from the session's connect start to now and is truncated to
                    // whole seconds; for example, 65400 ms gives "65".
                    long callDurationInMillis = SystemClock.elapsedRealtime() - session.getConnectStart();
                    long callDurationInSecs = TimeUnit.MILLISECONDS.toSeconds(callDurationInMillis);

                    Event.Builder callEndedActionBuilder = new Event.Builder();

                    callEndedActionBuilder.withCategory("Call Ended")
                            .withAction(endCallAction)
                            .withValue(String.valueOf(callDurationInSecs));

                    // Only Wi-Fi and mobile networks get a label; other types, and having no
                    // network, send the event without one.
                    if (mTypeOfNetwork != SystemUtils.NO_NETWORK_TYPE) {
                        if (mTypeOfNetwork == ConnectivityManager.TYPE_WIFI) {
                            callEndedActionBuilder.withLabel("Wifi");
                        } else if (mTypeOfNetwork == ConnectivityManager.TYPE_MOBILE) {
                            callEndedActionBuilder.withLabel("Cellular Data");
                        }
                    }

                    AnalyticsManager.trackEvent(callEndedActionBuilder.create());

                    mAnalyticsFlags.put(SipCallSession.STATE_DISCONNECTED, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A newly connected Bluetooth device becomes the audio route and the icon at once.
     */
    @Override
    public void onBluetoothConnected() {
        setAudioBtn(BLUETOOTH);
        setBluetoothSpeaker();
    }

    /**
     * Falls back to the earpiece when the Bluetooth device goes away.
     */
    @Override
    public void onBluetoothDisconnected() {
        setPhoneSpeaker(false);
        setAudioBtn(PHONE);
    }

    @Override
    public void onGSMCallArrived() {
    }

    /**
     * When a GSM call is accepted, the SIP call is put on hold by clicking the hold button, which
     * goes through onClick's state check and sends the Hold analytics event. This happens only if
     * the button is not selected and the call is not already held.
     */
    @Override
    public void onGSMCallAccepted() {
        OomaLog.d("onGSMCallAccepted");

        ImageButton holdButton = (ImageButton) findViewById(R.id.btn_hold);

        if (!holdButton.isSelected() && !isOnHoldState()) {
            OomaLog.d("holding Ooma call");
            holdButton.performClick();
        }
    }

    @Override
    public void onGSMCallEnded() {
        OomaLog.d("onGSMCallEnded(): return to Ooma call");
    }
}
