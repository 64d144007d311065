package com.galveto.app.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the screens ask of the SIP service. The service runs in the app's process, so its binder
 * is the interface itself.
 */
public interface ISipService extends IInterface {
	SipCallSession[] getCalls() throws RemoteException;

	MediaState getCurrentMediaState() throws RemoteException;

	void answer(int callId, int status) throws RemoteException;

	void hangup(int callId, int status) throws RemoteException;

	void hold(int callId) throws RemoteException;

	/** keyCode: KeyEvent codes 7 to 16 for '0' to '9', 17 for '*' and 18 for '#'. */
	void sendDtmf(int callId, int keyCode) throws RemoteException;

	void setMicrophoneMute(boolean on) throws RemoteException;

	void setSpeakerphoneOn(boolean on) throws RemoteException;

	void setBluetoothOn(boolean on) throws RemoteException;

	void adjustVolume(SipCallSession callInfo, int direction, int flags) throws RemoteException;

	void zrtpSASVerified(int callId) throws RemoteException;

	void zrtpSASRevoke(int callId) throws RemoteException;

	/** renew 0 unregisters the account. */
	void setAccountRegistration(int accId, int renew) throws RemoteException;

	void sipStop() throws RemoteException;

	void makeCall(String callee, int accId) throws RemoteException;

	abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.galveto.app.api.ISipService";

		public Stub() {
			// This makes queryLocalInterface return this object for DESCRIPTOR.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null for a null binder. It is also null for a binder from another process, since no
		 * proxy is built.
		 */
		public static ISipService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			return (ISipService) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
