/*
 * Displays the registration status of the active SIP account in a shared static label and keeps
 * the dialer's balance view in step with it. While the view is attached, a content observer on the
 * account status URI calls updateRegistration on each change. updateRegistration queries the
 * active accounts, picks one that is available for calls and passes it to setAccount. setAccount
 * sets the label, stores it under "reg_state" and notifies the listener. getSelectedAccount
 * returns the chosen profile or, when there is none, an external call handler's id or -1.
 */
package com.galveto.app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galveto.app.R;
import com.galveto.app.api.SipProfile;
import com.galveto.app.plugins.telephony.CallHandler;
import com.galveto.app.utils.AccountListUtils;
import com.galveto.app.utils.CallHandlerPlugin;
import com.galveto.app.utils.Compatibility;
import com.galveto.app.utils.Log;
import com.galveto.app.utils.PreferencesProviderWrapper;

import java.util.Map;

public class RegistrationState extends LinearLayout {
	private SipProfile account = null;
	protected static final String THIS_FILE = "AccountChooserButton";
	/**
	 * When null, updateRegistration picks the first available account; otherwise it looks for this
	 * id.
	 */
	private Long targetAccountId = null;
	private boolean showExternals = true;
	private Dialerpage.OnAccountChangeListener onAccountChange = null;
	/**
	 * Created on the thread that builds the view, so observer callbacks are delivered on that
	 * thread.
	 */
	private final Handler mHandler = new Handler();
	private AccountListUtils.AccountStatusDisplay accountStatusDisplay;
	private AccountStatusContentObserver statusObserver = null;
	private boolean canChangeIfValid = true;
	/**
	 * Static, so it holds the label of the most recently constructed instance, and setAccount
	 * writes through it.
	 */
	public static TextView textView;
	private final ComponentName telCmp = new ComponentName(getContext(),
			CallHandler.class);

	private static final String[] ACC_PROJECTION = new String[] {
			"id", "acc_id",
			"reg_uri", "proxy",
			"transport", "display_name",
			"wizard" };
	private PreferencesProviderWrapper prefProviderWrapper;

	public RegistrationState(Context context) {
		this(context, null);
	}

