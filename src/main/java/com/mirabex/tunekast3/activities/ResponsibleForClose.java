package com.mirabex.tunekast3.activities;

/**
 * A screen shown inside an activity group that closes itself (with its own animation) when the
 * group asks it to, e.g. on BACK.
 */
public interface ResponsibleForClose {

	/**
	 * Starts closing; the screen removes itself from its parent group when done.
	 */
	void closeActivity();
}
