package com.galveto.app.widgets;

/** Receives the choice made on the lock overlay: 0 unlock, 1 end call. */
public interface IOnLeftRightChoice {
	/**
	 * choice is 0 for unlock or 1 for end call, as ScreenLocker sends.
	 */
	void onLeftRightChoice(int choice);
}
