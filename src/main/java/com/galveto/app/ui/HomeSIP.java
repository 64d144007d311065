package com.galveto.app.ui;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TabHost;

import com.galveto.app.R;
import com.galveto.app.api.ISipService;
import com.galveto.app.service.SipService;
import com.galveto.app.utils.PreferencesProviderWrapper;

/**
 * Main screen: the dialer and settings tabs over the SIP service, which it starts and binds.
 */
public class HomeSIP extends TabActivity {
	/** The bound SIP service, null until connected. */
	public static ISipService service;
	/**
	 * No comment needed.
	 */
	public static boolean calloghit = false;
	public static boolean call_conn_status = false;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Static, so other screens reach the service through this field. It is replaced on
			// every new connection.
			service = ISipService.Stub.asInterface(binder);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared when the service connection drops, so callers must check for null first.
			service = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("dialer").setIndicator(getString(R.string.dialer))
				.setContent(new Intent(this, Dialerpage.class)));
		tabHost.addTab(tabHost.newTabSpec("settings").setIndicator(getString(R.string.settings))
				.setContent(new Intent(this, Settings_Tab.class)));
		PreferencesProviderWrapper prefs = new PreferencesProviderWrapper(this);
		// set_tab holds the tab index as a number string and must parse as an int. "0" opens the
		// dialer and "1" settings, in the order the tabs are added above.
		tabHost.setCurrentTab(Integer.parseInt(prefs.getPreferenceStringValue("set_tab", "0")));
		// Binding creates the service if it is not running. The service field stays null until
		// onServiceConnected runs.
		bindService(new Intent(this, SipService.class), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each showing starts the service again, so an account rewritten by Login or Settings_Tab
		// after sipStop is registered anew.
		startService(new Intent(this, SipService.class));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bind in onCreate.
		unbindService(connection);
		super.onDestroy();
	}
}
