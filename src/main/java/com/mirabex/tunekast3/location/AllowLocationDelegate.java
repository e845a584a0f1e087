package com.mirabex.tunekast3.location;

/**
 * The screen's part of LocationProvider: asks the user for consent, offers the location settings
 * when every provider is off, and tells that the settings cannot be opened.
 */
public interface AllowLocationDelegate {

	/**
	 * Every provider is off: offer the location settings; allow opens them.
	 */
	void showEnableGPSDialog(Runnable allow, Runnable denied);

	/**
	 * Ask whether the app may use the location.
	 */
	void showDialog(Runnable allow, Runnable denied);

	void cantOpenEnableGPSDialog();
}