	public RegistrationState(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(false);
		setFocusable(false);
		setBackgroundResource(android.R.color.transparent);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(6, 0, 6, 0);
		setGravity(Gravity.CENTER);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.account_chooser_button, this, true);
		textView = findViewById(R.id.quickaction_text);
	}

	public RegistrationState(Context context, AttributeSet attrs, int style) {
		this(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The null check prevents a second registration. Passing true also reports changes on URIs
		// below the status URI.
		if (statusObserver == null) {
			statusObserver = new AccountStatusContentObserver(mHandler);
			getContext().getContentResolver().registerContentObserver(
					SipProfile.ACCOUNT_STATUS_URI, true, statusObserver);
		}

		// Skips the provider query when the view is drawn in the layout editor.
		if (!isInEditMode()) {
			updateRegistration();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (statusObserver != null) {
			getContext().getContentResolver().unregisterContentObserver(
					statusObserver);
			// Reset to null so that the next attach registers again.
			statusObserver = null;
		}
	}

	/**
	 * The label shows aAccount's own status. With no account, accountStatusDisplay is still the one
	 * of the last account examined in updateRegistration.
	 */
	public void setAccount(SipProfile aAccount) {
		account = aAccount;
		prefProviderWrapper = new PreferencesProviderWrapper(getContext());
		String storedBalance = prefProviderWrapper.getPreferenceStringValue("Balanceorientation", "");
		// Reads the label left by the previous call, before it is updated below. The stored
		// balance is restored only if that earlier text was "Registered".
		if(textView.getText().equals("Registered") && storedBalance != null)
		Dialerpage.bal.setText(storedBalance);
		if (account == null) {
			if (isInEditMode() || Compatibility.canMakeGSMCall(getContext())) {
				textView.setText(this.getResources().getString(R.string.gsm));
			} else {
				textView.setText(this.getResources().getString(
						R.string.acct_inactive));
			}

		} else {
			accountStatusDisplay = AccountListUtils.getAccountDisplay(getContext(), account.id);
			textView.setText(accountStatusDisplay.statusLabel);
		}

		if (accountStatusDisplay != null) {
			prefProviderWrapper.setPreferenceStringValue("reg_state",accountStatusDisplay.statusLabel);
		}
		if (accountStatusDisplay != null) {

			String statusLabel = accountStatusDisplay.statusLabel;

			// For example, "Forbidden" or "Not Found" becomes "Wrong Username or Password", and
			// any label starting with "Request" becomes "Request Time out".
			if (statusLabel != null
					&& (statusLabel.equals("Forbidden") || statusLabel.equals("Not Found"))

			) {

				textView.setText("Wrong Username or Password");

			}

			if (statusLabel != null && statusLabel.startsWith("Request")) {
				textView.setText("Request Time out");

			}
		}

		// This check comes after the label rules, so with no network it replaces any status text.
		if (!Splash.getNetwork(getContext())) {

			textView.setText("Please check your internet connection");
		}

		// The final label decides the balance view: registered sets calloghit, wrong credentials
		// clear the balance, "N/A" is kept, and any other text is cleared.
		if (textView.getText().toString()
				.equals(getContext().getString(R.string.acct_registered)))

		{
			HomeSIP.calloghit = true;

		} else if (textView.getText().toString()
				.equals("Wrong Username or Password"))
		{
			if (Dialerpage.bal != null) {
				Dialerpage.bal.setText("");
			}
		} else if (Dialerpage.bal != null) {
			if (Dialerpage.bal.getText().toString().equals("N/A")) {
				Dialerpage.bal.setText("N/A");
			} else {
				Dialerpage.bal.setText("");
			}
		}
		// The listener receives the chosen account, which may be null.
		if (onAccountChange != null) {
			onAccountChange.onChooseAccount(account);
		}
	}

	/**
	 * Walks the active rows whose display is available for calls. Example: rows 1 (unavailable), 2
	 * and 3, with targetAccountId 3, selects 3; with target 7, nothing matches and row 2, the
	 * first available, is used. With no available row, null is passed on. accountStatusDisplay
	 * ends up as the display of the last row examined.
	 */
	private void updateRegistration() {

		Cursor c = getContext().getContentResolver().query(
				SipProfile.ACCOUNT_URI, ACC_PROJECTION,
				"active=?", new String[] { "1" }, null);
		SipProfile toSelectAcc = null, firstAvail = null;
		if (c != null) {
			try {
				if (c.getCount() > 0 && c.moveToFirst()) {
					do {
						SipProfile acc = new SipProfile(c);
						accountStatusDisplay = AccountListUtils
								.getAccountDisplay(getContext(), acc.id);
						if (accountStatusDisplay.availableForCalls) {
							if (firstAvail == null) {
								firstAvail = acc;
							}

							if (canChangeIfValid) {
								if (targetAccountId == null) {
									toSelectAcc = acc;
									break;
								} else {
									// targetAccountId is unboxed here, so the ids are compared by
									// value.
									if (targetAccountId == acc.id) {
										toSelectAcc = acc;
										break;
									}
								}
							} else {
								if (account != null && account.id == acc.id) {
									toSelectAcc = acc;
									break;
								}
							}
						}
					} while (c.moveToNext());
				}
			} catch (Exception e) {
				Log.e(THIS_FILE, "Error on looping over sip profiles", e);
			} finally {
				// The cursor is closed on every path, including after an exception has been
				// logged.
				c.close();
			}
		}

		if (toSelectAcc == null) {
			toSelectAcc = firstAvail;
		}

		setAccount(toSelectAcc);
	}

	/**
	 * This can be called by exterior to get selection BUT this is not the view
	 * that dynamically records what must be selected
	 * 
	 * @return The sip profile that has been selected, or a profile with id -1
	 *         if nothing
	 */
	public SipProfile getSelectedAccount() {
		SipProfile selectedAccount = null;

		if (account == null) {
			selectedAccount = new SipProfile();
			if (showExternals) {
				Map<String, String> externalsHandlers = CallHandlerPlugin
						.getAvailableCallHandlers(getContext());
				// On devices that can make GSM calls, the built-in telephony handler is returned
				// if it is among the handlers.
				boolean isGsm = Compatibility.canMakeGSMCall(getContext());
				if (isGsm) {
					for (String packageName : externalsHandlers.keySet()) {
						if (packageName
								.equalsIgnoreCase(telCmp.flattenToString())) {
							selectedAccount.id = CallHandlerPlugin
									.getAccountIdForCallHandler(getContext(),
											packageName);
							return selectedAccount;
						}
					}
				}
				// Otherwise the first handler in map iteration order is used; the telephony entry
				// is skipped only when GSM calls are not possible.
				for (String packageName : externalsHandlers.keySet()) {
					if (packageName.equals(telCmp.flattenToString())
							&& !isGsm) {
						continue;
					}
					selectedAccount.id = CallHandlerPlugin
							.getAccountIdForCallHandler(getContext(),
									packageName);
					return selectedAccount;
				}
			}
			// With no external handler, -1 signals that nothing is selected.
			selectedAccount.id = -1L;
		} else {
			selectedAccount = account;
		}

		return selectedAccount;
	}

	/**
	 * Content observer class to get advised of changes in account status, so
	 * that indicator can be updated.
	 */
	class AccountStatusContentObserver extends ContentObserver {
		public AccountStatusContentObserver(Handler h) {
			super(h);
		}

		@Override
		public void onChange(boolean selfChange) {
			Log.d(THIS_FILE, "Accounts status.onChange( " + selfChange + ")");
			// Reruns the full selection, so every status change also refreshes the label and the
			// balance view.
			updateRegistration();
		}
	}

}
