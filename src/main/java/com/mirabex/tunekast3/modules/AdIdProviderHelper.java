package com.mirabex.tunekast3.modules;

import com.google.inject.Singleton;

/**
 * The advertising-id module (module "AdIdProvider"); the config key "store" names the store whose
 * advertising SDK supplies the id. What it would hand that SDK goes to the app log. The station
 * loading only keeps a reference to it.
 */
@Singleton
public class AdIdProviderHelper extends ApplicationModule {

	public AdIdProviderHelper() {
		super("AdIdProvider");
	}

	/**
	 * Arguments: (String store).
	 */
	@Override
	protected void onInitialize(Object... args) {
		// A missing or non-String first argument throws, and initialize then leaves the module
		// off.
		String store = (String) args[0];
		log("initialize store=" + store);
	}
}
