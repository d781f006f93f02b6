/*
 * Plays a single voicemail: it shows the caller, date and duration, fetches the message audio into
 * the app cache, and plays it on the voice-call stream with a seek bar, a speaker toggle,
 * mark-as-heard, delete and call-back. Turning on the play toggle starts DownloadAsyncTask, which
 * looks up the audio URL and reuses or downloads the cached file. Its result is handed to the
 * MediaPlayer, whose prepared callback calls startPlayback. A Handler and Runnable pair then
 * refreshes the seek bar and time label until playback pauses or completes. The SIP service
 * binding, the shared audio manager's listeners and the saved playback position tie playback to
 * the activity lifecycle.
 */
package com.dortevik.office.api;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dortevik.office.ProximityActivity;
import com.dortevik.office.R;
import com.dortevik.office.analytics.AnalyticsManager;
import com.dortevik.office.analytics.Event;
import com.dortevik.office.audio.OomaAudioManager;
import com.dortevik.office.models.voicemail.VoicemailVisibleData;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.sip.api.ISipService;
import com.dortevik.office.sip.utils.Log;
import com.dortevik.office.utilities.CallUtils;
import com.dortevik.office.utilities.DateUtils;
import com.dortevik.office.utilities.DialogUtils;
import com.dortevik.office.utilities.OomaLog;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Vmplay extends ProximityActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, OomaAudioManager.AudioManagerEventsListener, OomaAudioManager.OomaCallArrivedListener {

	/**
	 * Bundle keys for the playback position and duration in milliseconds, kept across recreation
	 * because a new MediaPlayer starts at zero.
	 */
	private static final String RESTORED_PROGRESS_KEY = "restored_progress";
	private static final String MAX_PROGRESS_KEY = "max_progress";
	private MediaPlayer mMediaPlayer;
	private FileInputStream mMp3FileInputStream;
	private ProgressDialog mDownloadProgressDialog;
	private ProgressDialog mProgressDialog;
	private VoicemailVisibleData mVoicemailData;
	private TextView mTextViewDate;
	private TextView mTextViewDuration;
	private SeekBar mSkbProgress;
	private TextView mTextViewCurrentPlayTime;
	private ToggleButton mTogglePlay;
	private ToggleButton mBtnSpeaker;
	private ImageButton mBtnCallback;
	private ImageButton mBtnDelete;
	private Button mMarkAsHeardOrNew;
	private ISipService mService;
	private OomaAudioManager mOomaAudioManager;
	private Handler mHandler;
	/**
	 * Delay between seek bar refreshes while playing, so the bar and label update about a hundred
	 * times a second.
	 */
	private static final int UPDATE_SEEKBAR_TIMEOUT_MSEC = 10;
	private Runnable mProgressUpdate;
	private static final int HANDLER_MESSAGE_CODE = 1;
	private Resources mRes;
	private DownloadAsyncTask mDownloadTask;
	/**
	 * True until the player has been prepared once; while true, turning on the play toggle starts
	 * a new download instead of resuming.
	 */
	private boolean mIsNeedToGetUrl = true;
	/**
	 * Read by the prepared callback so that audio that finishes preparing while the screen is
	 * paused does not start playing.
	 */
	private boolean mIsActivityPaused = false;

	/**
	 * Position and duration from a saved state that have not been applied yet; zero means nothing
	 * is pending, and startPlayback clears both after seeking.
	 */
	private int mRestoredProgress = 0;
	private int mMaxProgress = 0;

	@Override protected void onSaveInstanceState(Bundle outState) {
		if (mMediaPlayer != null) {
			// A pending restored position wins over the player's own position, because after a
			// second recreation before playback the new player would report 0 and lose it.
			outState.putInt(RESTORED_PROGRESS_KEY, mRestoredProgress != 0 ? mRestoredProgress : mMediaPlayer.getCurrentPosition());
			outState.putInt(MAX_PROGRESS_KEY, mMaxProgress != 0 ? mMaxProgress : mMediaPlayer.getDuration());
		}
		super.onSaveInstanceState(outState);
	}

	@Override protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		mRestoredProgress = savedInstanceState.getInt(RESTORED_PROGRESS_KEY);
		mMaxProgress = savedInstanceState.getInt(MAX_PROGRESS_KEY);

		// The seek bar is restored only when both values are non-zero; onRestoreInstanceState runs
		// after onCreate, so the views already exist.
		if (mMaxProgress != 0 && mRestoredProgress != 0) {
			mSkbProgress.setMax(mMaxProgress);
			mSkbProgress.setProgress(mRestoredProgress);
			// DateFormat with "mm:ss" treats the milliseconds as a time, so 65000 shows as 01:05.
			mTextViewCurrentPlayTime.setText(DateFormat.format("mm:ss", mRestoredProgress));
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Binding is asynchronous, so mService stays null until onServiceConnected runs and becomes
	 * null again if the service goes away.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			mService = ISipService.Stub.asInterface(localBinder);
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	private void connectService() {
		// The intent is made explicit by setting this app's own package, so only the app's own SIP
		// service is bound.
		Intent sipService = new Intent("com.dortevik.office.sip.service.SipService").setPackage(getPackageName());
		bindService(sipService, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an access token the user is sent to the splash screen and this activity finishes
		// before any view or player is set up.
		if (!hasAccessToken()) {
			startOomaSplash(savedInstanceState);
			finish();
			return;
		} else {
			// Volume keys control the voice-call stream, the same stream the MediaPlayer is given
			// in initMediaPlayer.
			setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			setContentView(R.layout.vmplayer);

			connectService();

			mRes = getResources();
			// The caller must pass the voicemail as a parcelable under "voicemail_data"; every UI
			// and network step below reads from it.
			mVoicemailData = getIntent().getExtras().getParcelable("voicemail_data");
			mOomaAudioManager = OomaAudioManager.getInstance();

			// The player is created before the UI, but nothing plays until the user turns on the
			// play toggle.
			initMediaPlayer();
			initVoicemailUI();
		}
	}

	@Override protected void onStart() {
		// Listeners are added on each start and removed in onStop, unless the proximity flag keeps
		// them registered.
		mOomaAudioManager.initWithContext(this);
		mOomaAudioManager.addAudioManagerEventsListener(this);
		mOomaAudioManager.addOomaCallArrivedListener(this);
		AnalyticsManager.trackScreen("Voicemail Detail");
		AnalyticsManager.trackEvent(new Event.Builder().withCategory("Voicemail").withAction("Open Voicemail").create());
		super.onStart();
	}

	@Override protected void onStop() {
		// While the proximity sensor is active the listeners are kept, so incoming-call and
		// Bluetooth events still reach this screen after it is stopped.
		if (!mIsProximityActive) {
			mOomaAudioManager.removeAudioManagerEventsListener(this);
			mOomaAudioManager.removeOomaCallArrivedListener();
		}
		super.onStop();
	}

	@Override public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	private String formatDate(Date incomingDate) {
		return DateUtils.getInstance().getDateFormatVmPlay().format(incomingDate);
	}

	private void initVoicemailUI() {
		// The horizontal dialog shows download percent and replaces the spinner on the first
		// progress update; cancelling it cancels the download and closes the screen.
		mDownloadProgressDialog = createProgressDialogWithOptions(null, mRes.getString(R.string.downloading_file), ProgressDialog.STYLE_HORIZONTAL,
			new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
						mDownloadTask.cancel(false);
						Toast.makeText(getApplicationContext(), mRes.getString(R.string.download_cancelled), Toast.LENGTH_LONG).show();
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			}
			,
			true
		);

		TextView numberView = (TextView) findViewById(R.id.vm_caller_number);
		numberView.setText(mVoicemailData.getName());

		mTextViewDate = (TextView) findViewById(R.id.vm_time_sent);
		mTextViewDate.setText(formatDate(mVoicemailData.getTimeSentForVmPlay()));

		mTextViewDuration = (TextView) findViewById(R.id.vm_total_duration);
		mTextViewDuration.setText(mVoicemailData.getTotalDuration());
		mTextViewCurrentPlayTime = (TextView) findViewById(R.id.vm_current_play_time);
		mTextViewCurrentPlayTime.setText("00:00");
		ImageView photoView = (ImageView) findViewById(R.id.vmplay_contact_photo_img);
		String lookupKey = mVoicemailData.getLookupKey();
		// A contact photo is loaded only when a lookup key exists; otherwise the layout's own
		// image stays.
		if (!TextUtils.isEmpty(lookupKey)) {
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
			Picasso.with(this).load(uri).into(photoView);
		}

		mBtnCallback = (ImageButton) findViewById(R.id.vmcallback);
		mBtnDelete = (ImageButton) findViewById(R.id.vmdelete);
		mBtnSpeaker = (ToggleButton) findViewById(R.id.vmspeaker);
		mTogglePlay = (ToggleButton) findViewById(R.id.playandpause);
		mTogglePlay.setOnCheckedChangeListener(this);
		mSkbProgress = (SeekBar) findViewById(R.id.skbProgress);
		mSkbProgress.setProgress(0);
		// The seek bar is only a progress display here: it is disabled and gets no change
		// listener.
		mSkbProgress.setEnabled(false);

		mBtnSpeaker.setOnCheckedChangeListener(this);
		// The speaker starts off; startPlayback reads this state when it asks the audio manager
		// for the voicemail stream.
		mBtnSpeaker.setChecked(false);
		mBtnCallback.setOnClickListener(this);
		mBtnDelete.setOnClickListener(this);

		mMarkAsHeardOrNew = (Button) findViewById(R.id.btn_mark_as_heard);
		mMarkAsHeardOrNew.setOnClickListener(this);
		// The button's label carries the read state: onClick and startPlayback compare it with the
		// mark_as_heard string to decide which way to mark.
		if (mVoicemailData.getIsNew()) {
			mMarkAsHeardOrNew.setText(mRes.getString(R.string.mark_as_heard));
		} else {
			mMarkAsHeardOrNew.setText(mRes.getString(R.string.mark_as_new));
		}
	}

	private void initMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		// Playback uses the voice-call stream to match the volume stream set in onCreate and
		// onResume.
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Once prepared, the file is loaded for good, so later toggles resume through
				// startPlayback and never download again.
				mIsNeedToGetUrl = false;

				if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
					mDownloadProgressDialog.dismiss();
				}
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// A screen paused while the file was loading only shows the toggle as off, and the
				// user must press play again.
				if (!mIsActivityPaused) {
					startPlayback();
				} else {
					mTogglePlay.setChecked(false);
				}
			}
		});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override public void onCompletion(MediaPlayer mediaPlayer) {
				// Completion tears down the progress handler so the next start builds a new one,
				// which sets the seek bar maximum again and repeats the mark-as-heard check.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if (mHandler != null) {
					mHandler.removeCallbacks(mProgressUpdate);
					mHandler = null;
				}
				mTogglePlay.setChecked(false);
				mSkbProgress.setProgress(0);
				// The player is sent back to the start so that pressing play again replays from 0
				// instead of stopping at the end.
				mMediaPlayer.seekTo(0);
				mTextViewCurrentPlayTime.setText("00:00");
			}
		});
	}

	@Override protected void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		if (mDownloadProgressDialog != null && mDownloadProgressDialog.isShowing()) {
			mDownloadProgressDialog.dismiss();
			mDownloadProgressDialog = null;
		}
		// A running download ends with the screen; its progress updates then leave the dialogs alone.
		if (mDownloadTask != null) {
			mDownloadTask.cancel(false);
		}
		// Stopping the refresh runnable before release keeps it from calling a released player.
		if (mHandler != null) {
			mHandler.removeCallbacks(mProgressUpdate);
			mHandler = null;
		}

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}

		// The stream was opened by DownloadAsyncTask and handed to the player by file descriptor,
		// so it is closed only after the player is released.
		try {
			if (mMp3FileInputStream != null) {
				mMp3FileInputStream.close();
			}
		} catch (IOException e) {
			OomaLog.e("Failed to close input stream");
			e.printStackTrace();
		}

		// Unbinding is wrapped because an exception here must not stop super.onDestroy.
		try {
			unbindService(mConnection);
		} catch (Exception e) {
			OomaLog.e("Failed to unbind service from Vmplay");
		}

		super.onDestroy();
	}

	@Override protected void onResume() {
		mIsActivityPaused = false;
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		if (mVoicemailData != null) {
			// The sent date is formatted again on each resume.
			mTextViewDate.setText(formatDate(mVoicemailData.getTimeSentForVmPlay()));
		}
		CallUtils.showDialogIfNeeded(this, mService);
		super.onResume();
	}

	@Override public void onPause() {
		mIsActivityPaused = true;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// With the proximity sensor active the screen may be off against the ear, so playback and
		// the audio stream are left running.
		if (!mIsProximityActive) {
			unregisterSensor();
			if ((mMediaPlayer != null) && (mMediaPlayer.isPlaying())) {
				mMediaPlayer.pause();
				mTogglePlay.setChecked(false);
			}
			if (mOomaAudioManager != null) {
				mOomaAudioManager.unsetCurrentAudioStream();
			}
		}
		super.onPause();
	}

	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
			case R.id.btn_mark_as_heard:
				// True when the voicemail is still new, so the task marks it heard; otherwise it
				// marks it new again.
				boolean isMarkAsHeard = mMarkAsHeardOrNew.getText().equals(mRes.getString(R.string.mark_as_heard));
				new MarkAsReadTask().execute(isMarkAsHeard);
				break;
			case R.id.vmdelete:
				// Delete single voice message
				new AsyncTask<String, String, String>() {
					@Override protected void onPreExecute() {
						showProgressDialog(R.string.deleting, R.string.please_wait);
					}

					// A null return means success; any exception from the API becomes the failure
					// message shown in onPostExecute.
					@Override protected String doInBackground(String... params) {
						String error = null;
						try {
							OomaOfficeAPI.getInstance().deleteVoicemail(mVoicemailData.getMsgId());
						} catch (Exception e) {
							e.printStackTrace();
							error = mRes.getString(R.string.failed_to_delete_vm);
						}
						return error;
					}

					@Override protected void onPostExecute(String result) {
						dismissProgressDialog();
						if (!TextUtils.isEmpty(result)) {
							Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
							setResult(RESULT_CANCELED);
						} else {
							Toast.makeText(getApplicationContext(), mRes.getString(R.string.vm_deleted), Toast.LENGTH_LONG).show();
							setResult(RESULT_OK);
							// Track deleting single voicemail only when delete is successful
							AnalyticsManager.trackEvent(new Event.Builder().withCategory("Voicemail").withAction("Delete Voicemail").create());
						}
						// The screen closes on both outcomes; RESULT_OK after a delete tells the
						// caller the list changed.
						finish();
					}
				}.execute();
				break;
			case R.id.vmcallback:
				// Call-back is refused with a dialog when the account's device does not allow
				// outbound calls.
				if (!AccountService.getInstance().getMobile().getDevice().isOutboundEnabled()) {
					DialogUtils.showInvalidCallingModeDialog(this);
					return;
				}
				String callerNumber = mVoicemailData.getNumber();

				// Numbers equal to either of these literal values get the anonymous-call dialog
				// instead of a call.
				if ("0000000000".equals(callerNumber) || "Restricted".equals(callerNumber)) {
					DialogUtils.createDialogWithMessage(Vmplay.this, null, getString(R.string.anonymous_call),
						getString(R.string.OK_button),
						null).show();
					return;
				}

				try {
					// A missing binding is requested again here, but binding completes later, so
					// mService may still be null when makeCall runs just after.
					if (mService == null) {
						connectService();
					}
					AnalyticsManager.trackEvent(new Event.Builder().withCategory("Outgoing Call Attempt")
							.withAction("Call from Voicemail Attempt")
							.create()
					);
					CallUtils.makeCall(Vmplay.this, mService, mVoicemailData.getNumber());
				} catch (Exception ex) {
					Log.e("make call from vmplay", "Unable to make the call", ex);
					Toast.makeText(getApplicationContext(), getString(R.string.unable_make_call), Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		switch (id) {
			case R.id.playandpause:
				if (isChecked) {
					// The first press downloads and prepares; playback then starts from the
					// prepared callback, not from this handler.
					if (mVoicemailData != null && mIsNeedToGetUrl) {
						mDownloadTask = new DownloadAsyncTask(mVoicemailData.getMsgUrl());
						mDownloadTask.execute();
					} else if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
						startPlayback();
					}
				} else {
					// Unchecking happens both from the user and from code such as onGSMCallArrived
					// and onCompletion; pausing, dropping the screen-on flag and releasing the
					// audio stream all happen here.
					unregisterSensor();
					if (mMediaPlayer != null && mOomaAudioManager != null) {
						if (mMediaPlayer.isPlaying()) {
							mMediaPlayer.pause();
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
						mOomaAudioManager.unsetCurrentAudioStream();
					}
				}
				break;
			case R.id.vmspeaker:
				if (isChecked) {
					// Speaker and Bluetooth are kept exclusive: speaker on stops Bluetooth, and
					// speaker off brings Bluetooth back only while audio is playing.
					if (mOomaAudioManager.isBluetoothOn()) {
						mOomaAudioManager.stopBluetooth();
					}
				} else {
					if (mOomaAudioManager.isBluetoothOn() && mMediaPlayer.isPlaying()) {
						mOomaAudioManager.startBluetooth();
					}
				}
				// Routing changes only while playing; when stopped, the toggle state takes effect
				// at the next startPlayback.
				if (mMediaPlayer.isPlaying()) {
					mOomaAudioManager.setSpeaker(isChecked);
				}
				break;
		}
	}

	/**
	 * Starts or resumes playback only after the audio manager grants the voicemail stream; if it
	 * refuses, the play toggle is reset to off. The handler and runnable are built once per
	 * playback run, with mHandler null marking a new run, which is also when a new voicemail is
	 * marked heard. The runnable sets the seek bar from the player position and posts that
	 * position to the handler, which formats the label. It reposts itself every
	 * UPDATE_SEEKBAR_TIMEOUT_MSEC only while the player is playing, so pausing ends the loop and
	 * each start must call run again.
	 */
	@SuppressLint("HandlerLeak")
	private void startPlayback() {
		if (mOomaAudioManager != null && mMediaPlayer != null) {
			AnalyticsManager.trackEvent(new Event.Builder().withCategory("Voicemail").withAction("Play Voicemail").create());
			if (mOomaAudioManager.setAudioStream(OomaAudioManager.STREAM_VOICEMAIL, null, mBtnSpeaker.isChecked())) {
				if (mHandler == null) {
					if (mMarkAsHeardOrNew.getText().equals(mRes.getString(R.string.mark_as_heard))) {
						new MarkAsReadTask().execute(true);
					}
					// The seek bar works in milliseconds, so its maximum is the player's duration
					// and each progress value is the current position.
					mSkbProgress.setMax(mMediaPlayer.getDuration());
					mHandler = new Handler() {
						@Override public void handleMessage(Message msg) {
							switch(msg.what) {
								case HANDLER_MESSAGE_CODE:
									// For arg1 = 125000 ms: minutes is 2, total seconds is 125,
									// and 125 - 120 leaves 5, so the label reads "02:05".
									long minutes = TimeUnit.MILLISECONDS.toMinutes(msg.arg1);
									long seconds = TimeUnit.MILLISECONDS.toSeconds(msg.arg1);
									mTextViewCurrentPlayTime.setText(String.format("%02d:%02d", minutes, seconds - TimeUnit.MINUTES.toSeconds(minutes)));
									break;
								default:
									// do nothing
									break;
							}
						}
					};

					mProgressUpdate = new Runnable() {
						public void run() {
							if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
								int currentPosition = mMediaPlayer.getCurrentPosition();
								mSkbProgress.setProgress(currentPosition);
								Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_CODE, currentPosition, 0);
								mHandler.sendMessage(msg); // Update text view here!
								mHandler.postDelayed(this, UPDATE_SEEKBAR_TIMEOUT_MSEC);
							}
						}
					};
				}
				// If proximity will be used
				registerSensor();

				try {
					// A position saved before recreation is applied once, on the first start after
					// it, then cleared so later starts resume from where the player is.
					if (mRestoredProgress != 0) {
						mMediaPlayer.seekTo(mRestoredProgress);
						//clear saved restore state variables for handling next re-start
						mRestoredProgress = mMaxProgress = 0;
					}
					mMediaPlayer.start();
					mProgressUpdate.run();
				} catch (IllegalStateException e) {
					return;
				}
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				OomaLog.e("Vmplay:: Failed to requestAudioFocus");
				mTogglePlay.setChecked(false);
			}
		}
	}

	@Override public void onBluetoothConnected() {
		// Unchecking the speaker fires onCheckedChanged, which itself restarts Bluetooth if audio
		// is playing, so only the other branch starts it directly.
		if (mBtnSpeaker.isChecked()) {
			mBtnSpeaker.setChecked(false);
		} else {
			mOomaAudioManager.startBluetooth();
		}
	}

	@Override public void onBluetoothDisconnected() {
		mOomaAudioManager.stopBluetooth();
	}

	@Override public void onOomaCallArrived() {
		// Only the proximity case is handled here; it drops the listeners and the sensor and
		// pauses playback.
		if (mIsProximityActive) {
			OomaLog.v("Proximity is active - off proximity and pause playback");
			mOomaAudioManager.removeOomaCallArrivedListener();
			mOomaAudioManager.removeAudioManagerEventsListener(this);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			unregisterSensor();
			// stop play
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					mTogglePlay.setChecked(false);
				}
			}
		}
	}

	@Override public void onGSMCallArrived() {
		// Unchecking the play toggle runs the same pause path as a user tap.
		mTogglePlay.setChecked(false);
	}

	@Override public void onGSMCallAccepted() {
		//do nothing
	}

	@Override public void onGSMCallEnded() {
		//do nothing
	}

	private class MarkAsReadTask extends AsyncTask<Boolean, Void, String> {
		/**
		 * Set from the argument inside doInBackground and read in onPostExecute to choose the
		 * message and the new button label.
		 */
		boolean isSettingToRead = false;

		@Override protected String doInBackground(Boolean... params) {
			String error = null;
			try {
				isSettingToRead = params[0];
				OomaOfficeAPI.getInstance().markAsRead(mVoicemailData.getMsgId(), isSettingToRead);
				// The in-memory voicemail changes only after the server call succeeds, so a
				// failure leaves it unchanged.
				mVoicemailData.setIsNew(!isSettingToRead);
			} catch (Exception e) {
				e.printStackTrace();
				error = isSettingToRead ? mRes.getString(R.string.mark_as_heard_failed) : mRes.getString(R.string.mark_as_new_failed);
			}
			return error;
		}

		@Override protected void onPostExecute(String result) {
			if (!TextUtils.isEmpty(result)) {
				Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
			} else if (isSettingToRead) {
				Toast.makeText(getApplicationContext(), mRes.getString(R.string.mark_as_heard_success), Toast.LENGTH_LONG).show();
				// After a success the label flips, so the next tap sends the opposite state.
				mMarkAsHeardOrNew.setText(mRes.getString(R.string.mark_as_new));
			} else {
				Toast.makeText(getApplicationContext(), mRes.getString(R.string.mark_as_new_success), Toast.LENGTH_LONG).show();
				mMarkAsHeardOrNew.setText(mRes.getString(R.string.mark_as_heard));
			}
		}
	}

	/**
	 * Finds the voicemail's audio URL through the office API and makes sure the file is in the app
	 * cache, then opens it into mMp3FileInputStream. A null result means success and leads
	 * onPostExecute to prepare the player; a non-null string is a failure message.
	 */
	class DownloadAsyncTask extends AsyncTask<Void, Integer, String> {
		private String mUrl;
		String filePath = null;

		public DownloadAsyncTask(String url) {
			mUrl = url;
		}

		@Override protected void onPreExecute() {
			mProgressDialog = createProgressDialogWithOptions(mRes.getString(R.string.processsing), mRes.getString(R.string.please_wait),
				ProgressDialog.STYLE_SPINNER, new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						// Same cancel handling as the download dialog, so the spinner shown before
						// any progress can also abort the load.
						if (mDownloadTask != null && !mDownloadTask.isCancelled()) {
							mDownloadTask.cancel(false);
							Toast.makeText(getApplicationContext(), mRes.getString(R.string.download_cancelled), Toast.LENGTH_LONG).show();
							setResult(RESULT_CANCELED);
							finish();
						}
					}
				}
				, true
			);
			mProgressDialog.show();
		}

		@Override protected String doInBackground(Void... voids) {
			String result = null;
			boolean isNeedToDownload = false;
			com.dortevik.office.models.voicemail.Message message = null;

			try {
				// Any API exception leaves message null, which is then reported as a missing URL.
				message = OomaOfficeAPI.getInstance().getVoicemailMp3(mUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}

			String mp3Url = null;
			if (message != null) {
				mp3Url = message.getUrl();
			}

			if (TextUtils.isEmpty(mp3Url)) {
				result = mRes.getString(R.string.failed_to_get_vm_url);
			} else {
				// The cache file name is the URL's last path segment, so for a URL ending in
				// "/abc/msg42.mp3" the file is cacheDir + "/msg42.mp3"; the same URL therefore
				// reuses the cached file.
				filePath = getCacheDir() + "/" + mp3Url.substring(mp3Url.lastIndexOf('/') + 1);

				try {
					// An existing cached file is opened and used as it is, which is why an
					// incomplete download must never be left on disk.
					mMp3FileInputStream = new FileInputStream(filePath);
				} catch (FileNotFoundException e) {
					isNeedToDownload = true;
				}
				if (isNeedToDownload) {
					File newFile = new File(filePath);
					OomaLog.v("Path to file: " + filePath);
					InputStream input = null;
					FileOutputStream output = null;
					try {
						OomaLog.v("URL to download VM: " + mp3Url);
						URL url = new URL(mp3Url);
						URLConnection conexion = url.openConnection();
						conexion.connect();
						// this will be useful so that you can show a tipical 0-100% progress bar
						int lengthOfFile = conexion.getContentLength();
						OomaLog.v("Length of file: " + lengthOfFile + " bytes");

						input = new BufferedInputStream(url.openStream());
						output = new FileOutputStream(newFile);

						byte data[] = new byte[1024];
						long total = 0;
						int count;
						while ((count = input.read(data)) != -1) {
							// cancel(false) does not interrupt the thread, so the loop checks each
							// 1024-byte chunk and stops early.
							if (isCancelled()) {
								break;
							}

							total += count;
							// publishing the progress, only when the total length is known
							if (lengthOfFile > 0) {
								// Percent is computed in long to avoid overflow: 51200 bytes of
								// 204800 gives 25.
								publishProgress((int)(total * 100 / lengthOfFile));
							}
							output.write(data, 0, count);
						}

						output.flush();
						output.close();
						input.close();
						if (isCancelled()) {
							// A cancelled download leaves a partial file, which is deleted so a
							// later open of the cache cannot pick it up.
							newFile.delete();
							return null;
						}
						mMp3FileInputStream = new FileInputStream(filePath);
					} catch (Exception e) {
						try {
							if (output != null) {
								output.close();
							}
							if (input != null) {
								input.close();
							}
						} catch (IOException clse) {
							OomaLog.e("Failed to close download streams");
						}
						// Any failure during download deletes the file for the same reason, closes
						// whatever was opened and returns the download-failed message.
						newFile.delete();
						if (mMp3FileInputStream != null) {
							try {
								mMp3FileInputStream.close();
							} catch (IOException clse) {
								OomaLog.e("Failed to close input stream");
								clse.printStackTrace();
							}
						}
						OomaLog.e(("Failed to download VM file") + e.getMessage());
						result = mRes.getString(R.string.failed_to_download_vm);

					}
				}
			}
			return result;
		}

		@Override protected void onProgressUpdate(Integer... values) {
			// Progress can still arrive after cancel; once cancelled, the dialogs are left alone.
			if (isCancelled()) {
				return;
			}
			// The first progress update swaps the spinner for the percent dialog; a file served
			// from the cache publishes no progress, so the spinner stays until the player is
			// prepared.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mDownloadProgressDialog.setProgress(values[0]);
			mDownloadProgressDialog.show();
			super.onProgressUpdate(values);
		}

		/** A cancelled task never hands its stream to the player, so the stream is closed here. */
		@Override protected void onCancelled(String result) {
			try {
				if (mMp3FileInputStream != null) {
					mMp3FileInputStream.close();
				}
			} catch (IOException e) {
				OomaLog.e("Failed to close input stream");
			}
		}

		@Override protected void onPostExecute(String result) {
			// A cancelled task gets onCancelled instead of this, so the check only guards against
			// an unusual call.
			if (!isCancelled()) {
				if (!TextUtils.isEmpty(result)) {
					Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
					setResult(RESULT_CANCELED);
					finish();
				} else {
					boolean isPreparing = false;
					try {
						if (mMp3FileInputStream != null) {
							// The player reads through the stream's file descriptor, which is why
							// the stream stays open until onDestroy.
							mMediaPlayer.setDataSource(mMp3FileInputStream.getFD());
							// Preparation runs asynchronously; the prepared callback in
							// initMediaPlayer dismisses the dialogs and starts playback.
							mMediaPlayer.prepareAsync();
							isPreparing = true;
						} else {
							OomaLog.e("File input stream is null!!!");
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A player that cannot take the file ends the screen like a failed download.
					if (!isPreparing) {
						Toast.makeText(getApplicationContext(), mRes.getString(R.string.failed_to_download_vm), Toast.LENGTH_LONG).show();
						setResult(RESULT_CANCELED);
						finish();
					}
				}
			}
		}
	}
}
