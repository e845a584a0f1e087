package com.mirabex.tunekast3.modules;

import com.norvazo.logging.LogFactory;

import java.util.Arrays;

/**
 * One optional SDK module (UrbanAirship, ComScore, ...). It does nothing until ApplicationModuleFactory
 * adds it and Application calls initialize with the module's settings from Config. Subclasses
 * take their settings in onInitialize.
 */
public class ApplicationModule {

	private final String name;

	/**
	 * Volatile so that a change made by initialize or reset is seen by hooks called on other
	 * threads.
	 */
	private volatile boolean initialized;

	public ApplicationModule(String name) {
		this.name = name;
	}

	/**
	 * Switches the module on with its settings. When onInitialize throws (e.g. on wrong
	 * arguments), the module stays off.
	 */
	public final void initialize(Object... args) {
		onInitialize(args);
		// Set only after onInitialize returns, so a subclass that throws leaves isInitialized
		// false and every guarded hook silent.
		initialized = true;
	}

	/**
	 * Takes the settings; this base logs what it would hand to its SDK.
	 */
	protected void onInitialize(Object... args) {
		log("initialize " + Arrays.toString(args));
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Switches the module off again (when the factory removes it).
	 */
	void reset() {
		initialized = false;
	}

	/**
	 * Writes what the module would hand to its SDK to the app log.
	 */
	protected void log(String message) {
		LogFactory.get().i(getClass(), name + ": " + message);
	}
}
