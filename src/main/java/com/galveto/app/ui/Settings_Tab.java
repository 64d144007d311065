/*
 * Runs the login screen for a SIP dialer account: it reads a brand pin, username, password and
 * phone number, checks them, and sends them to a provisioning web service on a background task.
 * When the service returns status 5, the settings parsed into DataParsing are copied into
 * preferences and into the SipProfile row with database id 1, which is inserted or updated, and
 * HomeSIP is brought to the front. onResume copies Splash's static request parameters from several
 * SharedPreferences files, so it must run before a submit can reach the right server. The static
 * status field carries the service result from doInBackground to onPostExecute.
 */
package com.galveto.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.galveto.app.Iconstants.DataParsing;
import com.galveto.app.R;
import com.galveto.app.api.ISipService;
import com.galveto.app.api.SipProfile;
import com.galveto.app.db.DBProvider;
import com.galveto.app.utils.Log;
import com.galveto.app.utils.PreferencesProviderWrapper;

import java.io.FileInputStream;

/**
 * Uses a single account slot: every load reads profile id 1, and an id of -1 means that row does
 * not exist yet.
 */
public class Settings_Tab extends Activity
{
	/**
	 * Caller id from the default preferences; buildAccount reads it and setProfileAccount puts it
	 * in front of the SIP address in acc_id.
	 */
	private String callId;
	Button submit;
	private EditText mETphone;
	private EditText mEtUsername;
	Button cancel;
	private String username, password,brandpin;
	private EditText mEtPassword,mEtbrandpin;
	private TextView tv_version;
	private  CheckBox mshowPassword;
	private InputMethodManager mInputMethodManager;
	String tabnum;
	/**
	 * Static, so every instance of this screen shares it; onPostExecute shows error alerts only
	 * while it is true.
	 */
	private static boolean is_screen_active = false;
	private SipProfile account;
	/**
	 * Result code of the last provisioning request, written on the background thread and read in
	 * onPostExecute: 5 means accepted, 2 inactive, 3 no answer, 111 suppresses the alert.
	 */
	private static int status = 0;
	 private SharedPreferences sp,sp_webmethod,sp_brandkey,sp_countrykey,sp_carrierkey,sp_imeikey,sp_versionkey;
	 private PreferencesProviderWrapper prefProviderWrapper;
	 /**
	  * Used by exit_dialog only when it is non-null.
	  */
	 public static ISipService service;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_tab);
		
		is_screen_active = true;
		prefProviderWrapper = new PreferencesProviderWrapper(
				getApplicationContext());
	
        this.mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        

		// Keeps the keyboard hidden when the screen opens, until the user taps a field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mEtbrandpin = findViewById(R.id.brandpin);
		mEtUsername = findViewById(R.id.screen_identity_editText_impi);
		mETphone = findViewById(R.id.screen_identity_editText_phone);
		mEtPassword = findViewById(R.id.screen_identity_editText_password);
		
		mshowPassword = findViewById(R.id.screen_identity_checkBox_showPassword);
		tv_version = findViewById(R.id.version);
		
		submit = findViewById(R.id.screen_identity_btnsubmit);
		cancel = findViewById(R.id.screen_identity_btncancel);
		
		cancel.setVisibility(View.INVISIBLE);
		// Loads the stored account so onResume can decide between showing its saved values and
		// showing hints.
		account = SipProfile.getProfileFromDbId(this,1, DBProvider.ACCOUNT_FULL_PROJECTION);
		
		 PackageInfo pinfo;
		// If the package lookup fails, the version label keeps its layout text.
		try {
		pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		tv_version.setText("Version:"+pinfo.versionName);
		} catch (Exception e) {
		}

		
		mshowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{	
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
			{
				 if (isChecked)
				 {
					 mshowPassword.setButtonDrawable(R.drawable.show_hover);
					 mEtPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				 }
				 else
				 {
					 mshowPassword.setButtonDrawable(R.drawable.show_normal);
					 mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				 }
			}
		});
 
		submit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Login.reg_bal = true;
				prefProviderWrapper.getPreferenceBooleanValue("registered", false);
					HomeSIP.calloghit=true;
					// A non-zero first byte in abc.txt means a call is still in progress
					int value = 0;
					try {
						
					
					// A missing file lands in the catch and leaves value at 0; an empty file makes
					// read() return -1. Both count as no call, so login goes ahead.
					FileInputStream fis = openFileInput("abc.txt");
					value = fis.read();
					fis.close();
				} catch (Exception e) {
				}
					
					
					if((value == 0) || (value == -1)){
						 buildAccount();
					}else{
						invokeCloseDialog("Please disconnect the call first");
					}
				 if (mInputMethodManager != null) {
	                    mInputMethodManager.hideSoftInputFromWindow(
	                    		mEtPassword.getWindowToken(), 0);
	                }
				
				
			}
			private void invokeCloseDialog(final String msg) 
			{
				final Dialog dialog = new Dialog(Settings_Tab.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.dialog);
				TextView tv_title = dialog.findViewById(R.id.tv_alert_title);
				Button yes = dialog.findViewById(R.id.btn_alert_ok);
				Button no = dialog.findViewById(R.id.btn_alert_cancel);
				tv_title.setText(msg);
				
				yes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The text decides the action: a message starting with "Please" only
						// closes the dialog; any other message marks the app as quit and
						// unregisters through exit_dialog.
						if(msg.startsWith("Please")){
							dialog.dismiss();
						}else{
							prefProviderWrapper.setPreferenceBooleanValue("has_been_quit", true);
							exit_dialog();
						}
					}
				});
				no.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		
		
		
		mETphone.setText(prefProviderWrapper.getPreferenceStringValue("phonevalue",""));
		
	}
	/**
	 * Drops registration of account 1, then broadcasts the outgoing-unregister action naming
	 * HomeSIP as the activity to return to, and finishes this screen.
	 */
	private void exit_dialog()
	{
		 Log.d("HomeSIP", "True disconnection..."); 	    
	       if(service!=null){
	    	   try {
	 	  			service.setAccountRegistration(1,0);
	 	  		} catch (RemoteException e) {
	 	  			e.printStackTrace();
	 	  		}
	       	
	       }
	      
			 Intent intent = new Intent("com.galveto.app.service.ACTION_OUTGOING_UNREGISTER");
			 intent.putExtra("outgoing_activity", new ComponentName(Settings_Tab.this, HomeSIP.class));
		 		 sendBroadcast(intent);
		 finish();		
	 }


	@Override
	protected void onResume()
	{
		
		is_screen_active = true;
		if (mInputMethodManager != null) {
           mInputMethodManager.hideSoftInputFromWindow(
        		   mEtUsername.getWindowToken(), 0);
       }
		
		
		submit.setEnabled(true);
		
		mshowPassword.setChecked(false);
		mEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		 PreferencesProviderWrapper ppp= new PreferencesProviderWrapper(getApplicationContext());
		 // Keeps the previously selected tab in tabnum, then records 3 as the current tab.
		 tabnum = ppp.getPreferenceStringValue("tab_num","0");
			 ppp.setPreferenceStringValue("tab_num","3");
			
		// A stored account fills the fields with its values; without one, only hints are shown.
		if (account.id != -1)
		{
			
			updateDataBaseDescriptions();
			
		} 
		else
		{
			
			updateDescriptions();
		}
		
		sp = getApplicationContext().getSharedPreferences("opxmllink", MODE_PRIVATE);
		sp_webmethod = getApplicationContext().getSharedPreferences("method_name", MODE_PRIVATE);
		sp_brandkey = getApplicationContext().getSharedPreferences("key", MODE_PRIVATE);
		sp_countrykey = getApplicationContext().getSharedPreferences("counrtkey", MODE_PRIVATE);
		sp_carrierkey = getApplicationContext().getSharedPreferences("ispkey", MODE_PRIVATE);
		sp_imeikey = getApplicationContext().getSharedPreferences("imeikey", MODE_PRIVATE);
		sp_versionkey = getApplicationContext().getSharedPreferences("versionkey", MODE_PRIVATE);
		
		// These static values are the endpoint and keys that doInBackground's request uses, so
		// they are read again on each resume.
		Splash.userSettings_httpLink = sp.getString("opxmllink","");
		Splash.METHOD_NAME = sp_webmethod.getString("method_name", "");
		Splash.SOAP_ACTION = Splash.METHOD_NAME;
		Splash.brand_key = sp_brandkey.getString("webkey","").trim();
		Splash.country_key = sp_countrykey.getString("save_country_key","").trim();
		Splash.isp_key = sp_carrierkey.getString("save_carrier_key","").trim();
		Splash.imei_key = sp_imeikey.getString("save_imei_key","").trim();
		Splash.versionNum_key = sp_versionkey.getString("save_version_key","").trim();

		super.onResume();
	}
	
	
	@Override
	public void onBackPressed()
	{
		// Hands the back press to the parent activity, which hosts this screen as a tab.
		super.getParent().onBackPressed();
	}

	/**
	 * Checks the fields and starts the background login only if they pass; otherwise it shows an
	 * alert and nothing is sent.
	 */
	protected void buildAccount()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		brandpin =  mEtbrandpin.getText().toString().trim();
		username =  mEtUsername.getText().toString().trim();
		password = mEtPassword.getText().toString().trim();
		

		callId = prefs.getString("caller_id", "");
		// Fields are trimmed first, so an entry made only of spaces counts as empty.
		if((brandpin.trim().length()==0)||(username.trim().length()==0)||password.length()==0)
		{	
			new AlertDialog.Builder(this)
	        .setTitle("ALERT")
	        .setMessage(" Please enter the credentials ")
	        .show();
		} 
		else if(brandpin.contains(" ")||username.contains(" "))
		{
			new AlertDialog.Builder(this)
	        .setTitle("ALERT")
	        .setMessage("Please enter the valid credentials")
	        .show();
		}	
		else
		{
			new getAccount_details().execute();
		}
		
	}
	
	/**
	 * Must run only after a status-5 response, because every value it stores comes from the fields
	 * DataParsing filled during that request.
	 */
	protected void setProfileAccount()
	{
		prefProviderWrapper = new PreferencesProviderWrapper(getApplicationContext());
		prefProviderWrapper.setPreferenceStringValue("ptime", DataParsing.size.trim());
		prefProviderWrapper.setPreferenceStringValue("vpn", DataParsing.vpn.trim());
		prefProviderWrapper.setPreferenceStringValue("newkey", DataParsing.newkey.trim());
		prefProviderWrapper.setPreferenceStringValue("en_pref", DataParsing.en_pref);
		prefProviderWrapper.setPreferenceStringValue("pref", DataParsing.prefix.trim());
		prefProviderWrapper.setPreferenceStringValue("oldkey", DataParsing.oldkey.trim());
		prefProviderWrapper.setPreferenceStringValue("phonevalue", mETphone.getText().toString());
	
		// Empty server values fall back to defaults: SIP port 2635, RTP port 4000, re-registration
		// 1800 seconds and keep-alive interval 5.
		if((DataParsing.sprt==null)||(DataParsing.sprt.length()==0))
				{
			prefProviderWrapper.setPreferenceStringValue("sprt", "2635");
				}
		else
		{
			prefProviderWrapper.setPreferenceStringValue("sprt", DataParsing.sprt.trim());
		}
		
		
		if(DataParsing.rtrp.trim().length()==0)
		{
			
			prefProviderWrapper.setPreferenceStringValue("rtrp", "4000");
	        account.rtp_port = 4000;
			
		}
		else{
			prefProviderWrapper.setPreferenceStringValue("rtrp", DataParsing.rtrp.trim());
			account.rtp_port = Integer.parseInt(DataParsing.rtrp.trim());

		}
		account.display_name = username;
		account.username = username;
		account.data = password;
		
		if(DataParsing.rereg.trim().length()==0)
		{
			 prefProviderWrapper.setPreferenceStringValue("rereg", "1800");
		        account.reg_timeout = 1800;
		}
		else{
			 prefProviderWrapper.setPreferenceStringValue("rereg", DataParsing.rereg.trim());
		        account.reg_timeout = Integer.parseInt(DataParsing.rereg.trim());

		}
		
		if(DataParsing.keep.trim().length()==0)
		{
			account.ka_interval = 5;

		}
		else{
		
			account.ka_interval = Integer.parseInt(DataParsing.keep.trim());

		}
		
		
        account.reg_uri = "sip:"+DataParsing.registrarIp.trim();
		
		String[] serverParts = account.reg_uri.split(":");
		account.acc_id = callId+"<sip:" + Uri.encode(username) + "@"+ serverParts[1].trim() + ">";
       
		account.realm = "*";
        account.scheme = "Digest";
		
		account.datatype = 0;
		account.transport = 0;
		
		
		// The outbound proxy is set only when the server's vpn flag is "on", ignoring case;
		// otherwise the account has no proxy list.
		if((DataParsing.vpn.trim().equalsIgnoreCase("on")))
		{
			account.proxies = new String[]{"sip:" + DataParsing.ip.trim()};
		}
		else 
		{
			account.proxies = null;			
		}
		
		// For an account that is already stored, registration is dropped and the SIP stack stopped
		// before onPostExecute writes the new values to the database.
		if(account.id!=-1)
		{
		
				if(HomeSIP.service != null){
					
		    		try {
						HomeSIP.service.setAccountRegistration(1, 0);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					try{
						HomeSIP.service.sipStop();
					}catch(RemoteException e)
					{
						e.printStackTrace();
					}
		    		}	

			}  
		
	}
	
	private class getAccount_details extends AsyncTask<Void, Void, Void> 
	{

    	/**
    	 * Created in onPreExecute and dismissed on success, or on failure while the screen is
    	 * active.
    	 */
    	private ProgressDialog progressDialog;
    	
		@Override
		protected void onPreExecute()
		{
		    
			ConnectivityManager connec = (ConnectivityManager) Settings_Tab.this.getSystemService(Context.CONNECTIVITY_SERVICE);
			 NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			 NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			 if(mobile!=null)
				 mobile.isConnectedOrConnecting();	
			 wifi.isConnectedOrConnecting();
				
				// Turning off submit stops a second request from starting while this one runs;
				// every path that shows a result turns it back on.
				submit.setEnabled(false);
				DataParsing.balance = "";
				// Reloads account 1 from the database so the values written after the response
				// build on the current row.
				account =  SipProfile.getProfileFromDbId(Settings_Tab.this,1, DBProvider.ACCOUNT_FULL_PROJECTION);
				// The last argument makes the progress dialog cancelable by the user.
				progressDialog = ProgressDialog.show(Settings_Tab.this, null, "Registering ...", true, true);

		
		}
		
		@Override
		protected Void doInBackground(Void... arg0)
		{
			
			try
			{
				Splash.status_opxml = 11;
				// Sends the brand pin and credentials to the link loaded in onResume; the status
				// code it returns picks the branch in onPostExecute.
				status = DataParsing.setOPXMLData(Splash.userSettings_httpLink, brandpin, username, password);
					
			}
			catch(Exception e)
			{
				// A failed request counts as no answer, not as the previous attempt's outcome.
				status = 3;
				System.out.println("Exception in Reading the Contacts");
			}
			

			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			
			// Status 5 means the server accepted the credentials
			if(status==5)
			{
				
				 setProfileAccount();
				 
				   // Id -1 means no stored account yet, so a new row is inserted; otherwise the
				   // row with that id is updated.
				   if(account.id == -1)
				   {
					   Settings_Tab.this.getContentResolver().insert(SipProfile.ACCOUNT_URI, account.getDbContentValues());
				   }
				   else 
				   {
					   Settings_Tab.this.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE,account.id), account.getDbContentValues(), null,null);
				   }

				   submit.setEnabled(true);
					close();
					 progressDialog.dismiss();
	
			} 
			else
			{
				// Failure alerts are skipped when status is 111. Otherwise any code but 2 or 3
				// shows the default "Wrong Dialer" message.
				if (is_screen_active && status != 111)
				{
					String msg = "Wrong Dialer";
					if (status == 2)
					{
						msg = "Inactive Dialer";
					}
					if (status == 3)
					{
						msg = "Please check your network connection is ON and contact support team for more information";
					}
					
					submit.setEnabled(true);
					new AlertDialog.Builder(Settings_Tab.this)
			        .setTitle("ALERT")
			        .setMessage(msg)
			        .show();
					try{
					progressDialog.dismiss();
					
					}catch (Exception e) {
					}
					
				}
				

			}
			
		}
	}
		
	/**
	 * Records tab 1 as the one to show, hides the dialer's balance view if it is reachable, and
	 * brings HomeSIP to the front, clearing activities above it.
	 */
	private void close() 
	{
		prefProviderWrapper.setPreferenceStringValue("set_tab","1");
		// Any exception from the balance view is ignored, so the jump to HomeSIP still happens.
		try{
			 Dialerpage.bal.setVisibility(View.INVISIBLE);
		   }
		   catch (Exception e) {
		}
		Intent intent=new Intent(this,HomeSIP.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Fills the form from the stored account, and the phone field from the phonevalue preference
	 * that setProfileAccount saves.
	 */
	private void updateDataBaseDescriptions() 
	{
	
		mEtbrandpin.setText(account.display_name);
		mEtUsername.setText(account.username);
	    mEtPassword.setText(account.data);
	    mETphone.setText(prefProviderWrapper.getPreferenceStringValue("phonevalue"));
	   
	    
	}

	/**
	 * Used when no account is stored: leaves the fields empty and shows hints only.
	 */
	private void updateDescriptions() 
	{
	
		mEtbrandpin.setHint("Enter BrandPin");
		mEtUsername.setHint("Username");
		mEtPassword.setHint("Password");
		mETphone.setHint("Phone Number");
		
		
	}
	
	
}
