package com.galveto.app.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galveto.app.Iconstants.DataParsing;
import com.galveto.app.R;
import com.galveto.app.api.SipProfile;
import com.galveto.app.utils.AccountListUtils;
import com.galveto.app.utils.CallHandlerPlugin;
import com.galveto.app.utils.Log;
import com.galveto.app.utils.PreferencesProviderWrapper;

/**
 * Dialer tab: the registration status line, the balance, and a number placed through the account
 * that the status line selects.
 */
public class Dialerpage extends Activity {
	private static final String THIS_FILE = "Dialerpage";
	/** The balance shown under the status line; RegistrationState writes it too. */
	public static TextView bal;
	private EditText digits;
	private RegistrationState registrationState;
	private PreferencesProviderWrapper prefs;

	public interface OnAccountChangeListener {
		void onChooseAccount(SipProfile account);
	}

	/**
	 * Any registration status change refreshes the balance. The Handler belongs to the main thread
	 * that creates the activity.
	 */
	private final ContentObserver statusObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			showBalance();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer);
		prefs = new PreferencesProviderWrapper(this);
		bal = findViewById(R.id.bal);
		digits = findViewById(R.id.digits);
		registrationState = findViewById(R.id.registration_state);
		// The balance of the last provisioning is kept so that a recreated dialer still shows it.
		if (DataParsing.balance.length() > 0) {
			prefs.setPreferenceStringValue("Balanceorientation", DataParsing.balance);
		}
		findViewById(R.id.dialButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeCall();
			}
		});
		// With descendants included, changes on accounts_status/# also reach the observer.
		getContentResolver().registerContentObserver(SipProfile.ACCOUNT_STATUS_URI, true, statusObserver);
		showBalance();
	}

	@Override
	protected void onDestroy() {
		// Unregistering here keeps the resolver from holding the destroyed activity through the
		// observer.
		getContentResolver().unregisterContentObserver(statusObserver);
		super.onDestroy();
	}

	/** The balance shows while account 1 is registered. */
	private void showBalance() {
		// While account 1 is not available the text is left as it was, not cleared.
		if (AccountListUtils.getAccountDisplay(this, 1).availableForCalls) {
			bal.setText(prefs.getPreferenceStringValue("Balanceorientation"));
		}
	}

	private void placeCall() {
		String number = digits.getText().toString().trim();
		SipProfile account = registrationState.getSelectedAccount();
		// -1 means no account is selected.
		if (number.length() == 0 || account.id == -1) {
			return;
		}
		// Non-negative ids are account rows and go through the SIP service. Nothing happens while
		// the service is unbound.
		if (account.id >= 0) {
			if (HomeSIP.service != null) {
				try {
					HomeSIP.service.makeCall(number, (int) account.id);
				} catch (RemoteException e) {
					Log.e(THIS_FILE, "Can't make the call", e);
				}
			}
			return;
		}
		// Other ids belong to call handlers: the number goes to the handler with that id.
		for (String handler : CallHandlerPlugin.getAvailableCallHandlers(this).keySet()) {
			// Every handler whose id matches gets the number.
			if (CallHandlerPlugin.getAccountIdForCallHandler(this, handler) == account.id) {
				Intent intent = new Intent(CallHandlerPlugin.ACTION_HANDLE_CALL);
				intent.setComponent(ComponentName.unflattenFromString(handler));
				intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
				sendBroadcast(intent);
			}
		}
	}
}
