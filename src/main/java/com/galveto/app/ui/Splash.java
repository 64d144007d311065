/*
 * Runs as the startup screen: it prepares provisioning settings, gathers device details, then
 * opens either the home screen or the login screen. onCreate writes default provisioning values
 * into several preference files when no link is stored, then loads them back into the static
 * fields. It stores country, ISP, device ID and app version in static fields and in preferences,
 * then starts a background thread. If an account with database id 1 exists, the thread provisions
 * it through saveAccount, and a status of 5 opens HomeSIP. Otherwise, or on failure, it opens
 * Login or shows an error dialog, unless the user pressed back.
 */
package com.galveto.app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.galveto.app.Iconstants.DataParsing;
import com.galveto.app.R;
import com.galveto.app.api.SipProfile;
import com.galveto.app.db.DBAdapter;
import com.galveto.app.db.DBProvider;
import com.galveto.app.utils.GetLocation;
import com.galveto.app.utils.Log;
import com.galveto.app.utils.PreferencesProviderWrapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class Splash extends Activity {
	public static int totalAccounts;
	/**
	 * Holds the provisioning result returned by DataParsing.setOPXMLData; 5 is the only value this
	 * class treats as success, and it is also the starting value.
	 */
	public static int status = 5;
	/**
	 * Set to 22 each time the screen is created, and back to 11 just before each provisioning
	 * request in saveAccount.
	 */
	public static int status_opxml = 11;
	
	private DBAdapter database;
		
	/**
	 * Holds the default provisioning link, which is stored under "opxmllink" on first run; after
	 * onCreate this field holds whatever that preference holds.
	 */
	public static String userSettings_httpLink = "https://provisioning.example";
	
	public static String NAMESPACE = "https://provisioning.example";
	
	public static String BAL_SOAP_ACTION	= 	"Seagull"; 
	public static String BAL_METHOD_NAME	=	"Seagull";
	
	/**
	 * Overwritten in onCreate with the stored METHOD_NAME, so after startup both fields hold the
	 * same value.
	 */
	public static String SOAP_ACTION	= 	"Jolly"; 
	public static String METHOD_NAME	=	"Jolly";
	
	/**
	 * Holds default key strings that are stored on first run; onCreate then reloads each one
	 * trimmed from its preference, so stored values take precedence over these literals.
	 */
	public static String brand_key	= 	"lsxctu";
	public static String country_key	= 	"veapspqy";
	public static String isp_key	= 	"hyxvptmh";
	public static String imei_key	= 	"fvtqqbed";
	public static String versionNum_key	= 	"ptebzhpc";
	public static String Osversion_key	= 	"djpcuesb";
	
	
	/**
	 * Filled during onCreate: country and isp by getLocationname, imei and versionNum afterwards,
	 * and osversionNum from Build.VERSION.RELEASE.
	 */
	public static String country 			= "";
	public static String isp 				= "";
	public static String imei 				= "";
	public static String versionNum 		= "";
	public static String osversionNum 		= "";
	
	GetLocation gps;
	
	private PreferencesProviderWrapper prefProviderWrapper;
	private SipProfile account = null;
	private SharedPreferences sp;
	/**
	 * Each of these preference handles keeps one value in its own file, and file names and keys
	 * differ (file "counrtkey" uses key "save_country_key"), so both spellings must stay as
	 * written for stored values to be found.
	 */
	private SharedPreferences sp_webmethod;
	private SharedPreferences sp_brandkey;
	private SharedPreferences sp_countrykey;
	private SharedPreferences sp_carrierkey;
	private SharedPreferences sp_imeikey;
	private SharedPreferences sp_versionkey;
	private SharedPreferences sp_shortcut_app;
	private SharedPreferences sp_locationname;
	private SharedPreferences sp_ispname;
	private SharedPreferences sp_imeinum;
	private SharedPreferences sp_versionnum;
	
	private boolean alert_status = false;
	/**
	 * Set by onBackPressed; the background thread checks it so no new screen starts after the user
	 * has backed out.
	 */
	private boolean backbutton_status;
	/**
	 * True when mobile data is connected or connecting; getLocationname reads it to choose between
	 * the SIM operator name and "Wifi".
	 */
	boolean is3g = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
    	status_opxml =  22;
    	
    	osversionNum =  Build.VERSION.RELEASE;
    	    	
    	TextView txtversion= findViewById(R.id.spversion);    	    	    	    	    	
    	// If the package lookup fails, the version label is left as the layout defines it.
    	try{
    		PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    		txtversion.setText("Version:"+pinfo.versionName);      		 
    		txtversion.setTextColor(Color.WHITE); 
    	}
    	catch(Exception e){}    	
    	
    	prefProviderWrapper=new PreferencesProviderWrapper(getApplicationContext());
		// The thread later reads account.id; an id of -1 means no account exists yet, which sends
		// the user to Login.
		account 		= 	SipProfile.getProfileFromDbId(Splash.this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		prefProviderWrapper.setPreferenceBooleanValue("isContact", false);
		 		 
		  // A missing network type throws and shows the error dialog; of the results, only the
		  // mobile one is kept, in is3g, for the ISP.
		  try {    
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				is3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
				cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();		
		  } 
		  catch(Exception e){
					showDialogError("Please make sure your Network Connection is ON ");        	
		  }
        
    											 
		  //Get shared preference url for opxml & set values
		sp = getApplicationContext().getSharedPreferences("opxmllink", MODE_PRIVATE);
		sp_webmethod = getApplicationContext().getSharedPreferences("method_name", MODE_PRIVATE);
		sp_brandkey = getApplicationContext().getSharedPreferences("key", MODE_PRIVATE);
		sp_countrykey = getApplicationContext().getSharedPreferences("counrtkey", MODE_PRIVATE);
		sp_carrierkey = getApplicationContext().getSharedPreferences("ispkey", MODE_PRIVATE);
		sp_imeikey = getApplicationContext().getSharedPreferences("imeikey", MODE_PRIVATE);
		sp_versionkey = getApplicationContext().getSharedPreferences("versionkey", MODE_PRIVATE);		
		sp_shortcut_app = getApplicationContext().getSharedPreferences("appshortcut", MODE_PRIVATE);
		sp_locationname = getApplicationContext().getSharedPreferences("locationname", MODE_PRIVATE);
		sp_ispname = getApplicationContext().getSharedPreferences("ispname", MODE_PRIVATE);
		sp_imeinum = getApplicationContext().getSharedPreferences("imeinum", MODE_PRIVATE);
		sp_versionnum = getApplicationContext().getSharedPreferences("versionnum", MODE_PRIVATE);		
				
			String opxml = sp.getString("opxmllink", "");

			if(opxml.length()==0 || opxml.equals("http://")){
				
				SharedPreferences.Editor save_link = sp.edit();
				save_link.putString("opxmllink", userSettings_httpLink);
				save_link.commit();
				
				SharedPreferences.Editor save_method = sp_webmethod.edit();
				save_method.putString("method_name", METHOD_NAME);
				save_method.commit();
				
				SharedPreferences.Editor save_key = sp_brandkey.edit();
				save_key.putString("webkey", brand_key);
				save_key.commit();
				
				SharedPreferences.Editor save_country_key = sp_countrykey.edit();
				save_country_key.putString("save_country_key", country_key);
				save_country_key.commit();
				
				SharedPreferences.Editor save_carrier_key = sp_carrierkey.edit();
				save_carrier_key.putString("save_carrier_key", isp_key);
				save_carrier_key.commit();
								
				SharedPreferences.Editor save_imei_key = sp_imeikey.edit();
				save_imei_key.putString("save_imei_key", imei_key);
				save_imei_key.commit();
								
				SharedPreferences.Editor save_version_key = sp_versionkey.edit();
				save_version_key.putString("save_version_key", versionNum_key);
				save_version_key.commit();
				
			}
				// Reads every value back, so the static fields reflect stored settings;
				// METHOD_NAME falls back to an empty string, while the keys fall back to their
				// current defaults.
				userSettings_httpLink = sp.getString("opxmllink", "");
				METHOD_NAME = sp_webmethod.getString("method_name", "");
				SOAP_ACTION = METHOD_NAME;
				brand_key = sp_brandkey.getString("webkey", brand_key).trim();
				country_key = sp_countrykey.getString("save_country_key", country_key).trim();
				isp_key = sp_carrierkey.getString("save_carrier_key", isp_key).trim();
				imei_key = sp_imeikey.getString("save_imei_key", imei_key).trim();
				versionNum_key = sp_versionkey.getString("save_version_key", versionNum_key).trim();
				
			 try {

				    // Writes a single zero byte to the private file "abc.txt", replacing any
				    // previous contents; any failure is ignored.
				    FileOutputStream fos = openFileOutput("abc.txt", MODE_PRIVATE);
				    fos.write(0);
				    fos.close();

				} catch (Exception e) {

				}
			// Must run after is3g is set and after sp_locationname and sp_ispname are opened,
			// because getLocationname uses all three.
			getLocationname();
			
				try {
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				// If the lookup throws, for example without phone permission, "00000" is stored
				// instead.
				imei = telephonyManager.getDeviceId();
				} catch (Exception e) {
					imei = "00000";
					Log.e("Splash", "Impossible to find imei !!");
				}
					
							
				try {     
					versionNum = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
				}
				catch (PackageManager.NameNotFoundException e) {
					versionNum = "1.3.2";
					Log.e("Splash", "Impossible to find version of current package !!");
				}
								
				// The device ID and app version are saved under their own preference files, next
				// to the country and ISP values that getLocationname saved.
				SharedPreferences.Editor save_imei = sp_imeinum.edit();
				save_imei.putString("imeinum", imei);
				save_imei.commit();
				
				SharedPreferences.Editor save_version = sp_versionnum.edit();
				save_version.putString("versionnum", versionNum);
				save_version.commit();
				
				// Cleared on every launch, before provisioning runs.
				DataParsing.balance = "";
				
				// saveAccount, which opens the database and passes the provisioning link to
				// DataParsing, runs on this thread so the main thread is not blocked.
				new Thread() {
					int wait = 0;
				    
				   @Override
				   public void run() {
				        try {
				        		if(account.id != -1 ){
		        					saveAccount();
		        					// Only a status of 5 leads to HomeSIP; the splash screen
		        					// finishes in that case even if back was pressed and no screen
		        					// was started.
		        					if((Splash.status == 5)){
			        					
			        					if(!backbutton_status) {
			        						Login.reg_bal = true;
				        					startActivity(new Intent(Splash.this , HomeSIP.class));
			        					}	        					
	        								        								        					
			        					Splash.this.finish();
		        					}
		        				}else{
		        					// no account yet: keep the splash screen up for three seconds
		        					while(wait < 3000)
		        					{
		        						sleep(100);
		        						wait += 100;
		        					}
		        				}
				        }
				        catch(Exception e) {
				        	// the block below falls back to the login screen or an error dialog
				        }
				        finally {
				        	// Runs after either branch and after an exception; it is skipped only
				        	// when the success path already finished. For example, an existing
				        	// account with status 2, or no account once the three seconds pass,
				        	// both lead to Login.
				        	if(!(account.id != -1 && Splash.status == 5)){
				        		if(!backbutton_status){
				        			if(!alert_status){	  
	          					startActivity(new Intent(Splash.this, Login.class));
	          					Splash.this.finish();
	          					}else
	          					{
	          						// The dialog is built through runOnUiThread because this code
	          						// runs on the background thread.
	          						Splash.this.runOnUiThread(new Runnable() {
	        					           @Override
	        					           public void run() {
	        					        	    showDialogError("Please make sure that your network is connected, if the problem persists contact the Support team");
	        					           }
	        				    		});
				        			}
	          					}
				        	}
				        }

				   }
				 }.start();
			
	}

	/**
	 * Stores "true" under key "shotcut" before broadcasting, so the shortcut is requested at most
	 * once while that preference lasts; the broadcast asks the launcher to add an icon that opens
	 * Splash.
	 */
	private void createshortcut(){
		String isshortcut = sp_shortcut_app.getString("shotcut", "false");
		Log.e("Shortcut","Shortcut created :: "+isshortcut);
		if(isshortcut.equals("false")){
			SharedPreferences.Editor save_link_short = sp_shortcut_app.edit();
			save_link_short.putString("shotcut", "true");
			save_link_short.commit();
			Intent shortcutIntent = new Intent(getApplicationContext(), Splash.class);
			shortcutIntent.setAction(Intent.ACTION_MAIN);
	    
	        Intent addIntent = new Intent();
	        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
	        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "SipCaller");
	        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,Intent.ShortcutIconResource.fromContext(getApplicationContext(),R.drawable.ic_launcher_phone));
	        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
	                getApplicationContext().sendBroadcast(addIntent);
		}
	}
	
	/**
	 * Determines the country from the network country ISO first, and from a geocoded location if
	 * that ISO is empty; it then derives the ISP name from the SIM. Both values are saved to
	 * preferences even when lookups fail, using "null", "Wifi" or an empty string as fallbacks.
	 */
	private void getLocationname(){
		try {
			try{
					TelephonyManager tele_mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);    				    				
		    		country = tele_mgr.getNetworkCountryIso();
		 	}catch(Exception e){
	   			 	Log.e("Splash", "Impossible to find Country Name !!");
	   			 	country = "null";
		 	}
		 	// Only an empty ISO triggers the location lookup; the "null" set by the catch above
		 	// does not.
		 	if(country.length()==0){
		 	    gps = new GetLocation(this);
		 	    
		 	    if(gps.canGetLocation()){
		 	    	
		 	        double latitude = gps.getLatitude();
		 	        double longitude = gps.getLongitude();
		 	       String localt = Double.toString(latitude);
		 	      String logit = Double.toString(longitude);
		 	      // When both coordinates are exactly zero the geocoder is skipped, and the
		 	      // network ISO is read again.
		 	      if(localt.equals("0.0") && logit.equals("0.0"))
	    			   {
					try{
						TelephonyManager tele_mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);  				    				
			    		country = tele_mgr.getNetworkCountryIso();
			    		
			 	}catch(Exception e){
		   			 	Log.e("Splash", "Impossible to find Country Name !!");
		   			 	country = "null";
			 	}
	    			
	    		   }else{
	    			   
	    			   
	 	        //-------------get location name
			 	        Geocoder geocoder;
			            List<Address> addresses = null;
			            geocoder = new Geocoder(this, Locale.ENGLISH);
			            
			            try {
			                addresses = geocoder.getFromLocation(latitude, longitude, 1);
			                if(addresses != null && !addresses.isEmpty()) {
			                    Address returnedAddress = addresses.get(0);
			                    StringBuilder strReturnedAddress = new StringBuilder("Address:\n");
			                    for(int i=0; i<returnedAddress.getMaxAddressLineIndex(); i++) {
			                        strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
			                    }
			                    // The empty-string concatenation turns a null country name into
			                    // the text "null".
			                    country = ""+returnedAddress.getCountryName();
			                    
			                }
			                else{
			                    // When no address is found, the country becomes an empty string.
			                    country = "";
			                }
			            } catch (IOException e) {              
			                e.printStackTrace();
			                Log.e("Splash", "Impossible to find GPS Country Name !!");
			                country = "null";
			            }// get location name
	    			   }
	 	    }
	 	    else{
		 		country = "null";
	 	    }
		 }
		 
		try {		     	
		 		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		 		String operatorName = tm.getSimCountryIso();
		 		// The operator name is used only when the SIM has a country ISO and mobile data is
		 		// active. For example, a SIM with ISO "de" on mobile data gives the carrier name,
		 		// the same SIM on Wi-Fi gives "Wifi", and an empty carrier name becomes "wifi".
		 		if (operatorName.length()!=0 && is3g){	 			
		 			operatorName = tm.getSimOperatorName();
		 		}
		 		else{
		 			operatorName = "Wifi";		 			
		 		}
		 		if(operatorName.length()==0){
		 			isp = "wifi";
		 		}
		 		else{
		 			isp = operatorName; 
		 		}
		 }catch(Exception e){
			 	Log.e("Splash", "Impossible to find ISP !!");
			 	isp = "Wifi";
		 }
		 
		}catch(Exception e){
			Log.e("Splash", "Impossible to find CountryName & ISP !!");
			country = "";
			isp = "";
		}
		
		SharedPreferences.Editor save_country = sp_locationname.edit();
		save_country.putString("locationname", country);
		save_country.commit();
		
		SharedPreferences.Editor save_isp = sp_ispname.edit();
		save_isp.putString("ispname", isp);
		save_isp.commit();
	}
	

	/**
	 * The dialog cannot be cancelled, and its OK button finishes the activity.
	 */
	private void showDialogError(String msg) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.warning)
		.setMessage(msg)
		.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Splash.this.finish();
			}
		})
		.setCancelable(false)
		.show();    
	}//showDialogError
	
	/**
	 * Leaving the app, for example with Home, finishes the splash screen; backbutton_status stays
	 * false here, so the background thread may still start the next screen.
	 */
	@Override
	protected void onUserLeaveHint() {
		finish();
	}//onUserLeaveHint
	
	/**
	 * Opens the database, reloads profile id 1 and sends its display name, username and data (or
	 * nulls if no profile is found) with the provisioning link to DataParsing.setOPXMLData. A
	 * status of 5 records splash_status "True" and calls save, which closes the database; any
	 * other status records "False" and closes the database here.
	 */
	private void saveAccount() {
		database 		= 	new DBAdapter(this);
		database.open();
		account 		= 	SipProfile.getProfileFromDbId(Splash.this, 1, DBProvider.ACCOUNT_FULL_PROJECTION);
		try { 
			Splash.status_opxml = 11;
			Splash.status =  DataParsing.setOPXMLData(userSettings_httpLink, account!=null?account.display_name:null, account!=null?account.username:null, account!=null?account.data:null);
			if(Splash.status == 5) {
				prefProviderWrapper.setPreferenceStringValue("splash_status", "True");				
				save();			
			}else{				
				prefProviderWrapper.setPreferenceStringValue("splash_status", "False");				
				database.close();
			}
		}catch (Exception ee) {
			// On an exception the database is closed here; otherwise save() or the branch above
			// closes it.
			database.close();
			ee.printStackTrace();
		}
	}//saveAccount
	
	private void save() {
		
		// Applies parsed provisioning values with defaults: an empty rereg gives a timeout of
		// 1800, an empty rtrp gives RTP port 4000, and an empty keep gives a keep-alive of 5. A
		// non-numeric value makes parseInt throw, which saveAccount catches.
		if(account.id != -1) {
			if(DataParsing.rereg.trim().length()!=0)
				account.reg_timeout = Integer.parseInt(DataParsing.rereg.trim());
			else
				account.reg_timeout = 1800;
			if(DataParsing.rtrp.trim().length()!=0)
				account.rtp_port = Integer.parseInt(DataParsing.rtrp.trim());
			else
				account.rtp_port = 4000;
			account.reg_uri = "sip:" + DataParsing.registrarIp.trim();
			if(DataParsing.keep.trim().length()!=0)
				account.ka_interval = Integer.parseInt(DataParsing.keep.trim());
			else
				account.ka_interval = 5;
			String[] serverParts = account.reg_uri.split(":");
			String callId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("caller_id", "");
			if (callId!=null && callId.length()!=0)
				account.acc_id = callId + " <sip:" + Uri.encode(account.username) +"@"+ serverParts[1].trim() + ">";
			// A vpn value of "on", in any letter case, sets one proxy "sip:" followed by
			// DataParsing.ip; any other value clears the proxies.
			if(DataParsing.vpn.trim().equalsIgnoreCase("on"))
				account.proxies = new String[]{"sip:"+DataParsing.ip};
			else
				account.proxies = null;
			// Writes the updated profile back to its row through the content provider, keyed by
			// account.id.
			getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, account.id), account.getDbContentValues(), null, null);
		}
		database.close();
	}//save
	
	@Override
	public void onBackPressed() {

		// The flag is set before finishing so the background thread opens neither HomeSIP nor
		// Login afterwards.
		backbutton_status = true;
		finish();
	}
	
	/**
	 * Returns true when mobile or Wi-Fi is connected or connecting; any exception during the check
	 * also returns true, so an unknown state counts as connected.
	 */
	public static boolean getNetwork(Context context){
		try {
			  ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			  boolean is3g = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
			  boolean isWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
			  return is3g || isWifi;
		} catch(Exception e){
			return true;
		}
	}
   }
