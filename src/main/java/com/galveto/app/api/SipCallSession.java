/*
 * Holds one call's state as a plain object that the service keeps and hands out as copies, either
 * through the copy constructor or as a Parcelable in intents. writeToParcel and the private Parcel
 * constructor must write and read the same fields in the same order, with booleans stored as the
 * ints 1 or 0. The getters and the two state checks read the public fields directly.
 */
package com.galveto.app.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One call as the service keeps it. States: 0 null, 1 calling, 2 incoming, 3 early,
 * 4 connecting, 5 confirmed, 6 disconnected.
 */
public class SipCallSession implements Parcelable {
	/**
	 * -1 marks a session that is not yet tied to a stack call.
	 */
	public int callId = -1;
	public int callState = 0;
	public int mediaStatus = 0;
	public int accId = -1;
	public String remoteContact = "";
	/** SystemClock.elapsedRealtime() when the call was confirmed, 0 before. */
	public long callStart = 0;
	public boolean incoming = false;
	public boolean localHeld = false;

	public SipCallSession() {
	}

	/**
	 * A new field must be added here, in writeToParcel and in the Parcel constructor, or copies
	 * and parcels will lose it.
	 */
	public SipCallSession(SipCallSession other) {
		callId = other.callId;
		callState = other.callState;
		mediaStatus = other.mediaStatus;
		accId = other.accId;
		remoteContact = other.remoteContact;
		callStart = other.callStart;
		incoming = other.incoming;
		localHeld = other.localHeld;
	}

	/**
	 * Reads in exactly the order writeToParcel writes; any mismatch would shift every later value.
	 */
	private SipCallSession(Parcel in) {
		callId = in.readInt();
		callState = in.readInt();
		mediaStatus = in.readInt();
		accId = in.readInt();
		remoteContact = in.readString();
		callStart = in.readLong();
		incoming = in.readInt() != 0;
		localHeld = in.readInt() != 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(callId);
		dest.writeInt(callState);
		dest.writeInt(mediaStatus);
		dest.writeInt(accId);
		dest.writeString(remoteContact);
		dest.writeLong(callStart);
		dest.writeInt(incoming ? 1 : 0);
		dest.writeInt(localHeld ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SipCallSession> CREATOR = new Parcelable.Creator<SipCallSession>() {
		@Override
		public SipCallSession createFromParcel(Parcel in) {
			return new SipCallSession(in);
		}

		@Override
		public SipCallSession[] newArray(int size) {
			return new SipCallSession[size];
		}
	};

	public int getCallId() {
		return callId;
	}

	public int getCallState() {
		return callState;
	}

	public int getMediaStatus() {
		return mediaStatus;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public long getCallStart() {
		return callStart;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public boolean isLocalHeld() {
		return localHeld;
	}

	/** The stack carries no video. */
	public boolean mediaHasVideo() {
		return false;
	}

	/**
	 * True for states 1 to 4; state 5, confirmed, counts as neither before confirmed nor ended.
	 */
	public boolean isBeforeConfirmed() {
		return callState >= 1 && callState <= 4;
	}

	/**
	 * State 0 counts as ended, so a new session that still has its default state is treated as
	 * ended too.
	 */
	public boolean isAfterEnded() {
		return callState == 0 || callState == 6;
	}
}
