package com.galveto.app.api;

/**
 * The audio routing of the calls, as the service reads it from the AudioManager.
 */
public class MediaState {
	public boolean isMicrophoneMute = false;
	public boolean isSpeakerphoneOn = false;
	public boolean isBluetoothScoOn = false;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MediaState)) {
			return false;
		}
		MediaState other = (MediaState) o;
		return other.isMicrophoneMute == isMicrophoneMute
				&& other.isSpeakerphoneOn == isSpeakerphoneOn
				&& other.isBluetoothScoOn == isBluetoothScoOn;
	}

	@Override
	public int hashCode() {
		// Each flag has its own bit, so the hash is 0 to 7 and equal states hash alike.
		return (isMicrophoneMute ? 1 : 0) | (isSpeakerphoneOn ? 2 : 0) | (isBluetoothScoOn ? 4 : 0);
	}
}
