package com.mirabex.tunekast3.modules;

import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Test hooks (module "Testing"). Switched off, test does nothing, prepareTestData returns its
 * data and no feature is on. Switched on, every hook goes to the app log, and the features named
 * in the config value "testingProperties" are on: "fakeLocation" and
 * "showInterstitialInformation", separated by commas.
 */
@Singleton
public class TestingHelper extends ApplicationModule {

	public static final int FEATURE_FAKE_LOCATION = 1;

	public static final int FEATURE_SHOW_INTERSTITIAL_INFORMATION = 2;

	/**
	 * Static, shared by all instances, and set apart from initialize; it stays set when the module
	 * is switched off.
	 */
	public static String FAKE_LATITUDE;

	public static String FAKE_LONNGITUDE;

	private final Set<Integer> features = new HashSet<Integer>();

	public TestingHelper() {
		super("Testing");
	}

	public static void setFakeLocation(String lat, String lon) {
		FAKE_LATITUDE = lat;
		FAKE_LONNGITUDE = lon;
	}

	/**
	 * Arguments: (Context, String testingProperties).
	 */
	@Override
	protected void onInitialize(Object... args) {
		String properties = (String) args[1];
		// Cleared first so initializing again replaces the earlier features instead of adding to
		// them.
		features.clear();
		if (properties != null) {
			// Commas, semicolons and whitespace all separate names, and a run of them counts once;
			// e.g. "fakeLocation; showInterstitialInformation" gives features 1 and 2. Case is
			// ignored, and unknown names are skipped.
			for (String feature : properties.split("[,;\\s]+")) {
				if ("fakeLocation".equalsIgnoreCase(feature)) {
					features.add(FEATURE_FAKE_LOCATION);
				} else if ("showInterstitialInformation".equalsIgnoreCase(feature)) {
					features.add(FEATURE_SHOW_INTERSTITIAL_INFORMATION);
				}
			}
		}
		log("initialize features=" + features + ", fake location=" + FAKE_LATITUDE + "," + FAKE_LONNGITUDE);
	}

	/**
	 * A test point: the code and what the code had at hand there.
	 */
	public void test(int code, Object... args) {
		if (isInitialized()) {
			log("test " + code + " " + Arrays.toString(args));
		}
	}

	/**
	 * @return the data the code goes on with; the data itself
	 */
	public Object prepareTestData(int code, Object data) {
		if (isInitialized()) {
			log("test data " + code + " " + data);
		}
		return data;
	}

	public boolean isDebuging() {
		return isInitialized();
	}

	public boolean isEnabled(int feature) {
		// An off module reports no feature, even though the set may still hold some.
		return isInitialized() && features.contains(feature);
	}
}
