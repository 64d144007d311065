/*
 * Collects a brand PIN, username and password, checks them with a remote service and, on success,
 * writes a SIP account row and returns to the home screen. onCreate fills the fields from account
 * row 1 when it exists and copies service settings from several private preference files into
 * static fields of Splash. The submit button runs buildAccount, which validates the input and
 * starts getAccount_details. Its background step calls DataParsing.setOPXMLData and leaves a
 * result code in the shared static status, which onPostExecute reads on the UI thread. On code 5,
 * setProfileAccount copies the parsed server values into the profile and preferences, and then the
 * row is inserted or updated.
 */
package com.galveto.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.galveto.app.Iconstants.DataParsing;
import com.galveto.app.R;
import com.galveto.app.api.SipProfile;
import com.galveto.app.db.DBProvider;
import com.galveto.app.utils.PreferencesProviderWrapper;

public class Login extends Activity {

	private EditText mEtUsername, mEtPassword, mEtbrandpin;
	private EditText mETphone;
	private CheckBox mshowPassword;
	private SipProfile account = null;
	/**
	 * Set to true on each submit press; nothing in this class sets it back to false.
	 */
	public static boolean reg_bal = false;
	private String username, password, brandpin, callId;
	private SharedPreferences sp, sp_brandkey, sp_countrykey, sp_carrierkey,
			sp_versionkey, sp_imeikey, sp_webmethod;
	private Activity showAlert;
	/**
	 * Static, so every Login instance shares it. onCreate and onResume set it, cancel and back
	 * clear it. After a request, navigation and failure alerts depend on it being true.
	 */
	private static boolean is_screen_active = false;
	Button submit, cancel;
	/**
	 * Result code of the last setOPXMLData call, written off the UI thread and read in
	 * onPostExecute. 5 is success, 2 shows "Inactive Dialer", 3 marks an exception, 111 shows no
	 * alert, and any other value shows "Wrong Dialer".
	 */
	private static int status = 0;
	private InputMethodManager mInputMethodManager;
	/** Preferences wrapper */
	private PreferencesProviderWrapper prefProviderWrapper;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		prefProviderWrapper = new PreferencesProviderWrapper(this
				.getApplicationContext());

		mInputMethodManager = (InputMethodManager) this.getSystemService(
				Context.INPUT_METHOD_SERVICE);

		// The keyboard stays hidden when the screen opens, even though it contains several text
		// fields.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Kept as an Activity reference so the thread in saveAccount can post to the UI thread and
		// build dialogs.
		showAlert = this;

		TextView txtversion = findViewById(R.id.version);
		PackageInfo pinfo;
		// If the package lookup fails, the exception is ignored and the version label keeps its
		// layout text.
		try {
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			txtversion.setText("Version:" + pinfo.versionName);
			txtversion.setTextColor(Color.WHITE);
		} catch (Exception e) {
		}
		is_screen_active = true;
		mEtbrandpin = findViewById(R.id.brandpin);
		mEtUsername = findViewById(R.id.screen_identity_editText_impi);
		mEtPassword = findViewById(R.id.screen_identity_editText_password);
		mshowPassword = findViewById(R.id.screen_identity_checkBox_showPassword);
		mETphone = findViewById(R.id.screen_identity_editText_phone);
		submit = findViewById(R.id.screen_identity_btnsubmit);
		cancel = findViewById(R.id.screen_identity_btncancel);
		// Row 1 is the only account this screen reads or writes. An id of -1 means there is no
		// such row, so the fields get hints instead of saved values.
		account = SipProfile.getProfileFromDbId(this, 1,
				DBProvider.ACCOUNT_FULL_PROJECTION);

		if (account.id != -1L) {
			updateDataBaseDescriptions();
		} else {
			updateDescriptions();
		}

		sp = getApplicationContext().getSharedPreferences("opxmllink",
				Context.MODE_PRIVATE);
		sp_webmethod = getApplicationContext().getSharedPreferences(
				"method_name", Context.MODE_PRIVATE);
		sp_brandkey = getApplicationContext().getSharedPreferences("key",
				Context.MODE_PRIVATE);
		sp_countrykey = getApplicationContext().getSharedPreferences(
				"counrtkey", Context.MODE_PRIVATE);
		sp_carrierkey = getApplicationContext().getSharedPreferences("ispkey",
				Context.MODE_PRIVATE);
		sp_imeikey = getApplicationContext().getSharedPreferences("imeikey",
				Context.MODE_PRIVATE);
		sp_versionkey = getApplicationContext().getSharedPreferences(
				"versionkey", Context.MODE_PRIVATE);
		// Splash's static fields come from the saved preferences, so setOPXMLData later uses the
		// link stored under "opxmllink". A missing key becomes an empty string, and SOAP_ACTION is
		// the method name itself.
		Splash.userSettings_httpLink = sp.getString("opxmllink", "");
		Splash.METHOD_NAME = sp_webmethod.getString("method_name", "");
		Splash.SOAP_ACTION = Splash.METHOD_NAME;

