package com.mirabex.tunekast3.modules;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.util.LinkedHashMap;

/**
 * The registry of the optional SDK modules. Application adds a module when Config switches it on
 * and then initializes it; a module that fails is removed again.
 */
@Singleton
public class ApplicationModuleFactory {

	private final Injector injector;

	/**
	 * Linked so listModuleNames gives the modules in the order they were added.
	 */
	private final LinkedHashMap<String, ApplicationModule> modules = new LinkedHashMap<String, ApplicationModule>();

	@Inject
	public ApplicationModuleFactory(Injector injector) {
		this.injector = injector;
	}

	/**
	 * Adds the module with the name. Adding a module twice keeps the first.
	 * 
	 * @throws IllegalArgumentException
	 *             for a name that is no module
	 */
	public synchronized void addModule(String name) {
		// Checked before createModule, so a second add neither fetches an instance nor replaces
		// the first.
		if (!modules.containsKey(name)) {
			modules.put(name, createModule(name));
		}
	}

	/**
	 * Removes the module and switches it off. An unknown name is ignored.
	 */
	public synchronized void removeModule(String name) {
		ApplicationModule module = modules.remove(name);
		if (module != null) {
			// The helpers are singletons, so this switches off the same instance that other
			// injected code holds; its guarded hooks go quiet.
			module.reset();
		}
	}

	/**
	 * @return the added module, or null when it was not added
	 */
	public synchronized ApplicationModule getModule(String name) {
		return modules.get(name);
	}

	/**
	 * @return the names of the added modules, comma separated
	 */
	public synchronized String listModuleNames() {
		StringBuilder names = new StringBuilder();
		for (String name : modules.keySet()) {
			if (names.length() > 0) {
				names.append(", ");
			}
			names.append(name);
		}
		return names.toString();
	}

	private ApplicationModule createModule(String name) {
		if ("UrbanAirship".equals(name)) {
			// The helper classes are @Singleton, so the injector returns the one shared instance
			// each time.
			return injector.getInstance(UrbanAirshipHelper.class);
		} else if ("ComScore".equals(name)) {
			return injector.getInstance(ComScoreHelper.class);
		} else if ("Omniture".equals(name)) {
			return injector.getInstance(OmnitureHelper.class);
		} else if ("Parse".equals(name)) {
			// The app's code talks to Parse only through its initialization.
			return new ApplicationModule(name);
		} else if ("Nielsen".equals(name)) {
			return injector.getInstance(NielsenHelper.class);
		} else if ("HockeyApp".equals(name)) {
			return injector.getInstance(HockeyAppHelper.class);
		} else if ("AdIdProvider".equals(name)) {
			return injector.getInstance(AdIdProviderHelper.class);
		} else if ("Testing".equals(name)) {
			return injector.getInstance(TestingHelper.class);
		}
		// Reached for any other name, including null; names are matched case-sensitively.
		throw new IllegalArgumentException("unknown module: " + name);
	}
}
