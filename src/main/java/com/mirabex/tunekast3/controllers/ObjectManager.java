package com.mirabex.tunekast3.controllers;

import android.content.Context;

import com.google.inject.Singleton;
import com.norvazo.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the managed singletons (audio service, interstitials, audio UI, downloads, content
 * list). ObjectManagerHelper registers and sets them up; finalization() disposes all of them.
 */
@Singleton
public class ObjectManager {

	/**
	 * A singleton whose life follows the main screen: configured with its init data, initialized
	 * for a stage (1 main, 2 alarm, 3 other screens) and disposed when the app closes.
	 */
	public interface ManagedObject {
		void configure(Context context, Object init);

		void initialize(Context context, int stage);

		boolean isInitialized();

		void dispose();

		/** The object's id: 0 audio service, 1 interstitials, 2 audio UI, 3 downloads, 4 content list. */
		int getName();
	}

	/**
	 * Guarded by this object's lock. getObjects hands out copies so no caller iterates the live
	 * list.
	 */
	private final List<ManagedObject> objects = new ArrayList<ManagedObject>();

	/**
	 * Adds the object once; a second register of the same object is ignored.
	 */
	public synchronized void register(ManagedObject object) {
		// null is ignored. Duplicates are detected with equals, not identity.
		if (object != null && !objects.contains(object)) {
			objects.add(object);
		}
	}

	/**
	 * @return a copy of the registered objects, in registration order
	 */
	public synchronized List<ManagedObject> getObjects() {
		return new ArrayList<ManagedObject>(objects);
	}

	/**
	 * Disposes every registered object, last registered first. They stay registered, so the next
	 * prepare sets them up again.
	 */
	public void finalization() {
		// The copy is taken under the lock, but dispose runs outside it. An object registered
		// during this loop is not disposed in this pass.
		List<ManagedObject> list = getObjects();
		for (int i = list.size() - 1; i >= 0; i--) {
			ManagedObject object = list.get(i);
			LogFactory.get().i(ObjectManager.class, "finalization: dispose " + object.getName());
			object.dispose();
		}
	}
}
