/*
 * Runs the in-call screen of a SIP client. It binds to SipService and keeps a snapshot of the
 * service's calls in callsInfo, redrawing a grid of InCallCard views from it whenever the service
 * broadcasts a call, media or SAS change. Button clicks, dialer keys, hardware keys, the lock
 * overlay and card triggers all become calls on the bound ISipService, such as hangup, answer,
 * hold, sendDtmf, volume and audio routing. When the chosen call reaches state 0 or 6, or no
 * ongoing call is left, delayedQuit hides the controls and finishes the activity after a short
 * delay. A CallProximityManager asks shouldActivateProximity whether the screen may be blanked,
 * and preference flags plus static fields of InCallCard, UAStateReceiver and HomeSIP carry call
 * state to and from other screens.
 */
package com.galveto.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galveto.app.R;
import com.galveto.app.api.ISipService;
import com.galveto.app.api.MediaState;
import com.galveto.app.api.SipCallSession;
import com.galveto.app.api.SipUri;
import com.galveto.app.pjsip.UAStateReceiver;
import com.galveto.app.service.SipService;
import com.galveto.app.ui.incall.CallProximityManager;
import com.galveto.app.ui.incall.IOnCallActionTrigger;
import com.galveto.app.ui.incall.InCallCard;
import com.galveto.app.ui.incall.InCallInfoGrid;
import com.galveto.app.ui.incall.InCallMediaControl;
import com.galveto.app.utils.CallsUtils;
import com.galveto.app.utils.DialingFeedback;
import com.galveto.app.utils.Log;
import com.galveto.app.utils.PreferencesProviderWrapper;
import com.galveto.app.utils.Theme;
import com.galveto.app.widgets.IOnLeftRightChoice;
import com.galveto.app.widgets.ScreenLocker;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each InCallCard reports its actions to onTrigger through IOnCallActionTrigger, and the lock
 * overlay reports its two choices to onLeftRightChoice. ProximityDirector lets the proximity
 * manager ask this screen whether to blank and tell it when tracking changes.
 */