		Splash.brand_key = sp_brandkey.getString("webkey", "").trim();
		Splash.country_key = sp_countrykey.getString("save_country_key", "")
				.trim();
		Splash.isp_key = sp_carrierkey.getString("save_carrier_key", "").trim();
		Splash.imei_key = sp_imeikey.getString("save_imei_key", "").trim();
		Splash.versionNum_key = sp_versionkey.getString("save_version_key", "")
				.trim();

		mshowPassword
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							mshowPassword
									.setButtonDrawable(R.drawable.show_hover);
							// Without the text class the field is not treated as a password, so the text shows
							mEtPassword
									.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						} else {
							mshowPassword
									.setButtonDrawable(R.drawable.show_normal);
							// Unchecked: the text class combined with the password variation masks
							// the typed characters.
							mEtPassword
									.setInputType(InputType.TYPE_CLASS_TEXT
											| InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}
					}
				});
		
		submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				reg_bal = true;
				if (mInputMethodManager != null) {
					// The keyboard is closed before any alert or progress dialog appears.
					mInputMethodManager.hideSoftInputFromWindow(
							mEtPassword.getWindowToken(), 0);
				}
				buildAccount();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				is_screen_active = false;
				finish();
			}
		});
		// The last phone number saved by setProfileAccount is restored, or the field is left
		// empty.
		mETphone.setText(prefProviderWrapper.getPreferenceStringValue(
				"phonevalue", ""));

	}

	/**
	 * Reads the three fields trimmed, so leading and trailing spaces are dropped. Reads the caller
	 * id from the default preferences; setProfileAccount later puts it before the SIP address. An
	 * empty brand PIN, username or password shows the first alert. An inner space in the brand PIN
	 * or username, for example "ab c", shows the second. Otherwise the request starts. The
	 * password is not checked for inner spaces.
	 */
	protected void buildAccount() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		brandpin = mEtbrandpin.getText().toString().trim();
		username = mEtUsername.getText().toString().trim();
		password = mEtPassword.getText().toString().trim();
		callId = prefs.getString("caller_id", "");

		if (brandpin.trim().length() == 0 || username.trim().length() == 0
				|| password.length() == 0) {
			new AlertDialog.Builder(this).setTitle("ALERT")
					.setMessage(" Please enter the credentials ").show();
		} else if (brandpin.contains(" ") || username.contains(" ")) {
			new AlertDialog.Builder(this).setTitle("ALERT")
					.setMessage("Please enter the valid credentials").show();
		} else {
			new getAccount_details().execute();
		}
	}

	/**
	 * Runs one registration request: onPreExecute prepares on the UI thread, doInBackground makes
	 * the network call, and onPostExecute stores the account and then navigates or shows an error.
	 */
	private class getAccount_details extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(
					Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobile = manager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobile != null) {
				mobile.isConnectedOrConnecting();
			}
			NetworkInfo wifi = manager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			wifi.isConnectedOrConnecting();

			// Submit stays disabled during the request. Only the alert branch of onPostExecute
			// enables it again.
			submit.setEnabled(false);
			DataParsing.balance = "";
			// Row 1 is reloaded here so that onPostExecute has the current id when it chooses
			// between insert and update.
			account = SipProfile.getProfileFromDbId(Login.this, 1,
					DBProvider.ACCOUNT_FULL_PROJECTION);
			// The dialog is indeterminate and can be cancelled by the user.
			progressDialog = ProgressDialog.show(Login.this, null,
					"Registering ...", true, true);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				Splash.status_opxml = 11;
				status = DataParsing.setOPXMLData(Splash.userSettings_httpLink,
						brandpin, username, password);

			} catch (Exception ee) {
				// Any exception, for example a failed connection, becomes code 3 and so shows the
				// network message.
				status = 3;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (status == 5) {
				// Must run before getDbContentValues, which reads the fields that
				// setProfileAccount sets on account.
				setProfileAccount();
				// -1 means row 1 did not exist when submit was pressed, so a new row is inserted.
				// Otherwise the row with that id is updated.
				if (account.id == -1L) {
					getContentResolver().insert(SipProfile.ACCOUNT_URI,
							account.getDbContentValues());
				} else {
					getContentResolver().update(
							ContentUris.withAppendedId(
									SipProfile.ACCOUNT_ID_URI_BASE, account.id),
							account.getDbContentValues(), null, null);
				}
				// If the screen has been left, the dialog is dismissed but no navigation happens.
				if (is_screen_active) {
					close();
					progressDialog.dismiss();
				} else {
					progressDialog.dismiss();
				}

			} else if (is_screen_active && status != 111) {
				// For example, status 2 gives "Inactive Dialer", 3 gives the network message, and
				// 0 or 4 give "Wrong Dialer".
				String show_reason = "Wrong Dialer";
				if (status == 2) {
					show_reason = "Inactive Dialer";
				}
				if (status == 3) {
					show_reason = "Please check your network connection is ON and contact support team for more information";
				}
				submit.setEnabled(true);
				new AlertDialog.Builder(Login.this).setTitle("ALERT")
						.setMessage(show_reason).show();
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}

		}
	}

	/**
	 * Performs the same registration as getAccount_details, but on a plain thread. The request,
	 * setProfileAccount, the content provider write and close all run off the UI thread; only the
	 * failure alert is posted back through runOnUiThread. Every non-5 status shows "Server Error."
	 * unless it is 2, and any exception closes the screen.
	 */
	private void saveAccount() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(
				Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = manager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null) {
			mobile.isConnectedOrConnecting();
		}
		NetworkInfo wifi = manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		wifi.isConnectedOrConnecting();

		submit.setEnabled(false);

		account = SipProfile.getProfileFromDbId(this, 1,
				DBProvider.ACCOUNT_FULL_PROJECTION);
		try {
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						boolean is_opxml = true;
						if (is_opxml) {
							status = DataParsing.setOPXMLData(
									Splash.userSettings_httpLink, brandpin,
									username, password);
							if (status == 5) {
								setProfileAccount();
								if (account.id == -1L) {
									getContentResolver().insert(
											SipProfile.ACCOUNT_URI,
											account.getDbContentValues());
								} else {
									getContentResolver().update(
											ContentUris
													.withAppendedId(
															SipProfile.ACCOUNT_ID_URI_BASE,
															account.id),
											account.getDbContentValues(), null,
											null);
								}
								close();
							} else {
								showAlert.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (is_screen_active) {
											String show_reason = "Server Error.";
											if (status == 2) {
												show_reason = "Inactive Dialer";
											}
											submit.setEnabled(true);
											new AlertDialog.Builder(showAlert)
													.setTitle("ALERT")
													.setMessage(show_reason)
													.show();
										}
									}
								});
							}
						} else {
							status = 5;
							setProfileAccount();
							if (account.id == -1L) {
								getContentResolver().insert(
										SipProfile.ACCOUNT_URI,
										account.getDbContentValues());
							} else {
								getContentResolver().update(
										ContentUris.withAppendedId(
												SipProfile.ACCOUNT_ID_URI_BASE,
												account.id),
										account.getDbContentValues(), null,
										null);
							}
							close();
						}
					} catch (Exception ee) {
						close();
						ee.printStackTrace();
					}

				}
			};
			t.start();
		} catch (Exception e) {
			close();
			e.printStackTrace();
		}

	}

	/**
	 * Clearing the flag before finishing means a request still in progress will neither navigate
	 * nor show an alert.
	 */
	@Override
	public void onBackPressed() {
		is_screen_active = false;
		finish();
	}

	@Override
	protected void onResume() {
		// Set again so that a request finishing after the user returns can navigate or report.
		is_screen_active = true;
		super.onResume();
	}

	/**
	 * Copies the values parsed by DataParsing into preferences and into account. It expects
	 * account to be loaded and username, password and callId to be set by buildAccount. Empty
	 * values get defaults: sprt becomes "2635", the RTP port 4000, the registration timeout 1800
	 * and the keep-alive interval 5.
	 */
	protected void setProfileAccount() {
		prefProviderWrapper = new PreferencesProviderWrapper(
				getApplicationContext());
		prefProviderWrapper.setPreferenceStringValue("ptime",
				DataParsing.size.trim());
		prefProviderWrapper.setPreferenceStringValue("vpn",
				DataParsing.vpn.trim());
		prefProviderWrapper.setPreferenceStringValue("newkey",
				DataParsing.newkey.trim());
		prefProviderWrapper.setPreferenceStringValue("en_pref",
				DataParsing.en_pref);
		prefProviderWrapper.setPreferenceStringValue("pref",
				DataParsing.prefix.trim());
		prefProviderWrapper.setPreferenceStringValue("oldkey",
				DataParsing.oldkey.trim());
		prefProviderWrapper.setPreferenceStringValue("phonevalue",
				mETphone.getText().toString());
		// sprt is the only field here tested for null before it is used.
		if (DataParsing.sprt == null || DataParsing.sprt.length() == 0) {
			prefProviderWrapper.setPreferenceStringValue("sprt", "2635");

		} else {
			prefProviderWrapper.setPreferenceStringValue("sprt",
					DataParsing.sprt.trim());
		}
		if (DataParsing.rtrp.trim().length() == 0) {
			prefProviderWrapper.setPreferenceStringValue("rtrp", "4000");
			account.rtp_port = 4000;

		} else {
			prefProviderWrapper.setPreferenceStringValue("rtrp",
					DataParsing.rtrp.trim());
			// Non-numeric text, for example "40a0", makes parseInt throw NumberFormatException.
			// The same holds for rereg and keep below.
			account.rtp_port = Integer.parseInt(DataParsing.rtrp.trim());
		}
		account.display_name = username;
		account.username = username;
		account.data = password;

		if (DataParsing.rereg.trim().length() == 0) {
			prefProviderWrapper.setPreferenceStringValue("rereg", "1800");
			account.reg_timeout = 1800;

		} else {
			prefProviderWrapper.setPreferenceStringValue("rereg",
					DataParsing.rereg.trim());
			account.reg_timeout = Integer.parseInt(DataParsing.rereg.trim());
		}

		if (DataParsing.keep.trim().length() == 0) {
			account.ka_interval = 5;
		} else {
			account.ka_interval = Integer.parseInt(DataParsing.keep.trim());
		}

		// Worked example: registrarIp "host:5060" gives reg_uri "sip:host:5060". The split then
		// gives "host" as the second part, so acc_id becomes callId + "<sip:user@host>" without
		// the port. Uri.encode escapes reserved characters in the username.
		account.reg_uri = "sip:" + DataParsing.registrarIp.trim();
		String[] serverParts = account.reg_uri.split(":");
		account.acc_id = callId + "<sip:" + Uri.encode(username) + "@"
				+ serverParts[1].trim() + ">";
		account.realm = "*";
		account.scheme = "Digest";
		account.datatype = 0;
		account.transport = 0;
		// A vpn value of "on" in any letter case sends traffic through DataParsing.ip as the only
		// proxy. Any other value leaves no proxy.
		if (DataParsing.vpn.trim().equalsIgnoreCase("on")) {
			account.proxies = new String[] { "sip:" + DataParsing.ip.trim() };
		} else {
			account.proxies = null;
		}

		// For an existing row, if the SIP service is bound, it gets setAccountRegistration(1, 0)
		// and is then stopped. A RemoteException from either call is only printed.
		if (account.id != -1L) {
			if (HomeSIP.service != null) {
				try {
					HomeSIP.service.setAccountRegistration(1, 0);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				try {
					HomeSIP.service.sipStop();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

	}

	private void close() {
		Intent intent = new Intent(this, HomeSIP.class);
		// CLEAR_TOP removes any activities above an existing HomeSIP instance, and finish then
		// removes this screen as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	private void updateDataBaseDescriptions() {
		// The brand PIN field shows display_name, which setProfileAccount sets to the username;
		// the password field shows data.
		mEtbrandpin.setText(account.display_name);
		mEtUsername.setText(account.username);
		mEtPassword.setText(account.data);
		mETphone.setText(prefProviderWrapper
				.getPreferenceStringValue("phonevalue"));
	}

	private void updateDescriptions() {
		// The asterisks mark the three fields that buildAccount requires.
		mEtbrandpin.setHint("BrandPin*");
		mEtUsername.setHint("Username*");
		mEtPassword.setHint("Password*");
		mETphone.setText(prefProviderWrapper
				.getPreferenceStringValue("phonevalue"));

	}
}