public class InCallActivity22 extends Activity implements
		IOnCallActionTrigger, IOnLeftRightChoice,
		CallProximityManager.ProximityDirector {
	private static final String THIS_FILE = "InCallActivity";
	private PreferencesProviderWrapper prefsWrapper;

	/**
	 * Created in onCreate, then cancelled and set to null in onDestroy; delayedQuit finishes at
	 * once when it finds this null.
	 */
	private Timer quitTimer;

	private PowerManager powerManager;
	/**
	 * Created once per instance in onStart and used to disable the keyguard only while the device
	 * is locked; onStop re-enables it.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Holds the last media state taken from a MEDIA_CHANGED broadcast that differed from the one
	 * before. It stays null until then, and both proximity callbacks treat null as a state in
	 * which any speaker change is allowed.
	 */
	private MediaState lastMediaState;
	private NotificationManager notificationManager;
	private AlertDialog infoDialog;

	Button tgb_endcall;
	Button btn_endcall;
	Button btn_dialpad;

	/**
	 * Assigned only in CallsAdapter.getView, to the session of the card drawn last. The end
	 * buttons, the Answer button and the dialer keys all act on this call, so it is null until the
	 * grid has drawn a card.
	 */
	SipCallSession mysipSession;
	/**
	 * Static so other classes can reach these views without an instance; each onCreate overwrites
	 * them with the views of the newest instance.
	 */
	public static TextView txt_callstatus;
	public static TextView txt_callnumber;
	public static TextView txt_signal_strength;
	public static Chronometer elapsedTimer;
	public static ImageView photo;

	public static Button tg_bluetooth;
	public static Button tg_speaker;
	public static Button tg_mute;
	Button btn_settings;

	public static Button tg_keypad;
	LinearLayout ll_dtmfdialer;
	LinearLayout ll_end_hide;
	LinearLayout ll_sp_vol;

	private CallsAdapter activeCallsAdapter;

	private InCallInfoGrid activeCallsGrid;

	boolean call_disconnected = false;

	// Timer for proximity and locker
	private CallProximityManager proximityManager;
	private ISipService service;
	private static final int QUIT_DELAY = 2000;

	/**
	 * Guards the callsInfo reference for the UI runnable, the adapter and the CALL_CHANGED
	 * handler. Java monitors are reentrant, so hasNoMoreActiveCall can lock it again while
	 * getCount or getItem already holds it.
	 */
	private Object callMutex = new Object();
	/**
	 * Starts as a one-element array holding the intent's call_info. It is replaced by getCalls on
	 * connect and on each CALL_CHANGED, and it becomes null when the service disconnects.
	 */
	private SipCallSession[] callsInfo = null;

	// Feedback to user
	private DialingFeedback dialFeedback;

	/**
	 * Read once in onCreate. When true, proximity tracking switches the speakerphone off and on,
	 * and shouldActivateProximity allows blanking even while the speaker is on.
	 */
	private boolean useAutoDetectSpeaker = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(THIS_FILE, "Create in call");
		setContentView(R.layout.in_call_main);

		notificationManager = (NotificationManager) getApplicationContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// We recuperate callInfo from intent
		SipCallSession initialSession = getIntent().getParcelableExtra(
				"call_info");

		// Wraps the intent's session in an array so the grid has a card to draw before the service
		// binds.
		synchronized (callMutex) {
			callsInfo = new SipCallSession[1];
			callsInfo[0] = initialSession;
		}

		// Binding is asynchronous, so service stays null until onServiceConnected; every handler
		// below checks it before making a call.
		bindService(new Intent(this, SipService.class), connection,
				Context.BIND_AUTO_CREATE);
		prefsWrapper = new PreferencesProviderWrapper(this);

		// Asks for key events to come to this activity even when no view has focus, so onKeyDown
		// and onKeyUp see the volume and call keys.
		takeKeyEvents(true);

		activeCallsGrid = findViewById(R.id.activeCallsGrid);
		ll_dtmfdialer = findViewById(R.id.activeCallDTMF_layout);
		ll_end_hide = findViewById(R.id.end_call_bar);
		tg_speaker = findViewById(R.id.tgb_speakerButton);
		tg_mute = findViewById(R.id.tgb_mutebutton);
		tg_bluetooth = findViewById(R.id.tgb_bluetoothButton);
		tg_keypad = findViewById(R.id.tgb_keypadButton);
		tgb_endcall = findViewById(R.id.tgb_endButton);
		btn_endcall = findViewById(R.id.endButton);
		btn_dialpad = findViewById(R.id.dialpadButton2);
		txt_callstatus = findViewById(R.id.callstatus);
		txt_callnumber = findViewById(R.id.callnumber);
		elapsedTimer = findViewById(R.id.elapsedTime);
		txt_signal_strength = findViewById(R.id.signalstrength);

		btn_settings = findViewById(R.id.btn_settings);
		photo = findViewById(R.id.contact_photo);
		ll_sp_vol = findViewById(R.id.ll_sp_vol);
		tg_speaker.setText("");
		tg_mute.setText("");
		tg_keypad.setText("");
		btn_settings.setText("");
		btn_dialpad.setVisibility(View.GONE);
		tg_bluetooth.setText("");
		btn_endcall.setText("");

		btn_settings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				btn_settings.setClickable(false);
				btn_settings.setText("");
				Intent i = new Intent(InCallActivity22.this,
						InCallMediaControl.class);
				startActivity(i);

			}
		});
		// Devices below Honeycomb (API 11) get the above10 drawable set and later ones get the
		// standard set; each toggle below makes the same choice for its pressed and normal looks.
		int currentapiVersion = getAPILevel();
		if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB) {
			tg_speaker.setBackgroundResource(R.drawable.calling_speakerabove10);
			tg_mute.setBackgroundResource(R.drawable.calling_muteabove10);
			tg_keypad
					.setBackgroundResource(R.drawable.calling_keypadabove10);
			btn_settings
					.setBackgroundResource(R.drawable.calling_settingsabove10);
			tg_bluetooth.setBackgroundResource(R.drawable.incall_btnsabove10);
		} else {
			tg_speaker.setBackgroundResource(R.drawable.calling_speaker);
			tg_mute.setBackgroundResource(R.drawable.calling_mute);
			tg_keypad.setBackgroundResource(R.drawable.calling_keypad);
			btn_settings.setBackgroundResource(R.drawable.calling_settings);
			tg_bluetooth.setBackgroundResource(R.drawable.incall_btns);
		}
		// The speaker preference, not the AudioManager, holds this toggle's state. When it is
		// false, the click sets MODE_IN_CALL, turns the speakerphone on and stores true; otherwise
		// it turns the speakerphone off and stores false. UpdateUIFromCallRunnable resets the
		// preference to false when a call ends, so the next call starts with the speaker off.
		tg_speaker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!prefsWrapper.getPreferenceBooleanValue("speaker", false)) {
					tg_speaker
							.setText("");
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setSpeakerphoneOn(true);
					prefsWrapper.setPreferenceBooleanValue("speaker", true);
					if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB) {
						tg_speaker
								.setBackgroundResource(R.drawable.incall_pressedabove10);
					} else {
						tg_speaker
								.setBackgroundResource(R.drawable.incall_pressed);
					}

				} else {
					tg_speaker
							.setText("");
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager.setMode(AudioManager.MODE_IN_CALL);
					audioManager.setSpeakerphoneOn(false);
					if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB) {
						tg_speaker
								.setBackgroundResource(R.drawable.incall_normalabove10);
					} else {
						tg_speaker
								.setBackgroundResource(R.drawable.incall_normal);
					}
					prefsWrapper.setPreferenceBooleanValue("speaker", false);
				}
			}
		});
		// The bluetooth preference picks the direction, and the service is then asked to switch
		// Bluetooth on or off. While the service is unbound, only the label changes.
		tg_bluetooth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!prefsWrapper.getPreferenceBooleanValue("bluetooth", false)) {

					tg_bluetooth
							.setText("");

					if (service != null) {
						try {
							service.setBluetoothOn(true);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}

				} else {

					tg_bluetooth
							.setText("");

					if (service != null) {
						try {
							service.setBluetoothOn(false);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		// The microphone preference holds the mute state. Each click flips it, asks the service to
		// mute or unmute, and swaps the button background between the pressed and normal
		// drawables. The preference is stored even when the service is unbound.
		tg_mute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!prefsWrapper.getPreferenceBooleanValue("microphone", false)) {

					tg_mute.setText("");

					if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB) {
						tg_mute.setBackgroundResource(R.drawable.addcontact_pressedabove10);
					} else {
						tg_mute.setBackgroundResource(R.drawable.addcontact_pressed);
					}

					if (service != null) {
						try {
							service.setMicrophoneMute(true);
						} catch (RemoteException e) {

							e.printStackTrace();
						}
					}
					Drawable drawable_icon_down = getResources().getDrawable(
							R.drawable.mute_icon_pressed);
					tg_mute.setCompoundDrawablesWithIntrinsicBounds(null,
							drawable_icon_down, null, null);
					prefsWrapper.setPreferenceBooleanValue("microphone", true);

				} else {

					tg_mute.setText("");

					if (currentapiVersion < Build.VERSION_CODES.HONEYCOMB) {
						tg_mute.setBackgroundResource(R.drawable.addcontactabove10);
					} else {
						tg_mute.setBackgroundResource(R.drawable.addcontact);
					}

					if (service != null) {
						try {
							service.setMicrophoneMute(false);
						} catch (RemoteException e) {

							e.printStackTrace();
						}
					}
					Drawable drawable_icon_down = getResources().getDrawable(
							R.drawable.mute_icon_pressed);
					tg_mute.setCompoundDrawablesWithIntrinsicBounds(null,
							drawable_icon_down, null, null);
					prefsWrapper.setPreferenceBooleanValue("microphone", false);

				}
			}
		});

		tg_keypad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                  tg_keypad.setText("");
				
				  // The DTMF pad opens only when InCallCard.state is 5. It then hides the speaker
				  // and volume row and turns btn_dialpad into a "Hide keypad" button; in any other
				  // state the click only clears the label.
				  if (InCallCard.state == 5) {
					ll_sp_vol.setVisibility(View.GONE);
					ll_dtmfdialer.setVisibility(View.VISIBLE);
					ll_end_hide.setVisibility(View.VISIBLE);
					btn_dialpad.setVisibility(View.VISIBLE);
					btn_dialpad.setText("Hide keypad");

				}

			}
		});
		// Hangs up the call on the last drawn card with code 0, starts the delayed quit, cancels
		// notification 2 and writes a single zero byte to the private file abc.txt. Any failure of
		// the write is ignored; btn_endcall below repeats the same steps.
		tgb_endcall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (service != null) {
					try {

						service.hangup(mysipSession.getCallId(), 0);
					} catch (RemoteException e) {

						e.printStackTrace();
					}
				}
				delayedQuit();
				notificationManager.cancel(2);
				try {
					FileOutputStream fos = openFileOutput("abc.txt",
							Context.MODE_PRIVATE);
					fos.write(0);
					fos.close();
				} catch (Exception ex) {
				}

			}
		});
		btn_endcall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (service != null) {
					try {

						service.hangup(mysipSession.getCallId(), 0);
					} catch (RemoteException e) {

						e.printStackTrace();
					}
				}
				delayedQuit();
				notificationManager.cancel(2);
				try {
					FileOutputStream fos = openFileOutput("abc.txt",
							Context.MODE_PRIVATE);
					fos.write(0);
					fos.close();
				} catch (Exception ex) {
				}

			}
		});
		// Sets the left padding of the dialer labels by exact screen width in pixels: 480 gives
		// 30, 320 gives 24, 240 gives 18, and any other width, such as 720, keeps 38.
		float paddingLeft = 38;
		try {

			DisplayMetrics mDisplay = getApplicationContext().getResources()
					.getDisplayMetrics();
			int mPixelWidth = mDisplay.widthPixels;

			if (mPixelWidth == 480) {
				paddingLeft = 30;
			} else if (mPixelWidth == 320) {
				paddingLeft = 24;
			} else if (mPixelWidth == 240) {
				paddingLeft = 18;
			}

		} catch (Exception e) {

		}

		// Each key is given its digit, letters, KeyEvent code, the shared mOnDialerClick listener
		// and the padding chosen above.
		DialerUtils.setDialerTextButton(this, R.id.view_dialer_buttons_0, "0",
				"", KeyEvent.KEYCODE_0, mOnDialerClick, paddingLeft);
		DialerUtils.setDialerTextButton(this, R.id.view_dialer_buttons_1, "1",
				"", KeyEvent.KEYCODE_1, mOnDialerClick, paddingLeft);
		DialerUtils.setDialerTextButton(this, R.id.view_dialer_buttons_2, "2",
				"ABC", KeyEvent.KEYCODE_2, mOnDialerClick, paddingLeft);
		DialerUtils.setDialerTextButton(this, R.id.view_dialer_buttons_3, "3",
				"DEF", KeyEvent.KEYCODE_3, mOnDialerClick, paddingLeft);
		DialerUtils.setDialerTextButton(this, R.id.view_dialer_buttons_4, "4",
				"GHI", KeyEvent.KEYCODE_4, mOnDialerClick, paddingLeft);
		DialerUtils.setDialerTextButton(this, R.id.view_dialer_buttons_5, "5",
				"JKL", KeyEvent.KEYCODE_5, mOnDialerClick, paddingLeft);
		DialerUtils.setDialerTextButton(this, R.id.view_dialer_buttons_6, "6",
				"MNO", KeyEvent.KEYCODE_6, mOnDialerClick, paddingLeft);
		DialerUtils.setDialerTextButton(this, R.id.view_dialer_buttons_7, "7",
				"PQRS", KeyEvent.KEYCODE_7, mOnDialerClick, paddingLeft);
		DialerUtils.setDialerTextButton(this, R.id.view_dialer_buttons_8, "8",
				"TUV", KeyEvent.KEYCODE_8, mOnDialerClick, paddingLeft);
		DialerUtils.setDialerTextButton(this, R.id.view_dialer_buttons_9, "9",
				"WXYZ", KeyEvent.KEYCODE_9, mOnDialerClick, paddingLeft);
		DialerUtils.setDialerTextButton(this, R.id.view_dialer_buttons_star,
				"*", "", KeyEvent.KEYCODE_STAR, mOnDialerClick, paddingLeft);
		DialerUtils.setDialerTextButton(this, R.id.view_dialer_buttons_sharp,
				"#", "", KeyEvent.KEYCODE_POUND, mOnDialerClick, paddingLeft);

		// For an incoming call that is not yet connected, btn_dialpad becomes an Answer button
		// with the answer icon. Its click handler below tells its two roles apart by this exact
		// label text.
		if (UAStateReceiver.incoming_call && !InCallCard.is_call_connected) {
			btn_dialpad.setText("Answer");
			Drawable drawable_icon_down = getResources().getDrawable(
					R.drawable.call_answer_icon);
			btn_dialpad.setCompoundDrawablesWithIntrinsicBounds(
					drawable_icon_down, null, null, null);
			btn_dialpad.setVisibility(View.VISIBLE);

		}
		btn_dialpad.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
               // Answers with status 200. If the call was still before confirmation, it also holds
               // every other call that is in state 5 and not already held locally, then resets and
               // hides the button. While the service is unbound, the click does nothing.
               if(btn_dialpad.getText().toString().equals("Answer")){
            	   if (service != null) {

       				Log.d(THIS_FILE, "Answer call " + mysipSession.getCallId());
       				boolean delayAfter = false;
       				if (mysipSession.isBeforeConfirmed()) {
       					delayAfter = true;
       				}
       				try {
       					service.answer(mysipSession.getCallId(), 200);
       				} catch (RemoteException e) {

       					e.printStackTrace();
       				}
       				// Hold others
       				if (delayAfter && callsInfo != null) {
       					for (SipCallSession callInfo : callsInfo) {
       						if (5 == callInfo.getCallState() 
       								&& !callInfo.isLocalHeld() && callInfo.getCallId() != mysipSession.getCallId()) {
       							Log.d(THIS_FILE,
       									"Hold call " + callInfo.getCallId());
       							try {
       								service.hold(callInfo.getCallId());
       							} catch (RemoteException e) {
       								e.printStackTrace();
       							}
       						}
       					}
       				}
       				btn_dialpad.setText(R.string.dialpad);
					getResources().getDrawable(
							R.drawable.ic_in_call_touch_dialpad);
					btn_dialpad.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
					btn_dialpad.setVisibility(View.GONE);
				}
               }else{
            	// Any other label means the button is in its "Hide keypad" role. In state 5 it
            	// brings back the speaker and volume row and hides the DTMF pad and itself.
            	if (InCallCard.state == 5) {
  					ll_sp_vol.setVisibility(View.VISIBLE);
  					ll_end_hide.setVisibility(View.VISIBLE);
  					ll_dtmfdialer.setVisibility(View.GONE);
  					btn_dialpad.setVisibility(View.GONE);
  				}
               }
  			

			}
		});

		if (activeCallsAdapter == null) {
			// True makes the adapter list the calls that are not held locally.
			activeCallsAdapter = new CallsAdapter(true);
		}
		activeCallsGrid.setAdapter(activeCallsAdapter);
		
		// The overlay sends its left and right choices to onLeftRightChoice and is handed to the
		// proximity manager created below.
		ScreenLocker lockOverlay = findViewById(R.id.lockerOverlay);
		lockOverlay.setActivity(this);
		lockOverlay.setOnLeftRightListener(this);

		// Register to service events
		registerReceiver(callStateReceiver, new IntentFilter(
				"com.galveto.app.service.CALL_CHANGED"));
		registerReceiver(callStateReceiver, new IntentFilter(
				"com.galveto.app.service.MEDIA_CHANGED"));
		registerReceiver(callStateReceiver, new IntentFilter(
				"com.galveto.app.service.SHOW_SAS"));

		// Acquire proximity manager
		proximityManager = new CallProximityManager(this, this, lockOverlay);

		dialFeedback = new DialingFeedback(this, true);

		if (prefsWrapper.getPreferenceBooleanValue("prevent_screen_rotation")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Instantiate timer
		if (quitTimer == null) {
			// The timer has its own background thread, so QuitTimerTask runs there rather than on
			// the UI thread.
			quitTimer = new Timer("Quit-timer");
		}

		useAutoDetectSpeaker = prefsWrapper
				.getPreferenceBooleanValue("auto_detect_speaker");

		applyTheme();

		// Tracking starts last, once lockOverlay, the preferences and useAutoDetectSpeaker that
		// its callbacks read have been set.
		proximityManager.startTracking();
	}

	private int getAPILevel() {

		return Build.VERSION.SDK_INT;
	}

	@Override
	protected void onStart() {
		Log.d(THIS_FILE, "Start in call");
		super.onStart();
		KeyguardManager kgm = (KeyguardManager) getApplicationContext()
				.getSystemService(Context.KEYGUARD_SERVICE);

		if (kgm != null) {
			if (mKeyguardLock == null) {
				mKeyguardLock = kgm.newKeyguardLock("InCallActivity22");
			}
			// The keyguard is disabled only while it is actually showing; onStop re-enables it on
			// every stop.
			if (kgm.inKeyguardRestrictedInputMode()) {
				// it is locked
				mKeyguardLock.disableKeyguard();
			}
		}
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			// Acquired only on the first onStart of this instance and released in onDestroy.
			// ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit
			// briefly after release.
			if (mWakeLock == null) {
				mWakeLock = powerManager.newWakeLock(
						PowerManager.ACQUIRE_CAUSES_WAKEUP
								| PowerManager.SCREEN_BRIGHT_WAKE_LOCK
								| PowerManager.ON_AFTER_RELEASE, "InCallActivity22");
				if (mWakeLock != null) {
					mWakeLock.acquire();
				}
			}
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		dialFeedback.resume();
		// Resets the settings button that its own click handler disabled before opening
		// InCallMediaControl.
		btn_settings.setPressed(false);
		btn_settings.setText("");
		btn_settings.setClickable(true);

		// Reset receiver infos
		runOnUiThread(new UpdateUIFromCallRunnable());
		// onPause sets this flag to true and delayedQuit reads it: while the screen is in the
		// background, a quit finishes at once instead of waiting for the timer.
		InCallCard.is_call_in_background = false;

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stop dtmf toner in case of...
		dialFeedback.pause();
		InCallCard.is_call_in_background = true;

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
		}
	}

	@Override
	protected void onDestroy() {
		// Tears down in this order: dismiss any SAS dialog, cancel the timer so a pending
		// QuitTimerTask is discarded, unbind and clear the service, stop proximity tracking,
		// unregister the receiver, end the grid and release the wake lock.
		if (infoDialog != null) {
			infoDialog.dismiss();
		}
		if (quitTimer != null) {
			quitTimer.cancel();
			quitTimer.purge();
			quitTimer = null;
		}
		// Release service references
		try {

			// Failures here are ignored, so teardown always continues.
			unbindService(connection);
		} catch (Exception e) {
		}
		service = null;
		proximityManager.stopTracking();

		proximityManager.release(0);

		// Unregister receiver
		try {
			unregisterReceiver(callStateReceiver);
		} catch (IllegalArgumentException e) {

		}
		if (activeCallsGrid != null) {
			activeCallsGrid.terminate();
		}
		// WakeLock.release throws when the lock is not held, so the lock is released only after
		// isHeld confirms it.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so later getIntent calls return it; the call_info in it is not
		// read again here.
		setIntent(intent);
		Log.d(THIS_FILE, "New intent is launched");
		super.onNewIntent(intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(THIS_FILE, "Configuration changed");
		// Redraws from the current snapshot so the cards match the new configuration.
		runOnUiThread(new UpdateUIFromCallRunnable());
	}

	private void applyTheme() {
		Theme.getCurrentTheme(this);
		
	}

	/**
	 * Folds getPrioritaryCall over the snapshot, so the result is the highest ranked call, or null
	 * when callsInfo is null or empty.
	 */
	private SipCallSession getActiveCallInfo() {
		SipCallSession activeCallInfo = null;
		if (callsInfo != null) {
			for (SipCallSession callInfo : callsInfo) {
				activeCallInfo = getPrioritaryCall(callInfo, activeCallInfo);
			}
			return activeCallInfo;
		} else {
			return null;
		}

	}

	/**
	 * Ranks two calls and keeps whichever is non-null, then not ended, then not locally held, then
	 * has the earlier getCallStart; on a full tie call1 wins. For example, two live unheld calls
	 * starting at 1000 and 3000 give the one started at 1000, but if that one is held, the 3000
	 * call wins.
	 */
	private SipCallSession getPrioritaryCall(SipCallSession call1,
			SipCallSession call2) {
		if (call1 != null) {
			if (call2 == null) {
				return call1;
			} else {
				if (call1.isAfterEnded()) {
					return call2;
				} else if (call2.isAfterEnded()) {
					return call1;
				} else {
					if (call1.isLocalHeld()) {
						return call2;
					} else if (call2.isLocalHeld()) {
						return call1;
					} else {
						if (call1.getCallStart() > call2.getCallStart()) {
							return call2;
						} else {
							return call1;
						}
					}
				}
			}
		}
		return call2;
	}

	/**
	 * Synchronized on the activity because the UI runnable, the end buttons and onTrigger can all
	 * call it. It first releases the proximity lock.
	 */
	private synchronized void delayedQuit() {
		proximityManager.release(0);
		
		// In the background there is nothing to show, so the activity finishes at once.
		if (InCallCard.is_call_in_background) {
			finish();
		}

		else {
			// In the foreground, the audio controls are hidden and the end and dialpad buttons
			// stop taking clicks, so nothing can act on the ended call during the 2000 ms wait.
			activeCallsGrid.setVisibility(View.VISIBLE);
			tg_speaker.setVisibility(View.GONE);
			btn_settings.setVisibility(View.GONE);
			ll_sp_vol.setVisibility(View.GONE);

			tgb_endcall.setClickable(false);
			btn_dialpad.setClickable(false);
			Log.d(THIS_FILE, "Start quit timer");
			// The timer is null after onDestroy, and then the activity finishes directly.
			// Otherwise QuitTimerTask calls finish from the timer thread after QUIT_DELAY.
			if (quitTimer != null) {
				quitTimer.schedule(new QuitTimerTask(), QUIT_DELAY);
			} else {
				finish();
			}
		}

	}

	final private View.OnClickListener mOnDialerClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String dtmfToSend;
			// The tag is parsed as a decimal integer. KEYCODE_STAR is 17 and KEYCODE_POUND is 18,
			// so every branch gives the tag's own decimal text: a tag of 17 gives "17", which is
			// sent as sendDtmf(id, 17).
			int tag_id = Integer.parseInt(v.getTag().toString());
			if (tag_id == KeyEvent.KEYCODE_STAR) {
				dtmfToSend = "17";
			} else if (tag_id == KeyEvent.KEYCODE_POUND) {
				dtmfToSend = "18";
			} else {
				dtmfToSend = Integer.toString(tag_id);
			}
			// Proxy feedback
			proximityManager.restartTimer();
			if (service != null) {
				// A call id of -1 marks an invalid call, the same check onTrigger uses. No tone is
				// sent for it, and the feedback tone plays only after a successful send.
				if (mysipSession.getCallId() == -1) {
					return;
				}
				try {

					service.sendDtmf(mysipSession.getCallId(),
							Integer.parseInt(dtmfToSend));
					dialFeedback.giveFeedback(1);
				} catch (RemoteException e) {
					Log.e(THIS_FILE, "Was not able to send dtmf tone", e);
				}
			}
		}
	};

	/**
	 * Swallows the call, end-call and search keys by returning true. The volume keys are sent to
	 * the service when a call is chosen or the service is not yet connected. In that case the key
	 * is swallowed, and nothing happens if service is null. With no call and a connected service,
	 * the volume case falls through to default and the system handles the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(THIS_FILE, "Key down : " + keyCode);
		boolean result = true;
		SipCallSession call = null;

		// Catch the different cases
		switch (keyCode) {

		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL:
		case KeyEvent.KEYCODE_SEARCH: {
			break;
		}
		// References to volume
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			Log.d(THIS_FILE, "onKeyDown: Volume button pressed");
			int direction = AudioManager.ADJUST_RAISE;
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				direction = AudioManager.ADJUST_LOWER;
			}

			call = getActiveCallInfo();
			// If there is a call... adjust call volume and do not the default
			// system action
			if (call != null || !serviceConnected) {
				if (service != null) {
					try {
						// FLAG_SHOW_UI asks for the system volume panel. When the service is not
						// connected, call can be null here.
						service.adjustVolume(call, direction, AudioManager.FLAG_SHOW_UI);
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Can't adjust volume", e);
					}
				}
				break;
			} // Else continue with default case
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;

	}

	/**
	 * Consumes the release of the same keys that onKeyDown handles, so the system never sees only
	 * the up half of a press.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d(THIS_FILE, "Key up : " + keyCode);
		boolean result = true;
		// Catch the different cases
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH: {
			break;
		}
		// References to volume
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
			break;
		case KeyEvent.KEYCODE_CALL:
		case KeyEvent.KEYCODE_ENDCALL: {
			break;
		}
		default:
			result = super.onKeyUp(keyCode, event);
			break;
		}

		return result;
	}

	/**
	 * Becomes true only after getCalls succeeds in onServiceConnected and false on disconnect;
	 * onKeyDown reads it to decide whether to consume volume keys.
	 */
	private boolean serviceConnected = false;
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder arg1) {
			// The binder is stored before getCalls, so if getCalls throws, service stays set while
			// serviceConnected stays false.
			service = ISipService.Stub.asInterface(arg1);
			try {
				// After / if service is up, get calls
				callsInfo = service.getCalls();

				serviceConnected = true;
				runOnUiThread(new UpdateUIFromCallRunnable());
				runOnUiThread(new UpdateUIFromMediaRunnable());

			} catch (RemoteException e) {
				Log.e(THIS_FILE, "Can't get back the call", e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceConnected = false;
			// A null snapshot makes the adapter count zero and getActiveCallInfo return null.
			callsInfo = null;
		}
	};
	/**
	 * registerReceiver without a handler delivers on the main thread, so the runnables posted here
	 * run at once, inside onReceive.
	 */
	private BroadcastReceiver callStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("com.galveto.app.service.CALL_CHANGED")) {

				if (service != null) {
					try {

						synchronized (callMutex) {
							// The snapshot is replaced and the redraw posted under the same lock,
							// so the adapter never counts a half-swapped list.
							callsInfo = service.getCalls();

							runOnUiThread(new UpdateUIFromCallRunnable());
						}
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Not able to retrieve calls");
					}
				}
			} else if (action.equals("com.galveto.app.service.MEDIA_CHANGED")) {
				if (service != null) {
					try {
						MediaState mediaState = service.getCurrentMediaState();
						Log.d(THIS_FILE,
								"Media update ...." + mediaState.isSpeakerphoneOn);
						synchronized (callMutex) {
							// Only a state that differs, by equals, from lastMediaState triggers a
							// proximity re-check.
							if(!mediaState.equals(lastMediaState)){
								lastMediaState = mediaState;
								runOnUiThread(new UpdateUIFromMediaRunnable());
							}
						}
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Can't get the media state ", e);
					}
				}
			} else if (action.equals("com.galveto.app.service.SHOW_SAS")) {
				// The SAS text arrives in EXTRA_SUBJECT and the session in call_info; the dialog
				// is built on the UI thread.
				SipCallSession callSession = intent
						.getParcelableExtra("call_info");
				String sas = intent.getStringExtra(Intent.EXTRA_SUBJECT);
				runOnUiThread(new ShowZRTPInfoRunnable(callSession, sas));
			}
		}
	};

	/**
	 * Counts ongoing calls and picks the priority call under callMutex, refreshes the grid outside
	 * the lock, then reacts to the chosen call's state.
	 */
	private class UpdateUIFromCallRunnable implements Runnable {
		@Override
		public void run() {
			SipCallSession activeCallSession = null;
			int activeCalls = 0, heldCalls = 0;
			synchronized (callMutex) {
				if (callsInfo != null) {
					for (SipCallSession callInfo : callsInfo) {

						Log.d(THIS_FILE,
								"We have a call " + callInfo.getCallId()
										+ " / " + callInfo.getCallState() + "/"
										+ callInfo.getMediaStatus());
						// Count ongoing calls
						if (!callInfo.isAfterEnded()) {
							if (callInfo.isLocalHeld()) {
								heldCalls++;
							} else {
								activeCalls++;
							}
						}
						// Select prioritary call (active call session)
						activeCallSession = getPrioritaryCall(callInfo,
								activeCallSession);
					}
				}
			}
			// Called outside the lock; the adapter's getCount and getItem lock callMutex
			// themselves.
			activeCallsAdapter.notifyDataSetChanged();

			// Catch the state of the active call
			if (activeCallSession != null) {
				Log.d(THIS_FILE, "Active call is " + activeCallSession.getCallId());
				Log.d(THIS_FILE,
						"Update ui from call "
								+ activeCallSession.getCallId()
								+ " state "
								+ CallsUtils.getStringCallState(
										activeCallSession,
										InCallActivity22.this));

				switch (activeCallSession.getCallState()) {
				// States 0 and 6 clear the connected flag, reset the speaker and microphone
				// preferences, mark the call ended and start the delayed quit. The return skips
				// the proximity update and the zero-call check below.
				case 0:
				case 6: {
					HomeSIP.call_conn_status = false;
					Log.d(THIS_FILE,
							"Active call session is disconnected or null wait for quit...");
					if (!call_disconnected) {
						if (service != null) {
							// The disconnect flags are written only while the service is bound and
							// call_disconnected is false.
							prefsWrapper.setPreferenceBooleanValue("call_statushit",
									true);
							prefsWrapper.setPreferenceBooleanValue(
									"call_disconnected", true);
						}
					}
					prefsWrapper.setPreferenceBooleanValue("speaker", false);
					prefsWrapper.setPreferenceBooleanValue("microphone", false);
					prefsWrapper.setPreferenceBooleanValue("call_ended", true);
					delayedQuit();
					return;
				}

				// States 1 to 4 set HomeSIP.call_conn_status; any other state leaves it as it was.
				case 1:
				case 2:
				case 3:
				case 4: {
					HomeSIP.call_conn_status = true;
					Log.d(THIS_FILE, "Acquire wake up lock");
					break;
				}

				default: {
				}

				}
				Log.d(THIS_FILE, "we leave the update ui function");

			}
			// Re-checks proximity after every redraw. With no ongoing call left the screen quits,
			// but one call that is only held (0 + 1) keeps it open.
			proximityManager.updateProximitySensorMode();
			if ((activeCalls + heldCalls) == 0) {
				delayedQuit();
			}

		}
	}

	private class UpdateUIFromMediaRunnable implements Runnable {

		@Override
		public void run() {
			proximityManager.updateProximitySensorMode();

		}

	}

	/**
	 * Lists calls from the shared snapshot, filtered by held state. seenConnected keeps, for each
	 * call id, the last time the call was seen not ended, so an ended call can stay visible once
	 * every call is over.
	 */
	private class CallsAdapter extends BaseAdapter {
		private boolean mActiveCalls = true;
		private SparseArray<Long> seenConnected = new SparseArray<Long>();

		public CallsAdapter(boolean active) {
			mActiveCalls = active;
		}

		/**
		 * A call passes the held filter first. A live call is then recorded and kept. An ended
		 * call is kept only while all calls have ended and its id is in seenConnected; otherwise
		 * its entry is deleted. Each call changes seenConnected, so getCount and getItem both
		 * update it.
		 */
		private boolean isValidCallForAdapter(SipCallSession call) {
			boolean isValid = false;
			if (mActiveCalls && !call.isLocalHeld()) {
				isValid = true;
			}
			if (!mActiveCalls && call.isLocalHeld()) {
				isValid = true;
			}

			long now = System.currentTimeMillis();
			if (isValid) {
				if (call.isAfterEnded()) {
					// Worked case: a call seen live at 1000 that has ended, checked at now = 5000,
					// gives 1000 < 7000 and stays. A call never seen live gets the default 9000,
					// which is not below 7000, so it is dropped.
					if (hasNoMoreActiveCall()
							&& seenConnected.get(call.getCallId(), 4000L + now) < 2000 + now) {
						isValid = true;
					} else {
						seenConnected.delete(call.getCallId());
						isValid = false;
					}
				} else {
					seenConnected.put(call.getCallId(), now);
					isValid = true;
				}
			}

			return isValid;
		}

		/**
		 * Returns true when every call in the snapshot has ended, and also when the snapshot is
		 * null or empty.
		 */
		private boolean hasNoMoreActiveCall() {
			boolean allCallEnded = true;
			synchronized (callMutex) {
				if (callsInfo != null) {
					for (SipCallSession call : callsInfo) {
						if (!call.isAfterEnded()) {
							allCallEnded = false;
							break;
						}
					}
				}
			}
			return allCallEnded;
		}

		@Override
		public int getCount() {
			int count = 0;
			synchronized (callMutex) {
				if (callsInfo != null) {
					// Runs the same filter as getItem, so positions stay consistent as long as the
					// snapshot and seenConnected do not change in between.
					for (SipCallSession call : callsInfo) {
						if (isValidCallForAdapter(call)) {
							count++;
						}
					}
				}
			}
			return count;

		}

		@Override
		public Object getItem(int position) {
			synchronized (callMutex) {
				if (callsInfo != null) {
					int count = 0;
					// Returns the position-th call that passes the filter. For example, with [A
					// held, B live, C live] in the active adapter, position 1 gives C. Any
					// position past the end gives null.
					for (SipCallSession call : callsInfo) {
						if (isValidCallForAdapter(call)) {
							if (count == position) {
								return call;
							}
							count++;
						}
					}
				}
			}
			return null;

		}

		@Override
		public long getItemId(int position) {
			// Uses the call id as the row id, or 0 when the position has no call.
			SipCallSession call = (SipCallSession) getItem(position);
			if (call != null) {
				return call.getCallId();
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A new InCallCard is created only when there is no view to reuse.
				convertView = new InCallCard(InCallActivity22.this, null);
			}

			if (convertView instanceof InCallCard) {
				InCallCard vc = (InCallCard) convertView;
				vc.setOnTriggerListener(InCallActivity22.this);
				SipCallSession session = (SipCallSession) getItem(position);
				// Every drawn card overwrites the activity-wide session, so the buttons and keys
				// act on whichever card was drawn last.
				mysipSession = session;

				vc.setCallState(session);
				try {
					// Looks up the remote contact's photo and crops it into a 400-pixel circle for
					// the shared photo view. Any failure or missing photo leaves the view
					// unchanged.
					Bitmap bit = getIMAGEPhoto(SipUri
							.getDisplayedSimpleContact(mysipSession
									.getRemoteContact()));
					if (bit != null) {
						Bitmap bitmap = getRoundedShape(bit, 400);
						photo.setImageBitmap(bitmap);
					}
				} catch (Exception ex) {

				}
			}

			return convertView;
		}

	}

	// ACTION FUNCTION
	@Override
	public void onTrigger(int whichAction, SipCallSession call) {

		// For the actions listed here, the call must be non-null and have an id other than -1;
		// otherwise the action is logged and dropped.
		if (whichAction == 2 || whichAction == 3 || whichAction == 1
				|| whichAction == 6 || whichAction == 7 || whichAction == 12
				|| whichAction == 13 || whichAction == 14 || whichAction == 10
				|| whichAction == 11 || whichAction == 15 || whichAction == 16
				|| whichAction == 19) {
			if (call == null) {
				Log.e(THIS_FILE, "Try to do an action on a null call !!!");
				return;
			}
			if (call.getCallId() == -1) {
				Log.e(THIS_FILE, "Try to do an action on an invalid call !!!");
				return;
			}
		}
		// Proxy feedback
		proximityManager.restartTimer();
		try {
			switch (whichAction) {
			// Actions 1 and 3 hang up with code 0, quit after the delay and cancel notification 2.
			// They also write the same abc.txt byte and set the same preference flags as a
			// disconnect in UpdateUIFromCallRunnable.
			case 1:
			case 3: {
				// Reject the call
				try {
					if (service != null) {
						service.hangup(call.getCallId(), 0);
					}
					delayedQuit();
					notificationManager.cancel(2);

					try {
						FileOutputStream fos = openFileOutput("abc.txt",
								Context.MODE_PRIVATE);
						fos.write(0);
						fos.close();
					} catch (Exception ex) {
					}

					prefsWrapper.setPreferenceBooleanValue("call_statushit", true);
					prefsWrapper.setPreferenceBooleanValue("call_disconnected",
							true);
					prefsWrapper.setPreferenceBooleanValue("speaker", false);
					prefsWrapper.setPreferenceBooleanValue("microphone", false);
					prefsWrapper.setPreferenceBooleanValue("call_ended", true);
				} catch (RemoteException e) {
					Log.e(THIS_FILE, "Was not able to call service method", e);
				}
				break;
			}

			// Answers with 200. When the call was still before confirmation, every other call in
			// state 5 that is not locally held is put on hold.
			case 2: {
				if (service != null) {
					Log.d(THIS_FILE, "Answer call " + call.getCallId());
					boolean delayAfter = false;
					if (call.isBeforeConfirmed()) {
						delayAfter = true;
					}
					service.answer(call.getCallId(), 200);
					// Hold others
					if (delayAfter && callsInfo != null) {
						for (SipCallSession callInfo : callsInfo) {
							if (5 == callInfo
									.getCallState() && !callInfo.isLocalHeld() 
									&& callInfo.getCallId() != call.getCallId()) {
								Log.d(THIS_FILE,
										"Hold call " + callInfo.getCallId());
								service.hold(callInfo.getCallId());
							}
						}
					}
				}
				break;
			}

			// Action 8 opens InCallMediaControl, as the settings button does.
			case 8: {

				Intent myIntent = new Intent(this, InCallMediaControl.class);
				startActivity(myIntent);

				break;
			}

			// Actions 17 and 18 mark the call's ZRTP SAS as verified or revoked.
			case 17: {
				if (service != null) {
					service.zrtpSASVerified(call.getCallId());
				}
				break;
			}
			case 18: {
				if (service != null) {
					service.zrtpSASRevoke(call.getCallId());
				}
				break;
			}
			default: {
				break;
			}
			}

		} catch (RemoteException e) {
			Log.e(THIS_FILE, "Was not able to call service method", e);
		}

	}

	/**
	 * Shows the SAS confirm dialog and handles its buttons. The dialog is kept in infoDialog so
	 * onDestroy can dismiss it; a later SAS broadcast replaces that reference.
	 */
	private class ShowZRTPInfoRunnable implements Runnable,
			DialogInterface.OnClickListener {
		private SipCallSession callSession;
		private String sasString;
		public ShowZRTPInfoRunnable(SipCallSession call, String sas) {
			callSession = call;
			sasString = sas;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Yes reports the SAS as verified and dismisses the dialog when the service is bound;
			// No only dismisses it.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Log.d(THIS_FILE, "ZRTP confirmed");
				if (service != null) {
					try {
						service.zrtpSASVerified(callSession.getCallId());
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Error while calling service", e);
					}
					dialog.dismiss();
				}
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				dialog.dismiss();
			}

		}

		@Override
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					InCallActivity22.this);
			Resources r = getResources();
			builder.setTitle("ZRTP supported by remote party");
			builder.setMessage("Do you confirm the SAS : " + sasString);
			builder.setPositiveButton(r.getString(R.string.yes), this);
			builder.setNegativeButton(r.getString(R.string.no), this);
			
			infoDialog = builder.create();
			infoDialog.show();
		}
	}

	/**
	 * Runs on the timer thread QUIT_DELAY ms after delayedQuit and finishes the activity.
	 */
	private class QuitTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.d(THIS_FILE, "Run quit timer");
			InCallActivity22.this.finish();
		}
	}

	@Override
	public void onLeftRightChoice(int choice) {
		switch (choice) {
		// Choice 0 unlocks: it drops the proximity lock and restarts its timer.
		case 0: {
			Log.d(THIS_FILE, "We unlock");
			proximityManager.release(0);
			proximityManager.restartTimer();
			break;
		}
		// Choice 1 hangs up the current priority call through action 1, which ignores a null or
		// invalid call.
		case 1: {
			Log.d(THIS_FILE, "We clear the call");
			onTrigger(1, getActiveCallInfo());
			proximityManager.release(0);
			break;
		}
		}
	}

	@Override
	public boolean shouldActivateProximity() {
		// Blanking is considered only when the media state is unknown, or Bluetooth SCO is off and
		// either the speaker is off or auto-detection is on, and only when a snapshot exists.
		if ((lastMediaState == null || (!lastMediaState.isBluetoothScoOn && (!lastMediaState.isSpeakerphoneOn || 
				useAutoDetectSpeaker))) && callsInfo != null) {
			boolean couldProximize = true;
			int activeCalls = 0;

			for (SipCallSession callInfo : callsInfo) {
				
				// Any call with video, even an ended one, forbids blanking.
				if (callInfo.mediaHasVideo()) {
					couldProximize = false;
					break;
				}
				if (!callInfo.isAfterEnded()) {
					activeCalls++;

					
					int state = callInfo.getCallState();

					// Each ongoing call must be in state 5, 4 or 1, or in state 3 while outgoing.
					// For example, an outgoing call in state 3 allows blanking, but an incoming
					// one in state 3 does not.
					if (state != 5
							&& state != 4
							&& state != 1
							&& !(state == 3 && !callInfo
									.isIncoming())) {
						couldProximize = false;
					}

				}
			}
			
			// At least one ongoing call is needed; a snapshot of only ended calls gives false.
			return (activeCalls != 0) ? couldProximize : false;
		}
		return false;
	}

	@Override
	public void onProximityTrackingChanged(boolean acquired) {
		// Acts only with auto-detection on and the service bound. Acquiring the proximity lock
		// turns the speaker off and losing it turns the speaker on, each only when the last media
		// state is unknown or shows the opposite setting.
		if (useAutoDetectSpeaker && service != null) {
			if (acquired) {
				if (lastMediaState == null || lastMediaState.isSpeakerphoneOn) {
					
					try {
						service.setSpeakerphoneOn(false);
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Can't run speaker change");
					}
				}
			} else {
				if (lastMediaState == null || !lastMediaState.isSpeakerphoneOn) {
					
					try {
						service.setSpeakerphoneOn(true);
					} catch (RemoteException e) {
						Log.e(THIS_FILE, "Can't run speaker change");
					}
				}
			}
		}
	}

	/**
	 * Looks the number up through PhoneLookup and takes the first match's contact _ID. It then
	 * opens that contact's photo stream and decodes it, returning null when no contact matches or
	 * the contact has no photo.
	 */
	public Bitmap getIMAGEPhoto(String number) {
		Bitmap photo = null;

		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		ContentResolver contentResolver = getContentResolver();
		Cursor c = contentResolver.query(uri,
				new String[] { BaseColumns._ID }, null, null, null);
		if (c.moveToFirst()) {
			long userId = c.getLong(c.getColumnIndex(BaseColumns._ID));
			Uri uri_num = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, userId);
			System.out.println("photoUri" + uri_num);
			if (uri_num != null) {
				InputStream input = ContactsContract.Contacts
						.openContactPhotoInputStream(contentResolver,
								uri_num);
				if (input != null) {

					photo = BitmapFactory.decodeStream(input);
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
		c.close();
		return photo;

	}

	/**
	 * Draws the source into a width-by-width bitmap clipped to a circle. For width 400 the centre
	 * is (199.5, 199.5) and the radius is 200, so the corners outside the circle stay transparent
	 * in the ARGB_8888 result.
	 */
	public static Bitmap getRoundedShape(Bitmap scaleBitmapImage, int width) {
		int targetWidth = width;
		int targetHeight = width;
		Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
				Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(targetBitmap);
		Path path = new Path();
		path.addCircle(((float) targetWidth - 1) / 2,
				((float) targetHeight - 1) / 2,
				(Math.min(((float) targetWidth), ((float) targetHeight)) / 2),
				Path.Direction.CCW);

		canvas.clipPath(path);
		Bitmap sourceBitmap = scaleBitmapImage;
		// The whole source is scaled into the square, so a non-square photo is stretched to fit.
		canvas.drawBitmap(
				sourceBitmap,
				new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap
						.getHeight()), new Rect(0, 0, targetWidth,
						targetHeight), null);
		return targetBitmap;
	}

}
